/*
 * Hosts the main screen: five tabbed pages in a ViewPager, with toolbar menu items whose
 * visibility follows the selected tab. onResume checks the login, refreshes the badge on tab 1,
 * and registers a local broadcast receiver that onPause unregisters. While the static
 * initialProcessing flag is set and the process is in the foreground, onResume starts a data-fetch
 * service and the notification-permission flow. Both a fresh grant and an existing grant refresh
 * the FCM token.
 */
package com.jalnedex.kangado.a;

import app.home.ChatListFragment;
import app.home.HomeFragment;
import app.home.NotificationListFragment;
import app.home.ProfileFragment;
import app.home.ScheduleFragment;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoPushMessageService;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class KangaDoActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by all instances of this activity. onCreate and
     * setInitialProcessingFlag set it, and onResume clears it just before running startup
     * processing, so each set causes at most one run.
     */
    static boolean initialProcessing = false;
    ViewPager viewPager;
    TabsAdapter tabsAdapter;
    TabLayout tabLayout;
    TabLayout.ViewPagerOnTabSelectedListener tabListener;
    ComponentCallbacksListener configListener;

    StatusReceiver statusReceiver;

    MenuItem settingsItem;
    MenuItem newChatItem;
    MenuItem inviteItem;


    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(

            new ActivityResultContracts.RequestPermission(),

            granted -> handlePermissionResult(granted)
    );

    private void requestNotificationPermission() {
        // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the token is
        // refreshed directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                KangoPushMessageService.refreshFcmToken(this, false);

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                // When the system asks for a rationale, this custom dialog explains the request
                // first. Only its yes button launches the system prompt.
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.popup_window);

// Set the text in the TextView

                TextView dialog_text = dialog.findViewById(R.id.popup_window_text_view);
                dialog_text.setText("Please allow notifications so we can reach you if needed. Thank you.");


                Button dialog_yBtn = dialog.findViewById(R.id.popup_window_accept_btn);
                dialog_yBtn.setText("Yes, allow notifications");
                dialog_yBtn.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The result of the prompt arrives in handlePermissionResult.
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

                    }
                });

                Button dialog_nBtn = dialog.findViewById(R.id.popup_window_cancel_btn);
                dialog_nBtn.setText("No, not at this time");
                dialog_nBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Declining leaves the permission unrequested until
                        // startInitialBackgroundProcessing runs again.
                        dialog.dismiss();

                    }
                });

