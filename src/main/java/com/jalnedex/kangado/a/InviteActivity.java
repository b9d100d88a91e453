/*
 * Lists suggested people for inviting, together with nearby groups tied to them, for the group
 * passed in the intent. It sends an invite when a person row's button is pressed. onCreate reads
 * the group_id, group_name and wizard_view extras, wires the toolbar, the list and the invite
 * buttons, and loads suggestions once. LoadSuggestionsTask fetches the suggestions, and its
 * handleResult either turns the returned array into Suggestion rows for SuggestionAdapter or shows
 * the empty view. A row's invite button builds an email-based JSON request and runs
 * SendInviteTask, which shows a toast when the invite succeeds.
 */
package com.jalnedex.kangado.a;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.ApiResponse;

public class InviteActivity extends AppCompatActivity {
	ListView listView;
	/**
	 * When true, the skip button closes the screen. Otherwise the whole button panel is hidden.
	 */
	boolean wizardView;
	long groupId;
	String groupName;
	Drawable placeholder;
	TextView emptyView;
	/**
	 * Each task field is set when its task starts and cleared in that task's handleResult or
	 * onCancelled.
	 */
	private InviteActivity.LoadSuggestionsTask loadTask = null;
	private InviteActivity.SendInviteTask inviteTask = null;

