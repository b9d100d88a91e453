/*
 * Shows the people returned by a "groups/users" request for the current user as a tappable list,
 * and reloads them each time the screen resumes. onResume calls loadUsers, which starts a
 * LoadUsersTask. The task posts the path through KangoUtils in the background and turns any
 * exception into an error ApiResponse with code -99. onPostExecute then passes the result to
 * handleResult on the UI thread, which reads the group id and title and installs a fresh
 * UserAdapter. Tapping a row opens ProviderProfileActivity for that user.
 */
package com.jalnedex.kangado.a;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.ApiResponse;

public class DriversAndSittersActivity extends AppCompatActivity {
	ListView listView;
	TextView titleView;
	long groupId;
	
	/**
	 * Set by loadUsers and cleared by handleResult or onCancelled.
	 */
	private DriversAndSittersActivity.LoadUsersTask loadTask = null;
	
	private void loadUsers() {
		// The path is the current user's id followed by a fixed -999 segment. Only the path is
		// passed, so doInBackground posts a null body.
		String path = "groups/users/" + KangoUtils.getUserId() + "/-999";
		loadTask = new DriversAndSittersActivity.LoadUsersTask();
		loadTask.execute(new Object[] { path });		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drivers_and_sitters);

		Toolbar toolbar = findViewById(R.id.toolbar);
		KangoUtils.setupToolbar(this, toolbar, true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}

		});

		listView = findViewById(R.id.listView);
		titleView = findViewById(R.id.title);
		
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's getItem, so each row is the UserItem
				// built in handleResult.
				UserItem item = (UserItem) listView.getItemAtPosition(position);
				
				Intent intent = new Intent(DriversAndSittersActivity.this, ProviderProfileActivity.class);
				intent.putExtra("user_id", item.userId);
				// Opened with request code 101. The list itself is refreshed by onResume when this
				// screen comes back to the foreground.
				startActivityForResult(intent, 101);
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;			
	}

	@Override
	public void onResume() {
		super.onResume();
		
		loadUsers();

	}

	/**
	 * One row parsed from an entry of the "users" array. imageUrl and description stay null when
	 * the entry lacks them.
	 */
	private class UserItem {
		String displayName;
		String imageUrl;
		long userId;
	   	String description;
	}
	
	/**
	 * Single view type, and each item's id is just its position.
	 */
	private class UserAdapter extends BaseAdapter {
		private List items;

		LayoutInflater inflater;

		public UserAdapter(Context context, List items) {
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
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        
	        View vi = convertView;
	        final UserItem rowItem = (UserItem) items.get(position);

			// Subviews are looked up and cached in a holder only when a row is inflated. Recycled
			// rows reuse the holder stored in their tag.
			if (convertView == null) {
	            DriverViewHolder holder = new DriverViewHolder();
	            
	            vi = inflater.inflate(R.layout.driver_row_layout, parent, false);
	            holder.nameView = vi.findViewById(R.id.nameText);
	            holder.descriptionView = vi.findViewById(R.id.descriptionText);
	            holder.avatarView = vi.findViewById(R.id.avatar);
	            vi.findViewById(R.id.selection_image).setVisibility(View.GONE);
	            vi.setTag(holder);
	        }
	       
			// Every field is set on each bind, so a recycled row never keeps the previous user's
			// text or avatar. A null description shows as empty text.
			if (rowItem != null) {
	            DriverViewHolder holder = (DriverViewHolder) vi.getTag();
	            
	            holder.nameView.setText(rowItem.displayName);
	            holder.descriptionView.setText(rowItem.description);

	            String imageUrl = rowItem.imageUrl;
	            if (imageUrl != null) {
	            	KangoUtils.loadImage(holder.avatarView, imageUrl, AppState.getDefaultAvatar());
	            } else {
	            	holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
	            }
			} 
			
			return vi;
		}	
	}
	
	/**
	 * Caches a row's subviews and is stored as that row's tag.
	 */
	static class DriverViewHolder {
		public TextView nameView;
		public TextView descriptionView;
		public ImageView avatarView;
	}

	public class LoadUsersTask extends AsyncTask {
		ApiResponse result;

		@Override
		protected ApiResponse doInBackground(Object... params) {
			try {
				String path = (String) params[0];
				
	    		JSONObject postObject = null;
	    		if (params.length > 1) {
	    			postObject = (JSONObject) params[1];
	    		}
		    	  
				return KangoUtils.postJsonObject(DriversAndSittersActivity.this, path, postObject);
			} catch (Exception e) {
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
			}
			return result;
		}

		/**
		 * Only a successful response of type "/groups/users" changes the screen; successful
		 * responses of any other type are ignored. A non-zero code, or a parse error such as a
		 * missing userId or displayName or a non-numeric param1, shows an alert and leaves the
		 * current list as it is.
		 */
		protected void handleResult(ApiResponse result) {
			loadTask = null;
	        
			try {
				if (result.code == 0) {
					if (result.type.compareTo("/groups/users") == 0) {
						List<UserItem> accountItems = new ArrayList<UserItem>();
		
						if (result.data.has("param1")) {
							// param1 arrives as a string and is parsed into a long, so "42" gives
							// groupId 42.
							groupId = Long.parseLong(result.data.getString("param1"));
						}
						if (result.data.has("param3")) {
							String fullTitle = result.data.getString("param3");
							titleView.setText(fullTitle);
						}
						
						JSONArray users = null;
						
						if (result.data.has("users")) {
							users = result.data.getJSONArray("users");
						}
						if (users != null) {
							for (int i = 0; i < users.length(); i++) {
								UserItem item = new UserItem();
								JSONObject userJson= (JSONObject) users.get(i);
								item.userId = userJson.getLong("userId");
								item.displayName = userJson.getString("displayName");
								if (userJson.has("imageUrl")) {
									item.imageUrl = userJson.getString("imageUrl");
								}
								if (userJson.has("description")) {
									item.description = userJson.getString("description");
								}
								
								accountItems.add(item);
							}
						}
						
						// Each load replaces the whole list with a new adapter. When the "users"
						// array is absent, the list becomes empty.
						UserAdapter adapter = new UserAdapter(DriversAndSittersActivity.this, accountItems);
						
						listView.setAdapter(adapter);
					}	
				} else { 
					KangoUtils.showAlertDialog(DriversAndSittersActivity.this, 0, "Kango", result.message);							
			   }
			} catch (Exception e) {
				KangoUtils.showAlertDialog(DriversAndSittersActivity.this, 0, "Kango", e.getLocalizedMessage());							
			}				  
			
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches handleResult, so the reference is cleared here
			// instead.
			loadTask = null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			handleResult((ApiResponse) result);
		}
	}

}
