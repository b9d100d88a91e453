/*
 * A picker screen that lists the user's friends and nearby groups as checkable rows and posts the
 * chosen recipients for one or more tasks to the server. The launching code fills the Intent
 * through the two static helpers; onCreate reads those extras, and loadItems builds one flat row
 * list with section headers, marks preselected rows and hands it to ShareAdapter. Each tap goes
 * through onItemToggled, which flips row selection and keeps the three counters in step, and
 * updateTitle shows their total. The Done action runs submitShare, which turns the selected rows
 * into JSON sent by ShareTask off the main thread; handleResult reports the outcome and closes the
 * screen on success.
 */
package com.jalnedex.kangado.a.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jalnedex.kangado.R;
import app.friends.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SharePickerActivity extends AppCompatActivity {
	ListView listView;
	ShareAdapter adapter;

	/**
	 * Ids preselected by the caller, read as raw serializable sets; null when the extra is absent.
	 * Lookups box the row's long id to Long, so only sets of Long values can match.
	 */
	HashSet friendIds;
	HashSet groupIds;
	boolean readOnly;
	boolean showNearbyGroups;
	boolean selectAllFriends;
	/**
	 * 'C' or 'U' picks the endpoint in submitShare; any other value makes submitShare return
	 * without posting.
	 */
	char transactionType;
	String taskIdList;
	long taskId;
	/**
	 * Counts selected friend and group rows; the email and phone counters track temporary contact
	 * rows separately, and updateTitle shows the sum of all three.
	 */
	int selectedCount;
	int selectedPhoneCount;
	int selectedEmailCount;
	/**
	 * Holds the running post; set in submitShare and cleared when the task completes or is
	 * cancelled.
	 */
	private ShareTask pendingTask = null;

	Drawable emptyIcon;
	Drawable checkedIcon;
	Drawable uncheckedIcon;
	Drawable personIcon;
	Drawable mobileIcon;
	Drawable teamIcon;

	/**
	 * The keys written here must match the ones onCreate reads; taskIdList is only added when
	 * non-null, so onCreate then reads null.
	 */
	public static void putShareExtras(Intent intent, boolean readOnly, boolean showNearByGroups, boolean allFriendFlag, char transactionType, String taskIdList) {
		intent.putExtra("read_only", readOnly);
		intent.putExtra("show_nearby_groups", showNearByGroups);
		intent.putExtra("select_all_friends", allFriendFlag);
		intent.putExtra("transaction_type", transactionType);
		if(taskIdList != null)
			intent.putExtra("task_id_list", taskIdList);
	}

	/**
	 * Used only by 'U' transactions; onCreate falls back to 0 when it is absent.
	 */
	public static void putTaskIdExtra(Intent intent, long taskId) {
		intent.putExtra("task_id", taskId);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_picker);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
		KangoUtils.setupToolbar(SharePickerActivity.this, toolbar, true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Intent intent = getIntent();
		readOnly = intent.getBooleanExtra("read_only", false);
		showNearbyGroups = intent.getBooleanExtra("show_nearby_groups", false);
		selectAllFriends = intent.getBooleanExtra("select_all_friends", false);
		transactionType = intent.getCharExtra("transaction_type", 'C');
		taskIdList = intent.getStringExtra("task_id_list");
		taskId = intent.getLongExtra("task_id", 0);
		friendIds = (HashSet)intent.getSerializableExtra("share_to_friends");
		groupIds = (HashSet)intent.getSerializableExtra("share_to_groups");
		listView = findViewById(R.id.listView);

		// Icons are loaded once here so the adapter can reuse the same drawables for every row it
		// binds.
		emptyIcon = ContextCompat.getDrawable(this, R.drawable.ic_empty);
		checkedIcon = ContextCompat.getDrawable(this, R.drawable.ic_check);
		uncheckedIcon = ContextCompat.getDrawable(this, R.drawable.ic_box_empty);
		personIcon = ContextCompat.getDrawable(this, R.drawable.ic_person );
		teamIcon = ContextCompat.getDrawable(this, R.drawable.ic_group);
		mobileIcon = ContextCompat.getDrawable(this, R.drawable.ic_kmobile_small);

		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				onItemToggled(position);
			}
		});

		// Created before loadItems, which fills it and attaches it to the list.
		adapter = new ShareAdapter(this);
		loadItems();
	}

	/**
	 * Builds rows in a fixed order: friends header, the "all friends" row, one row per friend,
	 * then the groups header and one row per group. A section whose source list is null or empty
	 * is left out entirely, header included. Example: 3 friends and 2 groups give 1+1+3+1+2 = 8
	 * rows and headerCount 2.
	 */
	private void loadItems() {
		List<Long> friends = AppState.getFriends();
		List<DonevilleDataFetch.ListItem> groups = AppState.getGroups();
		List<ShareItem> items = new ArrayList<ShareItem>();
		int headerCount = 0;

		if(friends != null && friends.size() > 0) {
			++headerCount;
			ShareItem header = new ShareItem();
			header.type = 0;
			header.label = "Kango friends";
			items.add(header);

			// Everything is preselected only when the caller asked for all friends and gave no
			// explicit friend ids; each friend row is then counted once below.
			boolean checkAll = false;
			if(selectAllFriends && (friendIds == null || friendIds.size() == 0))
				checkAll = true;

			ShareItem item = new ShareItem();
			item.type = 1;
			item.label = "All my Kango friends";
			if(checkAll)
				item.selected = true;
			items.add(item);

			for(int i=0; i<friends.size(); i++) {
				Long uid = friends.get(i);
				// Null ids are skipped, so there can be fewer friend rows than entries in the
				// list.
				if(uid != null) {
					item = new ShareItem();
					item.type = 4;
					item.id = uid;
					item.label = AppState.getNameById(uid);
					item.avatarUrl = AppState.getAvatarUrl(uid);
					if(checkAll) {
						++selectedCount;
						item.selected = true;
					}
					items.add(item);
				}
			}
		}

		if(groups != null && groups.size() > 0) {
			++headerCount;
			ShareItem header = new ShareItem();
			header.type = 0;
			header.label = "Nearby groups";
			items.add(header);

			for(int i=0; i<groups.size(); i++) {
				DonevilleDataFetch.ListItem g = groups.get(i);
				if(g != null) {
					ShareItem item = new ShareItem();
					item.type = 3;
					item.id = g.id;
					item.label = g.name;
					item.groupType = g.type;
					item.selected = false;
					items.add(item);
				}
			}
		}

		// Runs after the list is built. When checkAll was true, friendIds is null or empty, so
		// this block cannot count the same friend rows a second time.
		if(friendIds != null && friendIds.size() > 0) {
			for(int i=0; i<items.size(); i++) {
				ShareItem item = items.get(i);
				if(item.type == 4 && friendIds.contains(item.id)) {
					++selectedCount;
					item.selected = true;
				}
			}
		}

		// Each group row whose id is in the set is marked and counted.
		if(groupIds != null && groupIds.size() > 0) {
			for(int i=0; i<items.size(); i++) {
				ShareItem item = items.get(i);
				if(item.type == 3 && groupIds.contains(item.id)) {
					++selectedCount;
					item.selected = true;
				}
			}
		}

		adapter.addItems(items, headerCount);
		updateTitle();
		listView.setAdapter(adapter);
	}

	/**
	 * Ignored in read-only mode. Dispatches on the row type, and header rows (type 0) change
	 * nothing. After any change the adapter redraws the checkboxes and the title count is
	 * refreshed.
	 */
	private void onItemToggled(int position) {
		if(readOnly)
			return;
		int count = adapter.getCount();
		if(position > count)
			return;

		ShareItem item = (ShareItem)adapter.getItem(position);
		if(item != null) {
			if(item.type != 0) {
				// Selecting the "all" row marks every friend row and counts only those that were
				// not already selected; clearing it unmarks and uncounts only those that were
				// selected, so selectedCount stays exact.
				if(item.type == 1) {
					// "All my kango friends"
					if(item.selected == false) {
						item.selected = true;
						// select all items
						for (int idx = 0; idx < count; idx++) {
							ShareItem i = (ShareItem) adapter.getItem(idx);
							if (i.type == 4) {
								if (!i.selected) {
									++selectedCount;
									i.selected = true;
								}
							}
						}
					}
					else {
						item.selected = false;
						// un-select all items
						for (int idx = 0; idx < count; idx++) {
							ShareItem i = (ShareItem) adapter.getItem(idx);
							if (i.type == 4) {
								if (i.selected) {
									--selectedCount;
									i.selected = false;
								}
							}
						}
					}
				}
				else if(item.type == 3) {
					// other groups - only one group selection permitted
					boolean bNewVal = !item.selected;
					// un-select all others
					for (int idx = 0; idx < count; idx++) {
						ShareItem i = (ShareItem) adapter.getItem(idx);
						if (i.type == 3) {
							if (i.selected)
								--selectedCount;
							i.selected = false;
						}
					}
					// The new value is taken before every group is cleared, so tapping the
					// selected group leaves none selected and tapping another moves the choice.
					// Example: A selected, tap B: A is cleared (count -1) and B is set (count +1),
					// leaving the total unchanged.
					item.selected = bNewVal;
					if(bNewVal == true)
						++selectedCount;
				}
				else if(item.type == 4) {
					// "kango friends"
					boolean isSelectAll = true;
					ShareItem selectAllItem = null;
					// One pass clears the "all" row, flips the tapped row when its index is
					// reached, and checks whether every friend row is now selected; the tapped row
					// is flipped before its own check. Example: 3 friends with 2 selected, tap the
					// third: isSelectAll stays true and the "all" row is checked again.
					for (int idx = 0; idx < count; idx++) {
						ShareItem i = (ShareItem) adapter.getItem(idx);
						if(i.type == 1 || i.type == 2) {
							if(i.type == 1)
								selectAllItem = i;
							i.selected = false;
						}
						else if(i.type == 4) {
							if (idx == position) {
								if (item.selected) {
									item.selected = false;
									--selectedCount;
								} else {
									item.selected = true;
									++selectedCount;
								}
							}
							if(!i.selected && isSelectAll)
								isSelectAll = false;
						}
					}
					if(isSelectAll) {
						if(selectAllItem != null)
							selectAllItem.selected = true;
					} else {
						if(selectAllItem != null)
							selectAllItem.selected = false;
					}
				}
				else if(item.type == 5 || item.type == 6) {
					// temporary contacts
					if(item.selected) {
						// Temporary contacts use groupType 'E' for email; any other value counts
						// as a phone contact.
						item.selected = false;
						if(item.groupType == 'E')
							--selectedEmailCount;
						else
							--selectedPhoneCount;
					}
					else {
						item.selected = true;
						if(item.groupType == 'E')
							++selectedEmailCount;
						else
							++selectedPhoneCount;
					}
				}
				adapter.notifyDataSetChanged();
				updateTitle();
			}
		}
	}

	/**
	 * Both branches show the same total and differ only in the wording. Example: 2 friends and 1
	 * group selected give "Share To (3)".
	 */
	private void updateTitle() {
		if(readOnly == false) {
			int total = selectedCount + selectedEmailCount + selectedPhoneCount;
			setTitle("Share To (" + total + ")");
		}
		else {
			int total = selectedCount + selectedEmailCount + selectedPhoneCount;
			setTitle("Shared With (" + total + ")");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_picker, menu);
		MenuItem item = menu.findItem(R.id.action_done);
		// In read-only mode the Done action is hidden, so this screen only shows the existing
		// recipients.
		if(readOnly)
			item.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// home button clicked; close the picker
				finish();
				return true;
			case R.id.action_done:
				submitShare();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Walks the rows once. Selected friend ids go into postSet, a selected group's id goes into
	 * groupId (the last one found wins), and labels are joined into postText with ", ". The "all"
	 * row comes before the friend rows, so once it is seen the individual friend labels are left
	 * out of the text, but their ids are still collected. Example: "all" plus friends 5 and 7 give
	 * the text "All my Kango friends" and ids {5, 7}.
	 */
	private void submitShare() {
		Set postSet = new HashSet();
		StringBuilder postText = new StringBuilder();

		if(readOnly) {
			finish();
			return;
		}

		// unpack groups and temporary contacts
		int count = adapter.getCount();
		long groupId = 0;
		int selectCount = 0;
		boolean selectAll = false;
		for(int idx=0; idx<count; idx++) {
			ShareItem item = (ShareItem)adapter.getItem(idx);
			if(item.selected) {
				if(item.type == 1) {
					// select all flag is set
					++selectCount;
					selectAll = true;
					postText.append(item.label);
				}
				else if(item.type == 3) {
					// groups
					groupId = item.id;
					if(selectCount > 0)
						postText.append(", ");
					++selectCount;
					postText.append(item.label);
				}
				else if(item.type == 4) {
					if(!selectAll) {
						if(selectCount > 0)
							postText.append(", ");
						++selectCount;
						postText.append(item.label);
					}
					postSet.add(item.id);
				}
				else if(item.type == 5 || item.type == 6) {
					if(selectCount > 0)
						postText.append(", ");
					++selectCount;
					postText.append(item.label);
				}
				else
					continue;
			}
		}

		// Only friend ids or a group id pass this check; selected temporary contacts alone do not.
		if(postSet.size() <= 0 && groupId == 0) {
			KangoUtils.showAlertDialog(this, 0, "Kango", "Please select friends or contacts to share to.");
			return;
		}

		try {
			String url;
			JSONObject currentData = new JSONObject();
			currentData.put("ownerId", KangoUtils.getUserId());
			// 'C' posts to the create endpoint with the task id list, 'U' posts to the update
			// endpoint with the single task id.
			if(transactionType == 'C') {
				url = "createtask/"+KangoUtils.getUserId()+"/addusers";
				currentData.put("taskIdList", taskIdList);
			}
			else if(transactionType == 'U') {
				url = "updatetask/"+KangoUtils.getUserId()+"/addusers";
				currentData.put("taskId", taskId);
			}
			else {
				return;
			}
			// Joins ids with commas, e.g. {5, 7} becomes "5,7"; HashSet iteration gives no fixed
			// order.
			StringBuffer postIds = new StringBuffer();
			for(Iterator it = postSet.iterator(); it.hasNext(); ) {
				Long uid = (Long)it.next();
				if(postIds.length() > 0)
					postIds.append(',');
				postIds.append(uid);
			}
			if(postIds != null && postIds.length() > 0)
				currentData.put("postList", postIds.toString());
			// Optional keys are added only when they have a value, so an empty list or a zero
			// group id is simply absent from the JSON.
			if(groupId > 0)
				currentData.put("postListGroup", Long.toString(groupId));
			if(postText != null && postText.length() > 0)
				currentData.put("postData", postText.toString());
			// The network post runs on a background thread; the field keeps the task until it
			// completes or is cancelled.
			pendingTask = new ShareTask();
			pendingTask.execute(url, currentData);
		}
		catch(Exception e) {
			// A JSON building failure is reported to the user, and nothing is sent.
			KangoUtils.showAlertDialog(this, 0, "Kango Error", e.getLocalizedMessage());
			return;
		}
	}

	/**
	 * Takes two parameters: the endpoint path string and the JSON body. The response is delivered
	 * on the main thread to handleResult.
	 */
	public class ShareTask extends AsyncTask {
		ApiResponse result;

		@Override
		protected ApiResponse doInBackground(Object... params) {
			try {
				String url = (String)params[0];
				JSONObject currentData = (JSONObject)params[1];
				return KangoUtils.postJsonObject(SharePickerActivity.this, url, currentData);
			}
			catch (Exception e) {
				// Any failure is turned into a response with the non-zero code -99, so
				// handleResult shows its message as an alert instead of treating it as success.
				this.result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
				return this.result;
			}
		}

		@Override
		protected void onCancelled() {
			pendingTask = null;
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResult((ApiResponse)o);
		}

		/**
		 * A non-zero code shows the server message. On success the response type picks the next
		 * step: either addusers type shows a toast and closes the screen, the account type runs
		 * submitShare again, and any other type does nothing. Types are matched exactly, including
		 * case.
		 */
		protected void handleResult(ApiResponse result) {
			pendingTask = null;
			try {
				if (result.code != 0) {
					KangoUtils.showAlertDialog(SharePickerActivity.this, 0, "Kango", result.message);
					return;
				}
				String id = result.type;
				if (id.compareTo("createTask/addusers") == 0) {
					Toast.makeText(SharePickerActivity.this, "Your request has been shared!", Toast.LENGTH_SHORT).show();
					finish();
				} else if (id.compareTo("updatetask/addusers") == 0) {
					Toast.makeText(SharePickerActivity.this, "Your request has been shared!", Toast.LENGTH_SHORT).show();
					finish();
				} else if (id.compareTo("UserProfileData/setAccount4") == 0) {
					submitShare();
				}
			}
			catch(Exception e) {
				KangoUtils.showAlertDialog(SharePickerActivity.this, 0, "Kango", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Owns the row list. The first addItems call keeps the given list itself, later calls append
	 * to it, and null or empty lists are ignored. Headers and selectable rows use different
	 * layouts.
	 */
	private class ShareAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private List items;
		private int headerCount;

		public ShareAdapter(Context context) {
			inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItems(List list, int headers){
			if(list != null && list.size() > 0) {
				if(this.items == null) {
					this.items = list;
					headerCount = headers;
				}
				else {
					this.items.addAll(list);
					headerCount += headers;
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return (headerCount > 0) ? 2 : 1;
		}

		@Override
		public int getItemViewType(int position) {
			ShareItem item = (ShareItem)getItem(position);
			return (item.type == 0) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ShareItem item = (ShareItem) items.get(position);

			if(view == null) {
				ViewHolder holder = new ViewHolder();
				if(item.type == 0) {
					view = inflater.inflate(R.layout.header_text, null);
					holder.nameView = view.findViewById(R.id.title);
					holder.detailView = view.findViewById(R.id.detail);
				}
				else {
					view = inflater.inflate(R.layout.list_item_share_picker, null);
					holder.nameView = view.findViewById(R.id.notetitle);
					holder.detailView = view.findViewById(R.id.notedate);
					holder.avatarView = view.findViewById(R.id.avatar);
					holder.checkView = view.findViewById(R.id.selected);
				}
				view.setTag(holder);
			}

			if(item != null) {
				// Bind the data efficiently with the holder
				ViewHolder holder = (ViewHolder)view.getTag();
				if(item.type == 0) {
					holder.nameView.setText(item.label);
					// Cleared on every bind because views are reused and contact rows put text
					// here.
					holder.detailView.setText("");
				}
				else {
					holder.nameView.setText(item.label);
					holder.detailView.setText("");

					if (item.type == 1) {
						holder.avatarView.setVisibility(View.GONE);
					} else if (item.type == 3) {
						holder.avatarView.setVisibility(View.VISIBLE);
						// Group icon by groupType: 'S' team, 'M' mobile, anything else the person
						// icon.
						if(item.groupType == 'S')
							holder.avatarView.setImageDrawable(teamIcon);
						else if(item.groupType == 'M')
							holder.avatarView.setImageDrawable(mobileIcon);
						else
							holder.avatarView.setImageDrawable(personIcon);
					}
					else if (item.type == 4) {
						holder.avatarView.setVisibility(View.VISIBLE);
						// With a URL the default avatar is handed to loadImage as well; without
						// one the default is shown directly.
						if(item.avatarUrl != null) {
							KangoUtils.loadImage(holder.avatarView, item.avatarUrl, AppState.getDefaultAvatar());
						} else {
							holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
						}
					}
					else if (item.type == 5 || item.type == 6) {
						// do not show avatar for temporary contact
						if (item.groupType == 'E') {
							holder.detailView.setText("email: " + item.contactInfo);
						} else {
							holder.detailView.setText("phone: " + item.contactInfo);
						}
						holder.avatarView.setVisibility(View.GONE);
					}
					else {
						holder.avatarView.setVisibility(View.VISIBLE);
						if(item.avatarUrl != null)
							KangoUtils.loadImage(holder.avatarView, item.avatarUrl, AppState.getDefaultAvatar());
						else
							holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
					}

					// Redrawn after each toggle, because onItemToggled calls notifyDataSetChanged.
					if (item.selected) {
						holder.checkView.setImageDrawable(checkedIcon);
					} else {
						holder.checkView.setImageDrawable(uncheckedIcon);
					}
				}
			}
			return view;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The row position serves as the item id.
			return i;
		}
	}

	/**
	 * Caches a row's child views; header rows fill only the two text views, so avatarView and
	 * checkView are read only for non-header rows.
	 */
	static class ViewHolder {
		public TextView nameView;
		public TextView detailView;
		public ImageView avatarView;
		public ImageView checkView;
	}

	private class ShareItem
	{
		int type;		// 0 = header, 1 = "all my kango friends", 3 = group, 4 = individual
		long id;
		String label;
		String avatarUrl;
		/**
		 * Holds the group category for type 3 rows and the 'E' email marker for temporary contact
		 * rows.
		 */
		char groupType;
		String contactInfo;		// corresponding phone or email info for type 5 and 6 (temporary PHONE/EMAIL contacts)
		boolean selected;
	}
}