	private void loadSuggestions() {
		long userId = KangoUtils.getUserId();

		// groupId is 0 when no group was given. For example, user 7 with no group requests
		// "getSuggestedConnections/7/0".
		String path = "getSuggestedConnections/" + userId + "/" + groupId;

		loadTask = new InviteActivity.LoadSuggestionsTask();
		loadTask.execute(path);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		KangoUtils.setupToolbar(this, toolbar, true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}

		});

		Intent callingIntent = getIntent();
		
		groupId = callingIntent.getLongExtra("group_id", 0);
		// getLongExtra defaults to 0, and negative ids are also forced to 0. The request path and
		// the button-text check below then treat both cases as "no group".
		if (groupId < 0) {
			groupId = 0;
		}

		wizardView = callingIntent.getBooleanExtra("wizard_view", false);
		if (wizardView) {
			View button = findViewById(R.id.skipButton);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();					
				}
			});			
		} else {
			RelativeLayout rl = findViewById(R.id.buttonPanel);
			rl.setVisibility(View.GONE);
		}
		
		groupName = null;
		// A group name is read only for a positive group id, and an empty name counts as none. In
		// that case the title is left unchanged.
		if (groupId > 0) {
			groupName = callingIntent.getStringExtra("group_name");
			if (groupName == null || groupName.length() < 1) {
				groupName = null;
			}
		}
		if (groupName != null && groupName.length() > 0) {		
			setTitle("Invite to " + groupName);
		}

		listView = findViewById(R.id.listView);
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Suggestion item = (Suggestion) listView.getItemAtPosition(position);
				// Person rows (type 0) open that person's profile. Group rows (type 1) open the
				// group's details only when the group id is non-zero; otherwise the tap does
				// nothing.
				if (item.type == 0) {
					final Intent intent = new Intent(InviteActivity.this, ProfileActivity.class);

					intent.putExtra("user_id", item.friendId);

					InviteActivity.this.startActivity(intent);
				} else if (item.type == 1 && item.nearbyGroupId != 0) {
					final Intent intent = new Intent(InviteActivity.this, NearbyGroupDetailActivity.class);
					intent.putExtra("group_id", item.nearbyGroupId);
					InviteActivity.this.startActivity(intent);
				}
			}
		});
		
        // The same listener serves the empty-view panel and the invite button. Each view is looked
        // up and given the listener only if it is found.
        View.OnClickListener inviteListener = new View.OnClickListener() {	
			public void onClick(View v) {
				Intent intent = new Intent(InviteActivity.this, InviteKangaDoActivity.class);
				intent.putExtra("group_id", groupId);
				startActivity(intent);					
			}        	
        };
		emptyView = findViewById(R.id.emptyView);
        RelativeLayout inviteEmptyView = findViewById(R.id.inviteEmptyView);
        if (inviteEmptyView != null) {			
        	inviteEmptyView.setOnClickListener(inviteListener);
        }
        
        ImageButton inviteButton = findViewById(R.id.inviteButton);
		if (inviteButton != null) {
			inviteButton.setOnClickListener(inviteListener);
		}
		
		placeholder = getResources().getDrawable(R.drawable.generic_avatar);

		loadSuggestions();
	}

	/**
	 * Suggestions are not reloaded here; they load only once, from onCreate.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * type 0 is a person row that uses the friend fields and the email. type 1 is a nearby-group
	 * row that uses only nearbyGroupId and nearbyGroupName.
	 */
	private class Suggestion {
		int type;
		long friendId;
		String friendName;
		String friendDescription;
		String email;
		String imageUrl;
		long nearbyGroupId;
		String nearbyGroupName;
	}

	private class SuggestionAdapter extends BaseAdapter {
		private List items;

		LayoutInflater inflater;

		public SuggestionAdapter(Context context, List items) {
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * The view type is the item's type. handleResult creates only types 0 and 1, which matches
		 * the count of 2 above, so a recycled view always has the layout its row needs.
		 */
		@Override
		public int getItemViewType(int position) {
			Suggestion item = (Suggestion) getItem(position);
			return item.type;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Suggestion rowItem = (Suggestion) items.get(position);
			
			View vi = convertView;
	        if (convertView == null) {
	            final InviteViewHolder holder = new InviteViewHolder();
	            
	            // Group rows have no avatar, and the binding below sets only their name.
	            if (rowItem.type == 1) {
	            	vi = inflater.inflate(R.layout.nearby_suggestion_row_layout, null);
		            holder.nameView = vi.findViewById(R.id.titleText);
		            holder.descriptionView = vi.findViewById(R.id.distanceText);
	            } else {
	            	vi = inflater.inflate(R.layout.driver_row_layout, parent, false);
		            holder.nameView = vi.findViewById(R.id.nameText);
		            holder.descriptionView = vi.findViewById(R.id.descriptionText);
		            holder.avatarView = vi.findViewById(R.id.avatar);
		            Button invite = vi.findViewById(R.id.selection_image);	           
		            // The button is relabelled "Invite" only when a group is set. Otherwise it
		            // keeps the text from its layout.
		            if (groupId != 0) {
		            	invite.setText("Invite");
		            }
		            invite.setOnClickListener(new Button.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							try {
								// The row is found from the button's parent at click time rather
								// than captured when the row is inflated. Rows are recycled for
								// other positions, so getPositionForView gives the row's current
								// position.
								View parent = (View) view.getParent();
								if (parent != null) {
									int position = listView.getPositionForView(parent);
									Suggestion suggestion = (Suggestion) items.get(position);
									if (suggestion != null) {
										// For user 7 and group 12 the path is
										// "invite/send/7/v2/12". The body is
										// {"FriendStatusRequest":[{"emailAddress": <suggestion
										// email>}]}.
										String path = "invite/send/" + KangoUtils.getUserId() + "/v2/" + groupId;
										JSONObject inviteObject = new JSONObject();
										JSONArray arrayJson = new JSONArray();
										JSONObject friendObject = new JSONObject();
										friendObject.put("emailAddress", suggestion.email);
										arrayJson.put(friendObject);
										inviteObject.put("FriendStatusRequest",  arrayJson);

										inviteTask = new InviteActivity.SendInviteTask();
										inviteTask.execute(path, inviteObject);
									}
								}
							} catch (Exception e) {
								// Any failure while building or starting the request drops the
								// click without a message.
								return;
							}							
						}
					});
	            }
	            
	            vi.setTag(holder);
	        }
	       
	        // Group and person rows are bound differently because their holders point at different
	        // views.
	        if (rowItem != null) {
	            InviteViewHolder holder = (InviteViewHolder) vi.getTag();
	           
	            if (rowItem.type == 1) {
		            holder.nameView.setText(rowItem.nearbyGroupName);
	           } else {
	            	holder.nameView.setText(rowItem.friendName);
		            holder.descriptionView.setText(rowItem.friendDescription);

		            String imageUrl = rowItem.imageUrl;
		            if (imageUrl != null) {
		            	KangoUtils.loadImage(holder.avatarView, imageUrl, AppState.getDefaultAvatar());
		            } else {
		            	holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
		            }
	            }
	        }
			
			return vi;
		}		
	}	
	
	static class InviteViewHolder {
		public TextView nameView;
		public TextView descriptionView;
		public ProfileImageView avatarView;
	}

	public class LoadSuggestionsTask extends AsyncTask {
		ApiResponse result;

		@Override
		protected ApiResponse doInBackground(Object... params) {
			
			try {
			
				String path = (String) params[0];
		    	
	    		JSONObject inputObject = null;
		    	if (params.length > 1) {
		    		inputObject = (JSONObject) params[1];
		    	}
	    		
    			return KangoUtils.postJsonArray(InviteActivity.this, path, inputObject);
			} catch (Exception e) {
				// handleResult shows this error result's message.
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
			}
			return result;
		}

		protected void handleResult(ApiResponse result) {
			loadTask = null;							
	        
			try {
				// A failed request shows its message, and the screen stays as it is.
				if (result.code != 0) {
					KangoUtils.showAlertDialog(InviteActivity.this, 0, "Kango", result.message);
					return;
				}
				// A null or empty array shows the empty view in place of the list.
				if (result.array != null && result.array.length() > 0) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					List<Suggestion> items = new ArrayList<Suggestion>();
					
					for (int i = 0; i < result.array.length(); i++) { 
						Suggestion item = new Suggestion();
						JSONObject suggestion = (JSONObject) result.array.get(i);

						// a suggestion naming a nearby group adds a group row before its friend row
						if (suggestion.has("nearbyGroupName") && suggestion.has("nearbyGroupId")) {
							item.type = 1;
							item.nearbyGroupId = suggestion.getLong("nearbyGroupId");
							item.nearbyGroupName = suggestion.getString("nearbyGroupName");
							items.add(item);
							item = new Suggestion();
						}
						
						// friendId, friendName, friendDescription and friendEmail are required. If
						// any is missing, a JSONException shows an alert and the old adapter
						// stays. friendImageUrl is optional.
						item.type = 0;
						item.friendId = suggestion.getLong("friendId");
						item.friendName = suggestion.getString("friendName");
						item.imageUrl = null;
						if (suggestion.has("friendImageUrl")) {
							item.imageUrl = suggestion.getString("friendImageUrl");
						}
						item.friendDescription = suggestion.getString("friendDescription");
						item.email = suggestion.getString("friendEmail");
						items.add(item);						
					}					
					
					// The new adapter replaces any earlier list as a whole.
					SuggestionAdapter adapter = new SuggestionAdapter(InviteActivity.this, items);
					listView.setAdapter(adapter);
					
				} else {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				KangoUtils.showAlertDialog(InviteActivity.this, 0, "Kango", e.getLocalizedMessage());								
			}				  
		}

		@Override
		protected void onCancelled() {
			loadTask = null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			handleResult((ApiResponse) result);
		}
	}
	
	public class SendInviteTask extends AsyncTask {
		ApiResponse result;
	    	
		@Override
		protected ApiResponse doInBackground(Object... params) {
			try {
				String path = (String) params[0];
					
				JSONObject inputObject = (JSONObject) params[1];

				return KangoUtils.postJsonObject(InviteActivity.this, path, inputObject);
			} catch (Exception e) {
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
			}
			return result;
		}

		protected void handleResult(ApiResponse result) {
			inviteTask = null;
	        
			try {
				// A toast is shown only when a successful response has type "/invite/send2".
				// Successful responses of any other type show nothing.
				if (result.code == 0) {
					if (result.type.compareTo("/invite/send2") == 0) {
						Toast.makeText(InviteActivity.this, R.string.invite_sent, Toast.LENGTH_SHORT).show();								
					}
				} else {
					KangoUtils.showAlertDialog(InviteActivity.this, 0, "Kango", result.message);							
				}
			} catch (Exception e) {
				KangoUtils.showAlertDialog(InviteActivity.this, 0, "Kango", e.getLocalizedMessage());							
			}				  
						
		}

		@Override
		protected void onCancelled() {
			// A cancelled invite task never reaches handleResult, so the reference is cleared
			// here.
			inviteTask = null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			handleResult((ApiResponse) result);
		}
	}



}