// .. display pre-permission UI here ..
                dialog.show();



            } else {
                // With no rationale needed, the system prompt is launched immediately.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            KangoPushMessageService.refreshFcmToken(this, false);
        }
    }

    private void handlePermissionResult(Boolean granted) {
        // A grant refreshes the token, as the already-granted branch does.
        if (granted.booleanValue()) {
            KangoPushMessageService.refreshFcmToken(this, false);
        }
    }

    /**
     * Makes the next onResume that finds the process in the foreground rerun startup processing.
     */
    public static void setInitialProcessingFlag() {
        KangoUtils.onStub("KangaDoActivity - setInitialProcessingFlag()");
        initialProcessing = true;
    }

    private void updateBadge() {
        // The badge goes on tab 1 (Notifications). It is created only for a positive count. A
        // count of zero or less hides an existing badge without creating one.
        int val = (int) AppState.getBadgeCount();
        if (val > 0) {
            tabLayout.getTabAt(1).getOrCreateBadge().setNumber(val);
            tabLayout.getTabAt(1).getBadge().setVisible(true);
        } else if (tabLayout.getTabAt(1).getBadge() != null) {
            tabLayout.getTabAt(1).getBadge().setVisible(false);
        }
    }

    private void startInitialBackgroundProcessing() {
        KangoUtils.onStub("KangaDoActivity - startInitalBackgroudProcessing()");

        Intent dataFetchService = new Intent(this, DonevilleDataFetch.class);

        // The string "appInit" is passed to the service as the intent's data.
        dataFetchService.setData(Uri.parse("appInit"));
        startService(dataFetchService);

        // Runs after the service is started, on the same startup pass.
        requestNotificationPermission();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so this activity and
        // its tabs survive.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kango_do);

        KangoUtils.ignoreString("KangaDoActivity - OnCreate()");

        // Created once and reused for every register/unregister pair in onResume/onPause.
        statusReceiver = new StatusReceiver();

        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), this);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(tabsAdapter);
        tabLayout = findViewById(R.id.tabs);
        // The tabs are built from the adapter's five pages, which is why the getTabAt calls for
        // indexes 0 to 4 find tabs.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.home_tab);
        tabLayout.getTabAt(1).setIcon(R.drawable.notification_tab);
        tabLayout.getTabAt(2).setIcon(R.drawable.chat);
        tabLayout.getTabAt(3).setIcon(R.drawable.group_tab);
        tabLayout.getTabAt(4).setIcon(R.drawable.profile_tab);

        // Extends the pager's own listener, so the super calls still move the pager. On unselect,
        // each tab gets back the same icon that onCreate set.
        tabListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int pos = tab.getPosition();
                switch (pos) {
                    case 0 -> tab.setIcon(R.drawable.home_tab);
                    case 1 -> tab.setIcon(R.drawable.notification_tab);
                    case 2 -> tab.setIcon(R.drawable.chat);
                    case 3 -> tab.setIcon(R.drawable.group_tab);
                    case 4 -> tab.setIcon(R.drawable.profile_tab);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int pos = tab.getPosition();
                // The items exist only after onCreateOptionsMenu, which applies the tab selected
                // by then. Before that, selection changes leave the menu untouched.
                if (newChatItem != null && inviteItem != null) {
                    // Home (0) and Requests (3) show no items. Notifications (1) shows settings.
                    // Chat (2) shows new chat. Me (4) shows settings, and shows invite only when
                    // the user role is 0 or less.
                    if (pos == 0 || pos == 3) {
                        newChatItem.setVisible(false);
                        inviteItem.setVisible(false);
                        settingsItem.setVisible(false);
                    } else if (pos == 1) {
                        newChatItem.setVisible(false);
                        inviteItem.setVisible(false);
                        settingsItem.setVisible(true);
                    } else if (pos == 4) {
                        newChatItem.setVisible(false);
                        if (KangoUtils.getUserRole() > 0) {
                            inviteItem.setVisible(false);
                        } else {
                            inviteItem.setVisible(true);
                        }
                        settingsItem.setVisible(true);
                    } else if (pos == 2) {
                        newChatItem.setVisible(true);
                        inviteItem.setVisible(false);
                        settingsItem.setVisible(false);
                    }
                }
            }
        };
        // Added in addition to the listener that setupWithViewPager installs.
        tabLayout.addOnTabSelectedListener(tabListener);

        // Each new instance arms startup processing for its first resume in the foreground.
        initialProcessing = true;

        configListener = new ComponentCallbacksListener();
        // Its callbacks do nothing. The registration is undone in onDestroy.
        registerComponentCallbacks(configListener);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setLogo(R.drawable.moon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kango_do_activity, menu);
        // All items start hidden; the selected tab then reveals its own.
        settingsItem = menu.findItem(R.id.action_settings);
        settingsItem.setVisible(false);
        newChatItem = menu.findItem(R.id.action_new_chat);
        newChatItem.setVisible(false);
        inviteItem = menu.findItem(R.id.action_invite);
        inviteItem.setVisible(false);
        // Applies the tab selected so far to the freshly inflated menu, because earlier selections
        // could not.
        tabListener.onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // me_tab is true only when settings are opened from the Me tab (index 4).
            if (viewPager.getCurrentItem() != 4) {
                intent.putExtra("me_tab", false);
            } else {
                intent.putExtra("me_tab", true);
            }
            startActivity(intent);
            return true;
        } else if (id == R.id.action_new_chat) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("new_chat", true);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_invite) {
            Intent intent = new Intent(this, InviteActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        KangoUtils.onStub("KangaDoActivity - onPause()");
        // Paired with the registration in onResume, so status broadcasts arrive only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        KangoUtils.onStub("KangaDoActivity - onResume()");

        // When the user is not logged in, the activity finishes and skips the badge, the receiver
        // and startup processing.
        if (!KangoUtils.isLoggedIn()) {
            finish();
        } else {
            updateBadge();

            IntentFilter filter = new IntentFilter("com.jalnedex.kangado.a.BROADCAST");
            // Senders must use this exact action string.
            LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

            if (initialProcessing == true) {
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List runningProcesses = manager.getRunningAppProcesses();
                if (runningProcesses != null) {
                    // The first entry of the running-process list is taken as this app's process.
                    ActivityManager.RunningAppProcessInfo currentProcess = (ActivityManager.RunningAppProcessInfo) runningProcesses.get(0);
                    // only start while the app process is in the foreground
                    if (currentProcess.importance <= 100) {
                        // The flag is cleared before starting, so later resumes do not repeat the
                        // work. If the process is not in the foreground, the flag stays set and
                        // the next resume tries again.
                        initialProcessing = false;
                        startInitialBackgroundProcessing();
                    }
                }
            }

            int code = KangoUtils.takePendingAction();
            // Codes 0 to 4 are tab indexes. For example, 2 opens Chat. Any other value, such as
            // -1, leaves the current tab.
            if (code >= 0 && code < 5) {
                viewPager.setCurrentItem(code);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate; left registered, it would keep this closed activity alive.
        unregisterComponentCallbacks(configListener);
        super.onDestroy();
    }

    /**
     * The order of pages must match the icon indexes in onCreate and the position checks in
     * tabListener and onOptionsItemSelected.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private Context mContext;

        public TabsAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Home";
                case 1:
                    return "Notifications";
                case 2:
                    return "Chat";
                case 3:
                    return "Requests";
                case 4:
                    return "Me";
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call instantiates a new fragment by class name. FragmentPagerAdapter calls
            // getItem only when it holds no fragment for that position.
            switch (position) {
                case 0:
                    return Fragment.instantiate(KangaDoActivity.this, HomeFragment.class.getName());
                case 1:
                    return Fragment.instantiate(KangaDoActivity.this, NotificationListFragment.class.getName());
                case 2:
                    return Fragment.instantiate(KangaDoActivity.this, ChatListFragment.class.getName());
                case 3:
                    return Fragment.instantiate(KangaDoActivity.this, ScheduleFragment.class.getName());
                case 4:
                    return Fragment.instantiate(KangaDoActivity.this, ProfileFragment.class.getName());
                default:
                    return null;
            }
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();
            // Every sender must put the type under this extra. "appConfig" also opens
            // PopupMsgActivity2 when a popup is stored, and both types refresh the badge.
            String type = b.getString("com.jalnedex.kangado.a.STATUS");
            if (type.compareTo("appConfig") == 0) {
                if (AppState.getPopup() != null) {
                    Intent mainIntent = new Intent(KangaDoActivity.this, PopupMsgActivity2.class);
                    KangaDoActivity.this.startActivity(mainIntent);
                }
                // The badge is refreshed even when no popup is stored.
                updateBadge();
            } else if (type.compareTo("badgeCount") == 0) {
                updateBadge();
            }
        }

    }

    /**
     * All three callbacks are empty, so memory and configuration events are not acted on here.
     */
    public class ComponentCallbacksListener implements ComponentCallbacks2 {

        public void onTrimMemory(int level) {
        }

        public void onLowMemory() {
        }

        public void onConfigurationChanged(Configuration config) {
        }
    }

}
