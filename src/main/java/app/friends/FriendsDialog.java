/*
 * Lists friends either for the signed-in user or for another user, depending on the userId that
 * init keeps. For the signed-in user, the list combines cached friend ids from AppState with
 * received invitations. That list is laid out as a header, the invite rows, a second header and
 * then the friends. Another user's friends come from a server request instead. Every server call
 * runs through FriendsTask, whose handleResult branches on the response type. It refills the
 * adapter, shows an empty message, or reloads invites after an accept or decline. hostMode decides
 * whether the title and context come from the dialog or the host activity.
 */
package app.friends;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnedex.kangado.a.ProfileActivity;
import com.jalnedex.kangado.a.R;
import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsDialog extends DialogFragment {

	/**
	 * 0 means the fragment is shown as a dialog; any other value means it is embedded, so the
	 * title and click context come from the activity.
	 */
	int hostMode;
	/**
	 * 0 selects the signed-in user's own list with invitations; any other value is another user
	 * whose friends are fetched from the server.
	 */
	long userId;
	ListView listView;
	View rootView;

	/**
	 * Row model shared by invites and fetched friends. imageUrl stays null when the server sends
	 * none, and the rows then show the default avatar.
	 */
	private class FriendItem {
		public long userId;
		public String displayName;
		public String imageUrl;
	}

	
	public static FriendsDialog newInstance(int hostMode, long userId)
	{
		FriendsDialog dlg = new FriendsDialog();
		// init must run before the view is created, because onCreateView reads both fields.
		dlg.init(hostMode, userId);
		return dlg;
	}

	public void init(int hostMode, long userId)
	{
		this.hostMode = hostMode;
		this.userId = 0;
		// An id of 0, a negative id, or the signed-in user's own id all collapse to 0, so the own
		// list is shown. For example, when signed in as 42, init(1, 42) stores userId 0.
		if (userId > 0 && KangoUtils.getUserId() != userId)
		{
			this.userId = userId;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.friends_screen, container, false);
		
		if (hostMode == 0)
		{
			FriendsDialog.this
				.getDialog().setTitle("Friends");
		}
		else
		{
			getActivity().setTitle("Friends");				
		}

		listView = rootView.findViewById(R.id.friend_list_view);
		// Clicks stay off unless the own-list branch below turns them on, so another user's rows
		// cannot be tapped.
		listView.setClickable(false);

		List friendIds = AppState.getFriends();
		
		// In other-user mode getCount ignores these cached ids and returns 0 until the server list
		// arrives.
		FriendsAdapter adapter = new FriendsAdapter(getActivity(), friendIds);
		listView.setAdapter(adapter);
		
		if (userId == 0) {
			// The response arrives later on the main thread and rebuilds the list into sections
			// through setInviteItems.
			loadInvites();
			listView.setClickable(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent,
						View view, int position, long id) {

					  // getItem returns null for the two header rows, so tapping a header does
					  // nothing.
					  FriendItem friend = (FriendItem) listView.getItemAtPosition(position);
					  if (friend != null)
					  {
						  Context ctx;
						  if (hostMode == 0) {
							  ctx = FriendsDialog.this.getDialog().getContext();
						  }
						  else {
							  ctx = FriendsDialog.this.getActivity();
						  }
						  Intent intent = new Intent(ctx, ProfileActivity.class);
						  // Invite rows also reach here, since getItem returns their FriendItem as
						  // well.
						  intent.putExtra("user_id", friend.userId);
						  startActivity(intent);
					  }
				}

			});

		}
		else
		{
			loadFriends();		
		}
		
		return rootView;
	}
	
	/**
	 * Own-list layout with n > 0 invites: position 0 is the invitations header, 1 to n are
	 * invites, n+1 is the Friends header, and the rest are friend ids. With no invites, positions
	 * map straight to friend ids. In other-user mode, positions map straight to friendItems.
	 */
	private class FriendsAdapter extends BaseAdapter 
	{

		LayoutInflater inflater;
		
		private List friendIds;
		private List inviteItems;
		private List friendItems;
		
		/**
		 * These counts drive getCount, getItem and getView, so each must change together with its
		 * list.
		 */
		private int friendIdCount;
		private int inviteCount;
		private int profileFriendCount;
		
		public FriendsAdapter(Context ctx, List friendIds)
		{
			this.friendIds = friendIds;
			this.inviteItems = null;
			this.friendItems = null;

			this.friendIdCount = 0;
			if (friendIds != null)
			{
				this.friendIdCount  = friendIds.size();
			}
			
			this.inviteCount = 0;
			this.profileFriendCount = 0;
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Also zeroes inviteCount and friendIdCount, so only profileFriendCount is used after this
		 * call.
		 */
		public void setFriendItems(List profileFriends)
		{
			friendItems = profileFriends;
			if (profileFriends != null)
			{
				this.inviteCount = 0;
				this.friendIdCount = 0;
				this.profileFriendCount = profileFriends.size();
			}
			else
			{
				profileFriendCount = 0;
			}
		}
		
		public void setInviteItems(List inviteItems)
		{
			this.inviteItems = inviteItems;
			if (inviteItems != null)
			{
				inviteCount = inviteItems.size();

				// When the held list's size differs from AppState's friend count, the ids are
				// fetched again. Equal sizes keep the old list even if its contents have changed.
				if (friendIds != null && friendIds.size() == AppState.getFriendCount())
				{
					// No update needed.
				}
				else
				{				
					// Reload the friend list from the global user state.
					friendIds = AppState.getFriends();
					friendIdCount = 0;
					if (friendIds != null)
					{
						friendIdCount = friendIds.size();
					}
				}
			}
			else
			{
				inviteCount = 0;
			}
		}

		@Override
		public int getItemViewType(int pos) {
			
			if (userId != 0)
			{
				return 0;
			}
			else
			{
				if (inviteCount == 0)
				{
					return 0;
				}
				else if (pos == 0 || pos == inviteCount + 1)
				{
					return 1;
				}
				else if (pos < inviteCount + 1)
				{
					return 2;				
				}
				else
				{
					return 0;
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must cover all three values from getItemViewType, so that a recycled view is only
			// reused for a matching layout.
			return 3;
		}

		@Override
		public int getCount() {
			if (userId != 0)
			{
				return this.profileFriendCount;
			}
			else
			{
				// Adds one row for the invitations header when there are invites, and one for the
				// Friends header only when there are also friends. For example, 3 invites and 5
				// friends give 3+5+1+1 = 10 rows, while 3 invites and no friends give 4.
				return friendIdCount + inviteCount + (inviteCount != 0 ? 1 : 0) + ((friendIdCount != 0 && inviteCount != 0) ? 1 : 0);
			}
		}
		
		@Override
		public Object getItem(int position) {
			if (userId != 0)
			{
				return friendItems.get(position);
			}
			else
			{
				if (inviteCount == 0 || position >= inviteCount + 1)
				{
					if (inviteCount != 0 && position == inviteCount + 1)
					{
						return null; // "Friends" divider
					}

					// skip dividers
					int pos = position;
					// With 3 invites, position 5 maps to 5-1-3-1 = 0, the first friend id.
					if (inviteCount != 0)
					{
						pos -= 1; // for "pending invitations" line
						pos -= inviteCount; // for invited friends
						pos -= 1; // for "all friends" header. 
					}
					
					// A new FriendItem is built on every call from AppState lookups; nothing is
					// cached.
					FriendItem friendItem = new FriendItem();
					friendItem.userId = (Long)friendIds.get(pos);
					friendItem.displayName = AppState.getNameById(friendItem.userId);
					
					friendItem.imageUrl = AppState.getAvatarUrl(friendItem.userId);
					return friendItem;
				}
				else if (position == 0)
				{
					return null; // headline divider
				}
				else
				{
					// Invite rows are offset by one for the header, so position 1 is
					// inviteItems[0].
					return inviteItems.get(position - 1);
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
        class ViewHolder {
            TextView nameView;
            ImageView avatarView;
            Button acceptButton;
            Button declineButton;
        }
        
        /**
         * Builds a path such as invite/accept/<own id>/<invitee> and runs it through FriendsTask.
         * handleResult then reloads the invites.
         */
        private void sendInviteResponse(long invitee, boolean accept)
        {
        	StringBuffer url = new StringBuffer();
        	url.append("invite/");
        	if (accept)
        	{
        		url.append("accept/");
        	}
        	else
        	{
        		url.append("decline/");
        	}
        	url.append(KangoUtils.getUserId()).append("/").append(invitee);
        	// Replaces currentTask without cancelling any task still running.
        	currentTask = new FriendsTask();
            currentTask.execute(url.toString());
        	
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewh = null;
			// Headers exist only in own-list mode with at least one invite, at positions 0 and
			// inviteCount + 1.
			boolean isDivider = (userId == 0 && inviteCount != 0 && (position == 0 || position == inviteCount + 1));
			
			// Holders and button listeners are set only when a row is first inflated. A reused
			// view depends on getItemViewType having matched its layout.
			if (convertView == null) {
				viewh = new ViewHolder();
				if (isDivider)
				{
					convertView = inflater.inflate(R.layout.friends_item_divider, null);
					viewh.nameView = convertView.findViewById(R.id.friend_item_divider_name);
				}
				else if (userId != 0)
				{
					convertView = inflater.inflate(R.layout.friend_item, parent, false);
					viewh.nameView = convertView.findViewById(R.id.friendName);			
					viewh.avatarView = convertView.findViewById(R.id.friendAvatar);
				}
				else if (inviteCount != 0 && position < inviteCount + 1)
				{
					convertView = inflater.inflate(R.layout.friend_invite_item, parent, false);
					viewh.nameView = convertView.findViewById(R.id.friendName);			
					viewh.avatarView = convertView.findViewById(R.id.friendAvatar);
					viewh.acceptButton = convertView.findViewById(R.id.friend_invite_accept);
					viewh.declineButton = convertView.findViewById(R.id.friend_invite_decline);
					viewh.acceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								// The button's parent is taken as the row. Its list position is
								// looked up at click time, because recycled rows move. That
								// position minus one for the header indexes inviteItems.
								final View item = (View)v.getParent();
								if (item != null)
								{
									int position = listView.getPositionForView(item);
									FriendItem friend = (FriendItem) inviteItems.get(position - 1);
									if (friend != null)
									{
										sendInviteResponse(friend.userId, true);
									}
								}
							}
							catch(Exception ex)
							{
							}
						}
					});
					// Same lookup as accept, but sends a decline.
					viewh.declineButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try
							{
								final View item = (View)v.getParent();
								if (item != null)
								{
									int position = listView.getPositionForView(item);
									FriendItem friend = (FriendItem) inviteItems.get(position - 1);
									if (friend != null)
									{
										sendInviteResponse(friend.userId, false);
									}
								}
							}
							catch(Exception ex)
							{
							}
						}
					});
				}
				else
				{
					convertView = inflater.inflate(R.layout.friend_item, parent, false);
					viewh.nameView = convertView.findViewById(R.id.friendName);			
					viewh.avatarView = convertView.findViewById(R.id.friendAvatar);					
				}
				convertView.setTag(viewh);				
			}
							
			viewh = (ViewHolder)convertView.getTag();
			
			if (isDivider)
			{
				// Position 0 is the invitations header; the only other header position is
				// inviteCount + 1.
				if (position == 0)
				{
					viewh.nameView.setText("Pending invitations");
				}
				else
				{
					viewh.nameView.setText("Friends");				
				}
			}
			else if (userId != 0)
			{
				// In other-user mode, positions index friendItems directly, with no headers.
				FriendItem friend = (FriendItem) friendItems.get(position);
				if (friend != null)
				{
					viewh.nameView.setText(friend.displayName);
					
					if (friend.imageUrl != null)
					{
						KangoUtils.loadImage(viewh.avatarView, friend.imageUrl, AppState.getDefaultAvatar()); 
					}
					else
					{
						viewh.avatarView.setImageDrawable(AppState.getDefaultAvatar());
					}				
				}
			}
			else if (inviteCount != 0 && position < inviteCount + 1)
			{
				FriendItem invite = (FriendItem) inviteItems.get(position - 1);
				if (invite != null)
				{
					viewh.nameView.setText(invite.displayName);
					
					if (invite.imageUrl != null)
					{
						KangoUtils.loadImage(viewh.avatarView, invite.imageUrl, AppState.getDefaultAvatar()); 
					}
					else
					{
						viewh.avatarView.setImageDrawable(AppState.getDefaultAvatar());
					}				
				}				
			}
			else
			{				
				// skip dividers
				int pos = position;
				// Same offset as getItem: subtract the invitations header, the invites and the
				// Friends header.
				if (inviteCount != 0)
				{
					pos -= 1; // for "pending invitations" line
					pos -= inviteCount; // for invited friends
					pos -= 1; // for "all friends" header. 
				}

				Long friendId = (Long) friendIds.get(pos);
				if (friendId != null)
				{
					viewh.nameView.setText(AppState.getNameById(friendId));
					
					String avatarUrl = AppState.getAvatarUrl(friendId);
					if (avatarUrl != null)
					{	
						KangoUtils.loadImage(viewh.avatarView, avatarUrl, AppState.getDefaultAvatar()); 
					}
					else
					{
						viewh.avatarView.setImageDrawable(AppState.getDefaultAvatar());
					}
				}				
			}
		
			return convertView;
		}
	}
	
	/**
	 * inputs[0] is the API path and an optional inputs[1] is a JSONObject body. Exceptions become
	 * a -99 ApiResponse, so onPostExecute always receives a result.
	 */
	public class FriendsTask extends AsyncTask<Object, Void, ApiResponse> {

		ApiResponse result;
		
		@Override
		protected ApiResponse doInBackground(Object... inputs) {
			
			try
			{
				String path = (String) inputs[0];
				
				JSONObject data = null;
				if (inputs.length > 1 && inputs[1] != null)
				{
					data = (JSONObject) inputs[1];
				}
				
				return KangoUtils.postJsonObject(getActivity(), path, data);
			}
			catch(Exception e)
			{
				result = new ApiResponse(-99, 
						e.getLocalizedMessage(), "Error", null);				
				return result;
			}
		}

		@Override
		protected void onPostExecute(ApiResponse _result) {
			handleResult(_result);
		}

        @Override
        protected void onCancelled() {
        	FriendsDialog.this.currentTask = null;
        }
        
        protected void handleResult(ApiResponse result)
        {
        	// Cleared first, so the next load starts a new task whatever this result holds.
        	currentTask = null;
      
        	try
        	{
				if (result.code == 0)
				{
					// Branches on the type carried in the response, not on the path that was
					// requested.
					if (result.type.startsWith("/friend/list"))
					{						
						List profileFriends = new ArrayList();
						JSONArray profileFriendJSON = null;
								
						// A missing friends key leaves the list empty, which leads to the empty
						// message below.
						if (result.data.has("friends"))
						{
							profileFriendJSON = result.data.getJSONArray("friends");
						}
	
						if (profileFriendJSON != null)
						{
							int count = profileFriendJSON.length();

							for (int i = 0; i < count; i++)
							{
								JSONObject ob = profileFriendJSON.getJSONObject(i);
								FriendItem friend = new FriendItem();
								// friendId and friendName are required; a missing one throws and
								// is reported by the catch below.
								friend.userId = ob.getLong("friendId");	
								friend.displayName = ob.getString("friendName");
								
								if (ob.has("friendImageUrl"))
								{
									friend.imageUrl = ob.getString("friendImageUrl");
								}
								profileFriends.add(friend);
							}
						}
						
						FriendsAdapter adapter = (FriendsAdapter)listView.getAdapter();
						adapter.setFriendItems(profileFriends);
						// In other-user mode getCount equals the parsed list size, so an empty
						// reply hides the list and shows the empty-state text.
						if (adapter.getCount() > 0)
						{
							adapter.notifyDataSetChanged();
						}
						else
						{
							TextView msg = rootView.findViewById(R.id.friend_list_empty_message);
							msg.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
					else if (result.type.startsWith("invite/list/"))
					{						
						List inviteItems = new ArrayList();
						JSONArray inviteJSON = null;
								
						// A missing users key leaves no invites, but the cached friend ids still
						// count toward the rows.
						if (result.data.has("users"))
						{
							inviteJSON = result.data.getJSONArray("users");
						}
	
						if (inviteJSON != null)
						{
							int count = inviteJSON.length();

							for (int i = 0; i < count; i++)
							{
								JSONObject ob = inviteJSON.getJSONObject(i);
								FriendItem inviteItem = new FriendItem();
								inviteItem.userId = ob.getLong("userId");	
								inviteItem.displayName = ob.getString("displayName");
								
								if (ob.has("imageUrl"))
								{
									inviteItem.imageUrl = ob.getString("imageUrl");
								}
								inviteItems.add(inviteItem);
							}
						}
							
						FriendsAdapter adapter = (FriendsAdapter)listView.getAdapter();
						adapter.setInviteItems(inviteItems);
						// getCount here includes the cached friend ids, so the empty message
						// appears only when there are neither invites nor friends.
						if (adapter.getCount() > 0)
						{
							adapter.notifyDataSetChanged();
						}
						else
						{
							TextView msg = rootView.findViewById(R.id.friend_list_empty_message);
						
							msg.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}					
					}
					else if (result.type.compareTo("/invite/accept") == 0)
					{
			        	//Re-fetch friends information
			            Intent intent = new Intent(FriendsDialog.this.getActivity(), DonevilleDataFetch.class);
			            // The reloaded invites reach setInviteItems, which swaps in new friend ids
			            // only when AppState's friend count differs from the list held.
			            intent.setData(Uri.parse("friends"));
			            FriendsDialog.this.getActivity().startService(intent);	
			            
			        	loadInvites();
					}
					else if (result.type.compareTo("/invite/decline") == 0)
					{
			        	// A decline changes only the invitations, so only they are reloaded.
			        	loadInvites();
					}
				}
				else
				{
					// A nonzero code shows the server's message in an alert.
					KangoUtils.showAlertDialog(
							FriendsDialog.this.getActivity(), 
							0, "Kango", 
							result.message);
				}
        	}
        	catch(Exception ex)
        	{
				// Parse failures, or a null type or data, end here and are shown as an alert.
				KangoUtils.showAlertDialog(
						FriendsDialog.this.getActivity(), 
						0, "Kango", 
						ex.getLocalizedMessage());
        	}
        }
	}

	/**
	 * Holds only the latest task; each load overwrites it.
	 */
	private FriendsTask currentTask = null;
	
	private void loadFriends() 
	{
        currentTask = new FriendsTask();
        // Requests the viewed user's friends; handleResult fills friendItems from the reply.
        currentTask.execute("friend/list/" + userId);
	}

	private void loadInvites() 
	{
        currentTask = new FriendsTask();
        // Requests the signed-in user's received invitations; handleResult fills inviteItems from
        // the reply.
        currentTask.execute("invite/list/" + KangoUtils.getUserId() + "/received");
	}
}
