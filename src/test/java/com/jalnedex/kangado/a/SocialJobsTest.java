/*
 * Drives the app's friend, invitation, group, sharing and chat screens under Robolectric against
 * the stubserver Social, Chats and Store data. Each test creates users, friendships, invites or
 * groups on the server, signs one user in through AppDriver and opens screens with extras. It then
 * taps list rows found by their visible text and waits until the server state or the screen
 * changes. The nested Geocoder shadow returns no addresses and records whether a lookup ran on the
 * main thread, which the group-creation test checks. Other tests pause the AsyncTask executor or
 * recreate an activity to check that replies to destroyed screens are dropped and that a dialog
 * keeps working after recreation.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.GenericFragmentActivity;
import com.jalnedex.kangado.a.util.ShareDialog;
import com.jalnedex.kangado.a.util.SharePickerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.Chats;
import stubserver.Social;
import stubserver.Store;

/** Friends, invites, groups and sharing, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /** The device's geocoder, which finds nothing here and notes whether the main thread asked it. */
    @Implements(Geocoder.class)
    public static class WatchedGeocoder {
        /**
         * Null until a lookup runs. The group test expects FALSE, meaning the lookup happened off
         * the main thread.
         */
        static Boolean askedOnMainThread;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            askedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            // An empty list, so every address lookup finds nothing.
            return new ArrayList<>();
        }
    }

    private AppDriver driver;
    private Social social;

    @Before
    public void startServer() throws Exception {
        driver = new AppDriver();
        social = driver.server.social;
    }

    @After
    public void stopServer() {
        driver.stop();
    }

    /**
     * Extras come as name-value pairs. A Long or Boolean value keeps its type and any other value
     * is cast to String, so each value must be one of those three types and the array must have
     * even length.
     */
    private Activity open(Class<? extends Activity> screen, Object... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return driver.start(intent);
    }

    /** The row of the list that shows the text, once the list shows it. */
    private static View row(ListView list, String text) {
        // getChildAt takes an index among the views currently laid out, which is what rowIndex
        // returns.
        return list.getChildAt(rowIndex(list, text));
    }

    private static int rowIndex(ListView list, String text) {
        // A one-element array so that the lambda can hand the index back.
        int[] found = {-1};
        AppDriver.waitFor(() -> {
            // Lays out the adapter's items again on each try, so rows that arrived since the last
            // try are searched too.
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount() && found[0] < 0; i++) {
                ArrayList<View> views = new ArrayList<>();
                list.getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                // The loop condition stops at the first child that contains the text; -1 means no
                // child matched yet.
                found[0] = views.isEmpty() ? -1 : i;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    /** Taps the row that shows the text. */
    private static void tap(ListView list, String text) {
        int index = rowIndex(list, text);
        // Adds the first visible position to turn the on-screen index into the adapter position,
        // since performItemClick needs the view, the position and the id.
        int position = list.getFirstVisiblePosition() + index;
        list.performItemClick(list.getChildAt(index), position, list.getItemIdAtPosition(position));
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).contains(text);
    }

    private Activity connectScreen() throws Exception {
        // The generic fragment host with type "connect" lists friends and pending invitations.
        return open(GenericFragmentActivity.class, "type", "connect");
    }

    @Test
    public void friendInvitedFromSearchAcceptsInConnectScreenAndBothAreFriends() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        Activity invite = open(InviteActivity.class);
        invite.findViewById(R.id.inviteButton).performClick();
        Activity search = driver.next(invite);
        ((EditText) search.findViewById(R.id.search_field)).setText("bob@example.com");
        search.findViewById(R.id.search_btn).performClick();
        ListView found = search.findViewById(R.id.list_view);
        // The row's action sends a friend invite from the signed-in user to the found user.
        row(found, "Bob Stone").findViewById(R.id.list_action_btn).performClick();
        AppDriver.waitFor(() -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, social.invitesTo(bob).size());
        assertEquals(ann.id, social.invitesTo(bob).get(0).fromId);

        // Switches to the invited user, who sees the invitation under a pending header.
        driver.signIn(bob);
        Activity connect = connectScreen();
        ListView list = connect.findViewById(R.id.friend_list_view);
        View invitation = row(list, "Ann Lee");
        assertTrue(shows(connect, "Pending invitations"));
        invitation.findViewById(R.id.friend_invite_accept).performClick();
        // Accepting makes both users friends on the server, and the pending header then
        // disappears.
        AppDriver.waitFor(() -> social.areFriends(ann.id, bob.id));
        AppDriver.waitFor(() -> !shows(connect, "Pending invitations"));
        // Runs the services the app started before the connect screen is opened again.
        driver.runStartedServices();

        Activity again = connectScreen();
        row(again.findViewById(R.id.friend_list_view), "Ann Lee");
        assertFalse(shows(again, "Pending invitations"));
        // No invites remain addressed to the user who accepted.
        assertTrue(social.invitesTo(bob).isEmpty());
    }
    @Test
    public void declinedInvitationLeavesTheListAndAnAnsweredOneIsRefused() throws Exception {
        Store.User ann = driver.server.store.addUser("Ann Lee", "ann@example.com", "secret1");
        Store.User carl = driver.server.store.addUser("Carl Diaz", "carl@example.com", "secret1");
        Store.User bob = driver.signIn("Bob Stone", "bob@example.com");
        social.invite(ann.id, bob.id, 0);
        Social.Invite fromCarl = social.invite(carl.id, bob.id, 0);
        Activity connect = connectScreen();
        ListView list = connect.findViewById(R.id.friend_list_view);

        // Answered elsewhere (the notification popup) while the screen still lists it.
        fromCarl.state = 'A';
        // The server refuses to accept an invite that is no longer open, and the screen shows the
        // server's message.
        row(list, "Carl Diaz").findViewById(R.id.friend_invite_accept).performClick();
        AppDriver.waitFor(() -> "This invitation is no longer open.".equals(latestAlert()));

        // Declining removes the last invite, leaving only the empty-list text, and no friendship
        // is created.
        row(list, "Ann Lee").findViewById(R.id.friend_invite_decline).performClick();
        AppDriver.waitFor(() -> shows(connect, "No friends or invitations yet"));
        assertTrue(social.invitesTo(bob).isEmpty());
        assertFalse(social.areFriends(ann.id, bob.id));
    }

    @Test
    public void suggestedPeopleAreInvitedAndARefusedInviteShowsTheServersMessage() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Store.User carl = driver.server.store.addUser("Carl Diaz", "carl@example.com", "secret1");
        Store.User dana = driver.server.store.addUser("Dana Fox", "dana@example.com", "secret1");
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        // The other two users are friends of a friend, so they appear as suggestions, each with
        // one mutual friend.
        social.befriend(ann.id, bob.id);
        social.befriend(bob.id, carl.id);
        social.befriend(bob.id, dana.id);
        Activity invite = open(InviteActivity.class);
        ListView list = invite.findViewById(R.id.listView);
        row(list, "Carl Diaz").findViewById(R.id.selection_image).performClick();
        AppDriver.waitFor(() -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ann.id, social.invitesTo(carl).get(0).fromId);
        assertTrue(shows(invite, "1 mutual friend"));

        // Dana and Ann connected elsewhere after the suggestions came.
        social.befriend(ann.id, dana.id);
        // The suggestion is stale, so the server refuses the invite and its message is shown as an
        // alert.
        row(list, "Dana Fox").findViewById(R.id.selection_image).performClick();
        AppDriver.waitFor(() -> "Dana Fox is already your friend.".equals(latestAlert()));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    @Config(shadows = WatchedGeocoder.class)
    public void groupIsCreatedFromTheEmptyNearbyListAndAListedNameIsRefused() throws Exception {
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        Activity nearby = open(NearbyGroupActivity.class);
        ListView list = nearby.findViewById(R.id.list_view);
        // With no groups, the only row is the empty-list text, and tapping it opens the create
        // form.
        tap(list, "No Nearby Groups found");
        Activity form = driver.next(nearby);
        type(form, R.id.groupTagTextEdit, "Garden Moms");
        type(form, R.id.typeOfGroupEditText, "Moms");
        type(form, R.id.cuisineEditText, "Vegetarian");
        type(form, R.id.groupAddressEditText, "5 Elm Street");
        type(form, R.id.cityEditText, "Springfield");
        type(form, R.id.stateEditText, "IL");
        type(form, R.id.zipCodeEditText, "62704");
        form.findViewById(R.id.CreateButton).performClick();
        // The country is missing: nothing is sent.
        assertTrue(social.groups.isEmpty());
        type(form, R.id.countryEditText, "US");
        // With the country filled in, the form is sent. Its address lookup must run off the main
        // thread.
        form.findViewById(R.id.CreateButton).performClick();
        AppDriver.waitFor(form::isFinishing);
        assertEquals("Your group Garden Moms has been created.", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, WatchedGeocoder.askedOnMainThread);
        // The only stored group is the one just created, owned by the signed-in user.
        Social.Group group = social.groups.values().iterator().next();
        assertEquals("62704", group.zip);
        assertTrue(social.isGroupOwner(group.id, ann.id));

        // Back on the list, the new group is shown under My Groups with a Leave button.
        driver.returnTo(nearby);
        View mine = row(list, "Garden Moms");
        assertTrue(shows(nearby, "My Groups"));
        assertEquals("Leave", ((Button) mine.findViewById(R.id.btnAction)).getText().toString());

        // The menu action opens the create form again, and each field is copied from the first
        // form so the name and zip repeat.
        shadowOf(nearby).clickMenuItem(R.id.action_add_reminder);
        Activity again = driver.next(nearby);
        for (int id : new int[] {R.id.groupTagTextEdit, R.id.typeOfGroupEditText, R.id.cuisineEditText,
                R.id.groupAddressEditText, R.id.cityEditText, R.id.stateEditText, R.id.zipCodeEditText, R.id.countryEditText}) {
            type(again, id, ((EditText) form.findViewById(id)).getText().toString());
        }
        again.findViewById(R.id.CreateButton).performClick();
        // The server refuses a second group with the same name in the same zip. The form stays
        // open and still only one group exists.
        AppDriver.waitFor(() -> "A group named Garden Moms exists already in 62704.".equals(latestAlert()));
        assertFalse(again.isFinishing());
        assertEquals(1, social.groups.size());
    }

    @Test
    public void nearbyGroupIsFoundJoinedAndLeft() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        long garden = social.addGroup("Garden Moms", bob.id);
        social.addGroup("Chess Dads", bob.id);
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        Activity nearby = open(NearbyGroupActivity.class);
        ListView list = nearby.findViewById(R.id.list_view);
        row(list, "Chess Dads");
        assertTrue(shows(nearby, "Nearby Groups"));
        // A lowercase search still matches, and the result header replaces the nearby list.
        type(nearby, R.id.fld_search_text, "garden");
        nearby.findViewById(R.id.search_button).performClick();
        AppDriver.waitFor(() -> shows(nearby, "Search result"));
        assertFalse(shows(nearby, "Chess Dads"));

        // Joining adds the membership at once and asks whether to say hello. Dismissing that
        // prompt moves the group under My Groups with Leave.
        row(list, "Garden Moms").findViewById(R.id.btnAction).performClick();
        AppDriver.waitFor(() -> "Say hello to the Garden Moms group?".equals(latestAlert()));
        assertTrue(social.isGroupMember(garden, ann.id));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppDriver.waitFor(() -> shows(nearby, "My Groups"));
        Button leave = row(list, "Garden Moms").findViewById(R.id.btnAction);
        assertEquals("Leave", leave.getText().toString());

        // Leaving removes the membership, and the button turns back to Join.
        leave.performClick();
        AppDriver.waitFor(() -> !shows(nearby, "My Groups"));
        assertFalse(social.isGroupMember(garden, ann.id));
        assertEquals("Join", ((Button) row(list, "Garden Moms").findViewById(R.id.btnAction)).getText().toString());
    }

    @Test
    public void sayingHelloOpensTheChatOfTheGroupJustJoined() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Chats.Chat gardenChat = new Chats.Chat();
        // Only the first group has a stored chat.
        gardenChat.id = 9001;
        gardenChat.groupId = social.addGroup("Garden Moms", bob.id);
        driver.server.chats.chats.put(gardenChat.id, gardenChat);
        long chess = social.addGroup("Chess Dads", bob.id);
        driver.signIn("Ann Lee", "ann@example.com");
        Activity nearby = open(NearbyGroupActivity.class);
        ListView list = nearby.findViewById(R.id.list_view);
        row(list, "Garden Moms").findViewById(R.id.btnAction).performClick();
        AppDriver.waitFor(() -> "Say hello to the Garden Moms group?".equals(latestAlert()));
        // Declining the hello for the first group starts nothing, so the next started intent comes
        // from the second group.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        row(list, "Chess Dads").findViewById(R.id.btnAction).performClick();
        AppDriver.waitFor(() -> "Say hello to the Chess Dads group?".equals(latestAlert()));
        // Accepting the hello for a group that has no chat opens a screen with the group id and no
        // chat id, read back as the default -1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent hello = shadowOf(nearby).getNextStartedActivity();
        assertEquals(chess, hello.getLongExtra("group_id", 0));
        assertEquals(-1, hello.getLongExtra("chat_id", -1));
    }

    @Test
    public void leavingWhileAJoinRunsDropsItsReplyAfterAnEarlierListEnded() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        social.addGroup("Garden Moms", bob.id);
        driver.signIn("Ann Lee", "ann@example.com");
        ActivityController<NearbyGroupActivity> controller = Robolectric.buildActivity(NearbyGroupActivity.class).setup();
        View join = row(controller.get().findViewById(R.id.list_view), "Garden Moms").findViewById(R.id.btnAction);
        // A paused executor lets the test run queued AsyncTasks one at a time.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Pausing and resuming queues a list load ahead of the join. runNext then completes only
        // that load, and the join is still queued when the screen is destroyed.
        controller.pause().resume();
        join.performClick();
        background.runNext();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The join's reply reaches a destroyed screen and must not show the hello alert.
        assertNull(latestAlert());
    }

    @Test
    public void theRemoveRequestDialogStillRemovesAfterTheScreenTurns() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        long garden = social.addGroup("Garden Moms", bob.id, ann.id);
        ActivityController<NearbyGroupActivity> controller = Robolectric.buildActivity(NearbyGroupActivity.class).setup();
        // As a tap on a "Pending" row does; the stand-in server answers each join at once, so it lists none.
        NearbyGroupActivity nearby = controller.get();
        nearby.pendingGroupId = garden;
        NearbyGroupActivity.RemoveRequestDialog dialog = new NearbyGroupActivity.RemoveRequestDialog();
        // The activity serves as both context and listener. After recreation the dialog must still
        // remove the request through the new activity.
        dialog.configure(nearby, "Kango", "Remove your request to join this group?", nearby);
        dialog.show(nearby.getFragmentManager(), "dialog");
        ShadowLooper.idleMainLooper();

        // Recreation rebuilds the dialog fragment, and its message and positive action must
        // survive.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("Remove your request to join this group?", latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the request takes the signed-in user out of the group on the server.
        AppDriver.waitFor(() -> !social.isGroupMember(garden, ann.id));
    }

    @Test
    public void groupDetailShowsMembersJoinsAndInvitesAMember() throws Exception {
        Store.User ann = driver.server.store.addUser("Ann Lee", "ann@example.com", "secret1");
        Store.User carl = driver.server.store.addUser("Carl Diaz", "carl@example.com", "secret1");
        Store.User bob = driver.signIn("Bob Stone", "bob@example.com");
        social.befriend(bob.id, carl.id);
        long garden = social.addGroup("Garden Moms", ann.id, carl.id);
        Activity nearby = open(NearbyGroupActivity.class);
        ListView groups = nearby.findViewById(R.id.list_view);
        // Tapping the group row opens its detail screen.
        tap(groups, "Garden Moms");
        Activity detail = driver.next(nearby);
        ListView members = detail.findViewById(R.id.user_member_list);
        row(members, "Ann Lee");
        assertTrue(shows(detail, "Organizer"));
        assertTrue(shows(detail, "2 members"));
        // A member who is already a friend has no invite button and is labelled as a friend.
        assertEquals(View.GONE, row(members, "Carl Diaz").findViewById(R.id.user_invite_button).getVisibility());
        assertTrue(shows(detail, "Friend"));

        // Joining from the detail screen adds the membership, shows the hello alert, and lists the
        // signed-in user as You.
        detail.findViewById(R.id.action_button).performClick();
        AppDriver.waitFor(() -> shows(detail, "Post a message to the group"));
        assertTrue(social.isGroupMember(garden, bob.id));
        assertEquals("Say hello to the Garden Moms group?", latestAlert());
        row(members, "You");

        row(members, "Ann Lee").findViewById(R.id.user_invite_button).performClick();
        AppDriver.waitFor(() -> !social.invitesTo(ann).isEmpty());
        assertEquals(bob.id, social.invitesTo(ann).get(0).fromId);
        // A friend invite sent from the member list carries group id 0, unlike the group invite in
        // the next test.
        assertEquals(0, social.invitesTo(ann).get(0).groupId);
    }

    @Test
    public void friendInvitedToAGroupJoinsByAcceptingIt() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        social.befriend(ann.id, bob.id);
        long garden = social.addGroup("Garden Moms", ann.id);
        Activity detail = open(NearbyGroupDetailActivity.class, "group_id", garden);
        AppDriver.waitFor(() -> shows(detail, "Garden Moms"));
        // The invite menu opens a friend picker titled for the group, where a friend who is not
        // yet a member shows Invite.
        shadowOf(detail).clickMenuItem(R.id.action_invite);
        Activity invite = driver.next(detail);
        assertEquals("Invite to Garden Moms", invite.getTitle().toString());
        View row = row(invite.findViewById(R.id.listView), "Bob Stone");
        assertEquals("Invite", ((Button) row.findViewById(R.id.selection_image)).getText().toString());
        row.findViewById(R.id.selection_image).performClick();
        AppDriver.waitFor(() -> !social.invitesTo(bob).isEmpty());
        assertEquals(garden, social.invitesTo(bob).get(0).groupId);

        driver.signIn(bob);
        Activity connect = connectScreen();
        // Accepting an invite that carries a group id makes the invitee a member of that group.
        row(connect.findViewById(R.id.friend_list_view), "Ann Lee").findViewById(R.id.friend_invite_accept).performClick();
        AppDriver.waitFor(() -> social.isGroupMember(garden, bob.id));
    }
    /** Ann with friends Bob and Carl and her group Garden Moms (with Dana), fetched as the home screen does. */
    private Store.User annWithFriendsAndGroup() throws Exception {
        Store.User bob = driver.server.store.addUser("Bob Stone", "bob@example.com", "secret1");
        Store.User carl = driver.server.store.addUser("Carl Diaz", "carl@example.com", "secret1");
        Store.User dana = driver.server.store.addUser("Dana Fox", "dana@example.com", "secret1");
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        social.befriend(ann.id, bob.id);
        social.befriend(ann.id, carl.id);
        social.addGroup("Garden Moms", ann.id, dana.id);
        // Starts the fetch service once for friends and once for groups, then runs both, so the
        // app holds both lists before any picker opens.
        for (String what : new String[] {"friends", "groups"}) {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                    DonevilleDataFetch.class).setData(Uri.parse(what)));
        }
        driver.runStartedServices();
        return ann;
    }

    @Test
    public void requestIsSharedWithAFriendAndAGroupThroughThePicker() throws Exception {
        Store.User ann = annWithFriendsAndGroup();
        // Due one day from now, since 86400000 ms is 24 hours.
        long taskId = driver.server.tasks.addTask(ann.id, 'R', "School run", System.currentTimeMillis() + 86400000L, 30).id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePickerActivity.class);
        SharePickerActivity.putShareExtras(intent, false, false, false, 'C', String.valueOf(taskId));
        Activity picker = driver.start(intent);
        assertEquals("Share To (0)", picker.getTitle().toString());
        // With nothing picked, Done shows an alert and the picker stays open.
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertEquals("Please select friends or contacts to share to.", latestAlert());

        ListView list = picker.findViewById(R.id.listView);
        tap(list, "Bob Stone");
        // A friend and a group are picked, and the title counts both.
        tap(list, "Garden Moms");
        assertEquals("Share To (2)", picker.getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_done);
        AppDriver.waitFor(picker::isFinishing);
        assertEquals("Your request has been shared!", ShadowToast.getTextOfLatestToast());
        // Sharing to the group reaches its member other than the sharer, so the task is shared
        // with the friend and that member.
        assertEquals(Set.of(driver.server.store.userByEmail("bob@example.com").id,
                driver.server.store.userByEmail("dana@example.com").id), social.sharedWith(taskId));
    }

    @Test
    public void newChatPicksAFriendInTheShareDialogAfterAGroup() throws Exception {
        annWithFriendsAndGroup();
        Activity chat = open(ChatActivity.class, "new_chat", true);
        // The new-chat screen opens the share dialog at once, and the test finds it by its tag.
        ShareDialog share = (ShareDialog) chat.getFragmentManager().findFragmentByTag("share_picker");
        Dialog dialog = share.getDialog();
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("Please select friends to chat with.", latestAlert());

        ListView list = dialog.findViewById(R.id.list);
        tap(list, "Garden Moms");
        tap(list, "Bob Stone");
        // The group tap does not count in chat mode, so after picking the friend the title shows
        // 1.
        assertEquals("Chat with (1)", shadowOf(dialog).getTitle().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi Bob");
        chat.findViewById(R.id.postButton).performClick();
        long bob = driver.server.store.userByEmail("bob@example.com").id;
        // Posting creates a chat with no group whose members include the friend and whose first
        // message is the typed text.
        AppDriver.waitFor(() -> driver.server.chats.chats.values().stream()
                .anyMatch(c -> c.groupId == 0 && c.members.contains(bob) && c.messages.get(0).text.equals("Hi Bob")));
    }
    @Test
    public void emailInviteToSomeoneNotOnKangoWaitsForTheirSignUp() throws Exception {
        Store.User ann = driver.signIn("Ann Lee", "ann@example.com");
        Activity search = open(InviteKangaDoActivity.class);
        ((EditText) search.findViewById(R.id.search_field)).setText("Nobody Here");
        search.findViewById(R.id.search_btn).performClick();
        // A name that matches nobody gives the no-results alert.
        AppDriver.waitFor(() -> "No results found, please type a valid user name or email address".equals(latestAlert()));

        ((EditText) search.findViewById(R.id.search_field)).setText("zoe@example.com");
        search.findViewById(R.id.search_btn).performClick();
        // An email address that matches nobody offers an invitation to join instead.
        AppDriver.waitFor(() -> "Nobody on Kango uses zoe@example.com yet. Send an invitation to join?".equals(latestAlert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> social.invites.size() == 1);
        assertEquals("zoe@example.com", social.invites.get(0).email);

        // Signing up with the invited address shows the inviter on that user's connect screen.
        driver.signIn("Zoe Park", "zoe@example.com");
        Activity connect = connectScreen();
        row(connect.findViewById(R.id.friend_list_view), "Ann Lee");
        assertEquals(ann.id, social.invites.get(0).fromId);
    }

    @Test
    public void memberProfileListsThatUsersFriends() throws Exception {
        Store.User ann = driver.server.store.addUser("Ann Lee", "ann@example.com", "secret1");
        Store.User carl = driver.server.store.addUser("Carl Diaz", "carl@example.com", "secret1");
        driver.signIn("Bob Stone", "bob@example.com");
        social.befriend(ann.id, carl.id);
        long garden = social.addGroup("Garden Moms", ann.id);
        Activity detail = open(NearbyGroupDetailActivity.class, "group_id", garden);
        ListView members = detail.findViewById(R.id.user_member_list);
        tap(members, "Ann Lee");
        Activity profile = driver.next(detail);
        // The friends button is enabled only once the member's data has loaded.
        AppDriver.waitFor(() -> profile.findViewById(R.id.friendsButton).isEnabled());
        profile.findViewById(R.id.friendsButton).performClick();
        AppDriver.waitFor(() -> profile.getFragmentManager().findFragmentByTag("friend_list") != null);
        Dialog friends = ((android.app.DialogFragment) profile.getFragmentManager().findFragmentByTag("friend_list")).getDialog();
        // The dialog lists the member's friends, not those of the signed-in user.
        row(friends.findViewById(R.id.friend_list_view), "Carl Diaz");
    }
}
