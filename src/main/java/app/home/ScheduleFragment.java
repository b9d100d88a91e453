/*
 * Shows the user's scheduled tasks from AppState as a list, or an empty-state message when there
 * are none. A fetch starts the DonevilleDataFetch service. When a local broadcast on the BROADCAST
 * action later carries STATUS "schedule", the receiver rebuilds the list from AppState. The
 * receiver is registered in onResume and unregistered in onPause, and fetches run on resume, when
 * the fragment becomes visible, and when RequestViewActivity returns RESULT_OK. ScheduleAdapter
 * draws row type 2 as a date header, type 1 as a detailed row with a person and avatar, and other
 * types as compact rows.
 */
package app.home;

import model.TaskEntry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnedex.kangado.a.R;
import com.jalnedex.kangado.a.RequestViewActivity;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.AppState;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class ScheduleFragment extends Fragment {
    private ListView listView;
    private TextView emptyTitleView;
    private TextView emptyMessageView;
    /**
     * Created in onCreateView, so onResume and onPause can only register and unregister it once
     * the view exists.
     */
    private ScheduleReceiver receiver;
    // set once the view is created; fetches are skipped before that
    private Object ready = null;

    /**
     * Listens on the shared BROADCAST action and ignores every STATUS other than "schedule", so
     * other fetch results do not rebuild this list.
     */
    private class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getExtras().getString("com.jalnedex.kangado.a.STATUS");

            // compareTo returns 0 only for an identical string, so this is an exact,
            // case-sensitive match.
            if (status.compareTo("schedule") == 0) {
                refreshList();
            }
        }
    }

    /**
     * Reads whatever AppState currently holds and never fetches. It needs the three views from
     * onCreateView, so it runs only after them: from onCreateView itself and from the receiver.
     */
    private void refreshList() {
        List items = AppState.getScheduleTasks();

        // A null list and an empty list both take the empty-state branch.
        if (items != null && items.size() > 0) {
            emptyTitleView.setVisibility(View.GONE);
            emptyMessageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Each refresh swaps in a fresh adapter over the new list, which resets the list's
            // scroll. The saved position below restores it.
            ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), items);
            listView.setAdapter(adapter);

            // -1 means AppState holds no position to scroll to, so the list stays at the top.
            final int position = AppState.getScheduleTaskPosition();
            if (position != -1) {
                // Posting runs the scroll on a later pass of the UI thread's queue, after the list
                // has taken the new adapter, instead of scrolling rows that are not laid out yet.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(position);
                    }
                });
            }
        } else {
            emptyTitleView.setVisibility(View.VISIBLE);
            emptyMessageView.setVisibility(View.VISIBLE);

            listView.setVisibility(View.GONE);

            // A role above 0 gets the driver or sitter wording, and 0 or below gets the carpool
            // wording. The title text is the same in both branches.
            if (KangoUtils.getUserRole() > 0) {
                emptyTitleView.setText("You have no upcoming requests.");
                emptyMessageView.setText("Need a Kango driver to pick your child up from school next week or a sitter to cover date night? Go to the Home screen to book a driver or sitter today.");
            } else {
                emptyTitleView.setText("You have no upcoming requests.");
                emptyMessageView.setText("Need a friend to pick your child up from school next week or want to arrange a carpool? Go to the Home screen to arrange a carpool or playdate now!");
            }
        }
    }

    /**
     * Does nothing until onCreateView has set ready, because setUserVisibleHint or
     * onActivityResult can arrive before the views exist. The data comes back later through the
     * broadcast, not through this call.
     */
    private void fetchSchedule() {
        if (ready != null) {
            Intent intent = new Intent(getContext(), DonevilleDataFetch.class);
            // The data URI is the bare word "schedule", the same word the receiver matches in
            // STATUS.
            intent.setData(Uri.parse("schedule"));
            getActivity().startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a refetch. The request code is not checked, so any child
        // activity returning OK refreshes the list.
        if (resultCode == Activity.RESULT_OK) {
            fetchSchedule();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

        listView = rootView.findViewById(R.id.list_content);
        emptyTitleView = rootView.findViewById(R.id.empty_title);
        emptyMessageView = rootView.findViewById(R.id.empty_message);

        receiver = new ScheduleReceiver();
        // Row clicks open the request screen; header rows are skipped in the listener below.
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View view, int position, long id) {
                final TaskEntry item = (TaskEntry)listView.getItemAtPosition(position);

                // Row type 2 is a date header with no task behind it, so a tap on it does nothing.
                if (item.rowType == 2) {
                    return;
                }

                Intent intent = new Intent(getActivity(), RequestViewActivity.class);
                intent.putExtra("task_id", item.taskId);
                // Request code 1 is sent, but onActivityResult never reads it.
                startActivityForResult(intent, 1);
            }
        });

        // Shows any data AppState already holds right away. Setting ready after this lets later
        // fetchSchedule calls, starting with onResume, actually start the service.
        refreshList();
        ready = new Object();

        return rootView;
    }

    @Override
    public void onPause() {
        // The receiver is unregistered while the fragment is paused, so broadcasts sent in that
        // time are missed. onResume fetches again to make up for them.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.jalnedex.kangado.a.BROADCAST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        fetchSchedule();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible both refetches and logs the screen view. Becoming hidden does neither.
        if (isVisibleToUser) {
            fetchSchedule();
            KangoUtils.logAnalyticsEvent(getContext(), "My_schedule_screen");
        }
    }

    /**
     * One holder class serves all three row layouts. A header fills only title; a compact row
     * fills background, title, subtitle, detail and status; a detail row also fills avatar, label,
     * value and dateText.
     */
    static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView detail;
        public ImageView avatar;
        public TextView label;
        public TextView value;
        public TextView dateText;
        public TextView status;
        public View background;
    }

    private class ScheduleAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public ScheduleAdapter(Context context, List list) {
            items = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of throwing.
            if (items == null) { return 0; }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns rowType directly, and ListView requires that value to lie in
            // 0..2, one below this count.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            TaskEntry item = (TaskEntry)getItem(position);
            // Because the view type is the row type, a recycled view handed back to getView always
            // has the layout that matches this item's rowType.
            return item.rowType;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            TaskEntry item = (TaskEntry)getItem(position);

            // New views get their holder here; recycled views keep the holder stored in their tag.
            if (view == null) {
                if (item.rowType == 2) {
                    view = inflater.inflate(R.layout.schedule_date, null);
                    ViewHolder holder = new ViewHolder();
                    holder.title = view.findViewById(R.id.item_header);

                    view.setTag(holder);
                } else if (item.rowType == 1) {
                    view = inflater.inflate(R.layout.schedule_detail, null);

                    ViewHolder holder = new ViewHolder();
                    holder.background = view.findViewById(R.id.background);
                    holder.title = view.findViewById(R.id.item_title);
                    holder.subtitle = view.findViewById(R.id.item_subtitle);
                    holder.detail = view.findViewById(R.id.item_detail);
                    holder.status = view.findViewById(R.id.item_status);
                    holder.avatar = view.findViewById(R.id.item_pic);
                    holder.label = view.findViewById(R.id.item_date_text_tag);
                    holder.value = view.findViewById(R.id.item_date_text);
                    holder.dateText = view.findViewById(R.id.item_date);

                    view.setTag(holder);
                } else {
                    view = inflater.inflate(R.layout.schedule_row, null);

                    ViewHolder holder = new ViewHolder();
                    holder.background = view.findViewById(R.id.background);
                    holder.title = view.findViewById(R.id.item_title);
                    holder.subtitle = view.findViewById(R.id.item_subtitle);
                    holder.detail = view.findViewById(R.id.item_detail);
                    holder.status = view.findViewById(R.id.item_status);

                    view.setTag(holder);
                }
            }

            // Header rows only show their title text (for example, a date label); all the other
            // fields below apply to task rows.
            if (item != null && item.rowType == 2) {
                ((ViewHolder)view.getTag()).title.setText(item.title);
            } else if (item != null) {
                ViewHolder holder = (ViewHolder)view.getTag();

                // Compares the task owner with the signed-in user; this picks the status colour
                // for open and confirmed tasks.
                boolean isOwner = (item.ownerId == KangoUtils.getUserId());

                // Tasks that start in the past are dimmed, to 0.7 in dark mode and 0.4 otherwise.
                // The else branch resets alpha to 1 because a recycled view may still be dimmed
                // from an earlier past task.
                if (KangoUtils.isDateTimeInPast(item.startDate)) {
                    if (KangoUtils.isDarkMode()) {
                        view.setAlpha(0.7f);
                    } else {
                        view.setAlpha(0.4f);
                    }
                } else {
                    view.setAlpha(1f);
                }

                // taskColor 1 to 3 picks the matching colour code. Any other value falls back by
                // row type: compact rows use 'W' and detail rows use 'E'.
                if (item.rowType == 0 || item.rowType == 1) {
                    switch(item.taskColor) {
                    case 1:
                        holder.background.setBackgroundColor(KangoUtils.getColorForCode('1'));
                        break;
                    case 2:
                        holder.background.setBackgroundColor(KangoUtils.getColorForCode('2'));
                        break;
                    case 3:
                        holder.background.setBackgroundColor(KangoUtils.getColorForCode('3'));
                        break;
                    default:
                        if (item.rowType == 0) {
                            holder.background.setBackgroundColor(KangoUtils.getColorForCode('W'));
                        } else {
                            holder.background.setBackgroundColor(KangoUtils.getColorForCode('E'));
                        }
                        break;
                    }
                }

                // The title line shows the formatted start time, and the task's own title goes
                // into the detail line.
                holder.title.setText(KangoUtils.formatTime(item.startDate));

                // The subtitle is hidden when there is no cost; otherwise a recycled view could
                // show a previous task's cost.
                if (item.estimatedCost != null) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(item.estimatedCost);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
                holder.detail.setText(item.title);

                // Status characters other than 'O', 'A', 'D' and 'Y' match no case, so this call
                // sets no status text or person fields.
                switch (item.taskStatus) {
                case 'O':
                    // An open task gets colour code 'N' only when the viewer is not the owner and
                    // ownerId is not 1. Every other open task gets 'D'.
                    if (! isOwner && item.ownerId != 1L) {
                        holder.status.setText(KangoUtils.colorizeText("OPEN", 'N'));
                    } else {
                        holder.status.setText(KangoUtils.colorizeText("OPEN", 'D'));
                    }

                    // Only detail rows have label, value, dateText and avatar views. Compact-row
                    // holders leave them null, so these calls must stay inside the rowType == 1
                    // check.
                    if (item.rowType == 1) {
                        holder.label.setText("Requested by");
                        holder.value.setText(item.ownerName);
                        holder.dateText.setText(KangoUtils.formatMinutesAgo(item.updatedAt));

                        if (item.ownerImageUrl != null) {
                            KangoUtils.loadImage(holder.avatar, item.ownerImageUrl, AppState.getDefaultAvatar());
                        } else {
                            holder.avatar.setImageDrawable(AppState.getDefaultAvatar());
                        }
                    }

                    break;
                case 'A':
                    // For confirmed tasks the choice is reversed from open ones: the owner sees
                    // 'N' and everyone else sees 'D'.
                    if (isOwner) {
                        holder.status.setText(KangoUtils.colorizeText("CONFIRMED", 'N'));
                    } else {
                        holder.status.setText(KangoUtils.colorizeText("CONFIRMED", 'D'));
                    }

                    if (item.rowType == 1) {
                        // If the viewer is the one who accepted, the row shows who asked;
                        // otherwise it shows the acceptor.
                        if (item.acceptorId == KangoUtils.getUserId()) {
                            holder.label.setText("Requested by");
                            holder.value.setText(item.ownerName);
                            holder.dateText.setText(KangoUtils.formatMinutesAgo(item.updatedAt));

                            if (item.ownerImageUrl != null) {
                                KangoUtils.loadImage(holder.avatar, item.ownerImageUrl, AppState.getDefaultAvatar());
                            } else {
                                holder.avatar.setImageDrawable(AppState.getDefaultAvatar());
                            }
                        } else {
                            holder.label.setText("Accepted by");

                            // An acceptorId of 0 uses acceptorEntryName instead of acceptorName.
                            // The same rule applies in the completed and no-show cases below.
                            if (item.acceptorId == 0) {
                                holder.value.setText(item.acceptorEntryName);
                            } else {
                                holder.value.setText(item.acceptorName);
                            }
                            holder.dateText.setText(KangoUtils.formatMinutesAgo(item.updatedAt));

                            if (item.acceptorImageUrl != null) {
                                KangoUtils.loadImage(holder.avatar, item.acceptorImageUrl, AppState.getDefaultAvatar());
                            } else {
                                holder.avatar.setImageDrawable(AppState.getDefaultAvatar());
                            }
                        }
                    }

                    break;
                case 'D':
                    holder.status.setText(KangoUtils.colorizeText("COMPLETED", 'D'));

                    if (item.rowType == 1) {
                        holder.label.setText("Completed by");

                        if (item.acceptorId == 0) {
                            holder.value.setText(item.acceptorEntryName);
                        } else {
                            holder.value.setText(item.acceptorName);
                        }
                        holder.dateText.setText(KangoUtils.formatMinutesAgo(item.updatedAt));

                        if (item.acceptorImageUrl != null) {
                            KangoUtils.loadImage(holder.avatar, item.acceptorImageUrl, AppState.getDefaultAvatar());
                        } else {
                            holder.avatar.setImageDrawable(AppState.getDefaultAvatar());
                        }
                    }

                    break;
                // No-show rows use the "Accepted by" label, like confirmed rows seen by someone
                // other than the acceptor.
                case 'Y':
                    holder.status.setText(KangoUtils.colorizeText("NO SHOW", 'D'));

                    if (item.rowType == 1) {
                        holder.label.setText("Accepted by");

                        if (item.acceptorId == 0) {
                            holder.value.setText(item.acceptorEntryName);
                        } else {
                            holder.value.setText(item.acceptorName);
                        }
                        holder.dateText.setText(KangoUtils.formatMinutesAgo(item.updatedAt));

                        if (item.acceptorImageUrl != null) {
                            KangoUtils.loadImage(holder.avatar, item.acceptorImageUrl, AppState.getDefaultAvatar());
                        } else {
                            holder.avatar.setImageDrawable(AppState.getDefaultAvatar());
                        }
                    }

                    break;
                }
            }

            return view;
        }
    }
}
