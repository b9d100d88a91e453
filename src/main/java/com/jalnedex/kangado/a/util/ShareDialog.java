/*
 * Shows a selectable list of the user's friends and, in mode 1, the groups from AppState, and
 * reports the chosen rows to a ShareListener. configure sizes a checked array with one slot per
 * row: slot 0 is the all-friends row, slots 1 to contactCount are the contacts, and the friend ids
 * follow. The item click handler keeps those flags and checkedCount in step, and the adapter
 * paints each row from the same flags. The OK button turns the flags into either the whole friend
 * set, one contact id or a subset of friend ids, calls the listener and dismisses.
 */
package com.jalnedex.kangado.a.util;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.jalnedex.kangado.a.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareDialog extends DialogFragment {
    /**
     * Mode 1 loads contacts from AppState.getGroups and titles the dialog "Chat with"; mode 2 uses
     * "Group"; any other value uses "Shared To".
     */
    int mode;
    /**
     * Only the OK button honours this flag; the row click handler still toggles rows when it is
     * true.
     */
    boolean readOnly;

    int friendCount;
    int contactCount;
    /**
     * Friend rows plus contact rows, without the all-friends row, which is why the per-row arrays
     * are totalCount + 1 long.
     */
    int totalCount;

    /**
     * Id of the chosen contact, 0 meaning none. configure reads it to precheck a matching contact
     * row, and the OK handler resets and refills it.
     */
    long selectedId;

    List friends, contacts;
    String title;

    long[] ids;
    /**
     * Indexed by list position, so its length must equal the adapter's getCount(), which counts
     * friends and contacts again when the view is created.
     */
    boolean[] checked;

    /**
     * Counts checked contact and friend rows only; row 0 is never counted, and the number is shown
     * in the title.
     */
    int checkedCount;

    ListView contactListView;

    Drawable placeholderIcon, uncheckedIcon, checkedIcon, defaultIcon, sharedIcon, mutualIcon;

    ShareListener listener;

    View view;

    /**
     * Receives the result: allSelected is true when row 0 was checked, title holds the chosen
     * contact's name or the joined friend names, and selectedId is nonzero only when a contact was
     * chosen.
     */
    public interface ShareListener {
        void onShareConfirmed(boolean allSelected, String title, Set selectedFriends,
                              long selectedId);
    }

    public ShareDialog() {
        // Mode 0 without contacts, no preselection and no listener; callers call configure again
        // to set real values before the dialog is shown.
        configure(0, null, false, null, true, false, null);
    }

    public void configure(int mode, Set set, boolean readOnly, String title,
                          boolean includeContacts, boolean selectIfEmpty, ShareListener listener) {

        this.mode = mode;
        friends = AppState.getFriends();
        // Contacts are loaded only in mode 1; in other modes the field keeps whatever it held
        // before.
        if (mode == 1) {
            contacts = AppState.getGroups();
        }
        this.readOnly = readOnly;
        this.listener = listener;
        friendCount = 0;
        if (friends != null) {
            friendCount = friends.size();
        }
        totalCount = friendCount;
        if (contacts != null) {
            // contactCount is assigned inline only when there are contacts, otherwise it keeps its
            // previous value, 0 for a new dialog.
            totalCount += (contactCount = contacts.size());
        }
        // row 0 is "all friends", followed by the contacts and then the friends
        checked = new boolean[totalCount + 1];
        ids = new long[totalCount + 1];
        int n = 0;
        // Clears both arrays explicitly.
        while (n < totalCount + 1) {
            checked[n] = false;
            ids[n] = 0L;
            ++n;
        }
        checkedCount = 0;
        int i = contactCount;
        while (i < totalCount) {
            // Friend k sits at index contactCount + 1 + k; with 2 contacts, friend 0 goes to
            // ids[3]. The friends list is expected to hold Long ids.
            ids[i + 1] = (Long) friends.get(i - contactCount);
            ++i;
        }
        // Prechecks the contact whose id equals selectedId; checkedCount is not raised here.
        if (selectedId != 0) {
            for (int f = 0; f < contactCount; f++) {
                DonevilleDataFetch.ListItem item = (DonevilleDataFetch.ListItem) contacts.get(f);
                if (selectedId == item.id) {
                    checked[f + 1] = true;
                    break;
                }
            }
        }
        // With no prior selection and selectIfEmpty set, every friend row and row 0 start checked;
        // contacts stay unchecked.
        if ((set == null || set.size() <= 0) && selectIfEmpty && totalCount > 0) {
            int k = contactCount + 1;
            while (k < totalCount + 1) {
                checked[k] = true;
                ++checkedCount;
                ++k;
            }
            checked[0] = true;
        }
        if (set != null && set.size() > 0) {
            checked[0] = false;
            int j = contactCount;
            boolean allContained = true;
            while (j < totalCount) {
                // Friend ids found in the given set are checked; one missing id means row 0 stays
                // off.
                if (set.contains(friends.get(j - contactCount))) {
                    checked[j + 1] = true;
                    ++checkedCount;
                } else if (allContained) {
                    allContained = false;
                }
                ++j;
            }
            // If every friend was in the set, the count is rebuilt from zero and row 0 is checked.
            // With friends 5 and 7 and set {5, 7}, checkedCount ends at 2 with row 0 on; with set
            // {5} it is 1 and row 0 stays off.
            if (allContained && totalCount > 0) {
                checkedCount = 0;
                int k = contactCount + 1;
                while (k < totalCount + 1) {
                    checked[k] = true;
                    ++checkedCount;
                    ++k;
                }
                checked[0] = true;
            }
        }
        // Both branches build the same title text from mode and checkedCount.
        if (readOnly) {
            if (mode == 1) {
                this.title = "Chat with (" + checkedCount + ")";
            } else if (mode == 2) {
                this.title = "Group (" + checkedCount + ")";
            } else {
                this.title = "Shared To (" + checkedCount + ")";
            }
        } else if (mode == 1) {
            this.title = "Chat with (" + checkedCount + ")";
        } else if (mode == 2) {
            this.title = "Group (" + checkedCount + ")";
        } else {
            this.title = "Shared To (" + checkedCount + ")";
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Button button;
        view = layoutInflater.inflate(R.layout.dialog_share, viewGroup);
        // Temporary title; the count title in the title field replaces it before the view is
        // returned.
        getDialog().setTitle("Share with");
        contactListView = view.findViewById(R.id.list);
        contactListView.setClickable(true);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {

                // Row 0 toggles all friends. Turning it off unchecks every friend row and lowers
                // the count for each; contact rows are not touched.
                if (position == 0) {
                    if (checked[0]) {
                        checked[0] = false;
                        int i = contactCount + 1;
                        while (i < totalCount + 1) {
                            if (checked[i]) {
                                checked[i] = false;
                                --checkedCount;
                            }
                            ++i;
                        }
                    } else {
                        // With no rows at all there is nothing to select, so the flag stays off.
                        if (totalCount <= 0) return;
                        checked[0] = true;
                        int j = 1;
                        while (j < totalCount + 1) {
                            // Turning row 0 on unchecks any contact and checks every friend,
                            // adjusting the count only for rows whose state changes, so the count
                            // ends at friendCount.
                            if (j <= contactCount) {
                                if (checked[j]) {
                                    --checkedCount;
                                }
                                checked[j] = false;
                            } else if (!checked[j]) {
                                checked[j] = true;
                                ++checkedCount;
                            }
                            ++j;
                        }
                    }
                } else {
                    // A contact row clears every flag, row 0 included, so the count is either 1
                    // for the newly checked contact or 0 after unchecking it.
                    if (position - 1 < contactCount) {
                        // only one contact can be selected at a time
                        boolean wasChecked = checked[position];
                        int i = 0;
                        while (i < totalCount + 1) {
                            checked[i] = false;
                            ++i;
                        }
                        checked[position] = !wasChecked;
                        if (!wasChecked) {
                            checkedCount = 1;
                        } else {
                            checkedCount = 0;
                        }
                    } else {
                        // Any friend click drops the all-friends row first; it is turned back on
                        // below only if every friend ends up checked.
                        if (checked[0]) {
                            checked[0] = false;
                        }
                        if (!checked[position]) {
                            // A friend and a contact are never sent together, so a checked
                            // contact is cleared.
                            for (int c = 1; c <= contactCount; c++) {
                                if (checked[c]) {
                                    checked[c] = false;
                                    --checkedCount;
                                }
                            }
                            checked[position] = true;
                            ++checkedCount;
                            // After checking this friend, row 0 is set again when no friend row is
                            // left unchecked.
                            int j = contactCount + 1;
                            boolean allChecked = true;
                            while (j < totalCount + 1) {
                                if (!checked[j]) {
                                    allChecked = false;
                                }
                                ++j;
                            }
                            if (allChecked) {
                                checked[0] = true;
                            }
                        } else {
                            checked[position] = false;
                            --checkedCount;
                        }
                    }
                }
                ((BaseAdapter) contactListView.getAdapter()).notifyDataSetChanged();
                // The title is rebuilt after every click so it shows the new count.
                if (mode == 1) {
                    title = "Chat with (" + checkedCount + ")";
                } else if (mode == 2) {
                    title = "Group (" + checkedCount + ")";
                } else {
                    title = "Shared To (" + checkedCount + ")";
                }
                getDialog().setTitle(title);
            }
        });
        // Friends and contacts counts read here must match the sizes configure used, since checked
        // is indexed by these rows.
        List list = AppState.getFriends();
        placeholderIcon = getResources().getDrawable(R.drawable.default_avatar);
        checkedIcon = getResources().getDrawable(R.drawable.on);
        uncheckedIcon = getResources().getDrawable(R.drawable.off);
        defaultIcon = getResources().getDrawable(R.drawable.default_new_icon);
        sharedIcon = getResources().getDrawable(R.drawable.default_shared_icon);
        mutualIcon = getResources().getDrawable(R.drawable.default_mutual_icon);
        FriendAdapter friendAdapter = new FriendAdapter(getActivity(), list, contacts);
        contactListView.setAdapter(friendAdapter);
        button = view.findViewById(R.id.ok);
        // In read-only mode the confirm button is hidden, and onClick returns early as well.
        if (readOnly) {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean contactSelected;
                boolean allSelected = false;
                HashSet set = new HashSet();
                StringBuffer stringBuffer = new StringBuffer();
                if (readOnly) return;
                // Reset so a contact chosen on an earlier confirm is not sent again.
                selectedId = 0;
                // Row 0 sends every friend id and sets allSelected; the title text stays empty in
                // this case.
                if (checked[0]) {
                    int i = 0;
                    while (i < friendCount) {
                        set.add(friends.get(i));
                        ++i;
                    }
                    allSelected = true;
                } else {
                    // If several contact rows were checked, the last one wins and their texts run
                    // together.
                    contactSelected = false;
                    int j = 1;
                    while (j < contactCount + 1) {
                        if (checked[j]) {
                            // Contact position j maps to contacts index j - 1, and its name
                            // becomes the title text.
                            DonevilleDataFetch.ListItem item = (DonevilleDataFetch.ListItem) contacts.get(j - 1);
                            selectedId = item.id;
                            stringBuffer.append(item.name);
                            contactSelected = true;
                        }
                        ++j;
                    }
                    // Friends are read only when no contact was checked. Friend row i maps to
                    // friends index i - 1 - contactCount, and names are joined with ", ", so two
                    // checked friends give "first, second".
                    if (!contactSelected) {
                        boolean hasPrevious = false;
                        int i = contactCount + 1;
                        while (i < contactCount + friendCount + 1) {
                            if (checked[i]) {
                                Long l = (Long) friends.get(i - 1 - contactCount);
                                set.add(l);
                                if (hasPrevious) {
                                    stringBuffer.append(", ");
                                }
                                stringBuffer.append(AppState.getNameById(l));
                                hasPrevious = true;
                            }
                            ++i;
                        }
                    }
                }
                // Nothing chosen: an alert worded for the mode is shown and the dialog stays open.
                if (!checked[0] && set.size() <= 0 && selectedId == 0) {
                    if (mode == 1) {
                        KangoUtils.showAlertDialog(getActivity(), 0, "Chat with",
                                "Please select friends to chat with.");
                        return;
                    } else if (mode == 2) {
                        KangoUtils.showAlertDialog(getActivity(), 0, "Group",
                                "Please select friends for the group.");
                        return;
                    } else {
                        KangoUtils.showAlertDialog(getActivity(), 0, "Kango", "Please select friends or contacts to share to.");
                        return;
                    }
                }
                // The listener is optional; without one the dialog just closes.
                if (listener != null) {
                    listener.onShareConfirmed(allSelected, stringBuffer.toString(), set, selectedId);
                }
                dismiss();
            }
        });
        getDialog().setTitle(title);
        return view;
    }

    /**
     * Builds one row per checked slot: the all-friends row, then contacts, then friends, using
     * counts taken from the lists passed in.
     */
    private class FriendAdapter extends BaseAdapter {
        private List contacts;
        private List friends;
        LayoutInflater inflater;
        private int contactCount;
        private int friendCount;

        public FriendAdapter(Context context, List f, List c) {
            this.friends = f;
            this.contacts = c;
            if (f != null) {
                this.friendCount = f.size();
            }
            if (c != null) {
                this.contactCount = c.size();
            }
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            // The extra 1 is the all-friends row at position 0.
            return this.friendCount + this.contactCount + 1;
        }



        @Override
        public Object getItem(int position) {
            return "Test";
        }


        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }



        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder tag;
            String avatarUrl;
            // Views are recycled, so the holder is created only for a new view and later read back
            // from its tag.
            if (view == null) {
                view = this.inflater.inflate(R.layout.group_list_item, null);
                tag = new ViewHolder();
                tag.nameView = view.findViewById(R.id.title);
                tag.subtitleView = view.findViewById(R.id.subtitle);
                tag.avatarView = view.findViewById(R.id.avatar);
                tag.statusView = view.findViewById(R.id.status);
                // The subtitle is never shown in this list.
                tag.subtitleView.setVisibility(View.GONE);
                view.setTag(tag);
            }
            tag = (ViewHolder) view.getTag();
            // Row 0 hides the avatar, so the other branches set it visible again in case this view
            // was recycled from row 0.
            if (position == 0) {
                tag.nameView.setText("All my Kango friends");
                tag.avatarView.setVisibility(View.GONE);
            } else if (position - 1 < this.contactCount) {
                tag.avatarView.setVisibility(View.VISIBLE);
                DonevilleDataFetch.ListItem item = (DonevilleDataFetch.ListItem) this.contacts.get(position - 1);
                if (item != null) {
                    tag.nameView.setText(item.name);
                    // Contact type 'S' shows the shared icon, 'M' the mutual icon, and any other
                    // type the default icon.
                    if (item.type == 'S') {
                        tag.avatarView.setImageDrawable(sharedIcon);
                    } else if (item.type == 'M') {
                        tag.avatarView.setImageDrawable(mutualIcon);
                    } else {
                        tag.avatarView.setImageDrawable(defaultIcon);
                    }
                }
            } else {

                tag.avatarView.setVisibility(View.VISIBLE);
                // Friend ids come from the friends list offset past row 0 and the contact rows;
                // the name and avatar URL are looked up in AppState by id.
                Long l = (Long) this.friends.get(position - 1 - this.contactCount);
                if (l != null) {
                    tag.nameView.setText(AppState.getNameById(l));
                    avatarUrl = AppState.getAvatarUrl(l);
                    // A known URL is loaded with the placeholder shown meanwhile; otherwise
                    // AppState's default avatar is used.
                    if (avatarUrl != null) {
                        KangoUtils.loadImage(tag.avatarView, avatarUrl, placeholderIcon);
                    } else {
                        tag.avatarView.setImageDrawable(AppState.getDefaultAvatar());
                    }
                }
            }

            // The status icon mirrors the dialog's checked array for this position, which is why
            // notifyDataSetChanged after each click is enough to redraw it.
            if (checked[position]) {
                tag.statusView.setImageDrawable(checkedIcon);
            } else {
                tag.statusView.setImageDrawable(uncheckedIcon);
            }
            return view;
        }
    }

    /**
     * Holds the row's child views so getView does not look them up again for recycled views.
     */
    static class ViewHolder {
        public ImageView avatarView;
        public ImageView statusView;
        public TextView nameView;
        public TextView subtitleView;
    }
}
