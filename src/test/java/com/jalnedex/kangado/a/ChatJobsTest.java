/*
 * Drives the chat screens under Robolectric against a stub server whose state the tests read
 * directly through driver.server. Before each test a fresh AppDriver signs in Bea and then Ann,
 * which leaves Ann as the acting user until a test calls signIn(bea). Each test starts a screen
 * with the intent extras its real callers use, presses its views and waits for the outcome to
 * show. It then checks the chats, messages, images and notifications the server stored. Helpers
 * build the chat intents, send text, open the chat tab or the map, and hand a finished screen's
 * result back to its caller by hand.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.home.ChatListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Chats;
import stubserver.Notices;
import stubserver.Store;

/** Chat: writing to another user, the chat list, answering, photo messages, shared locations. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private AppDriver driver;
    private Store.User bea;
    private Store.User ann;

    @Before
    public void twoUsers() throws Exception {
        driver = new AppDriver();
        bea = driver.signIn("Bea Miller", "bea@example.com");
        // Ann is signed in second, so every test's first screen acts as Ann.
        ann = driver.signIn("Ann Smith", "ann@example.com");
    }

    @After
    public void stopServer() {
        // Runs after every test, including one that fails, so the server is always stopped.
        driver.stop();
    }

    /** The chat screen as the home screen, a request or a profile open it: with the other user. */
    private Activity chatWith(Store.User user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // The other user's id goes in as a String, and chat_type is P, unlike the long group_id
        // and type N that groupChat uses.
        intent.putExtra("chat_with", Long.toString(user.id));
        intent.putExtra("chat_type", "P");
        return driver.start(intent);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        // The post is asynchronous, so callers wait for the text to appear instead of reading the
        // result at once.
        chat.findViewById(R.id.postButton).performClick();
    }

    private static void waitForText(Activity activity, String text) {
        // Polls until one of the activity's texts equals this string exactly, not merely contains
        // it.
        AppDriver.waitFor(() -> AppDriver.texts(activity).contains(text));
    }

    private Chats.Chat onlyChat() {
        // Fails unless the server holds exactly one chat, so a duplicate chat made by reopening a
        // conversation is caught here.
        assertEquals(1, driver.server.chats.chats.size());
        return driver.server.chats.chats.values().iterator().next();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    private static void deliverResult(Activity caller, Activity finished) {
        // The screen must already have called finish, or its result code and data may not be final
        // yet.
        assertTrue(finished.isFinishing());
        // Robolectric does not route setResult back to the caller on its own, so the finished
        // screen's code and data are fed to the caller's onActivityResult, and the looper is idled
        // so the work it posts runs.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The chat tab of the home screen, after the chat list fetch. */
    private ListView chatTab(Activity home) throws Exception {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        driver.runStartedServices();
        // The list is inside the ChatListFragment's view rather than the activity layout, so the
        // support fragments are scanned, and the test fails if none is a ChatListFragment.
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatListFragment) {
                return fragment.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no chat tab");
    }

    private Activity home() throws Exception {
        Activity home = driver.start(new Intent(RuntimeEnvironment.getApplication(), KangaDoActivity.class));
        // Services started during launch run before the screen is returned, so its first fetches
        // have finished.
        driver.runStartedServices();
        return home;
    }

    /** Opens the chat's map and lets the phone report a position there. */
    private Activity mapAt(Activity chat, double latitude, double longitude) throws Exception {
        // The toggle has to be pressed first to reach the location button; the permission is
        // granted before the map screen is taken.
        chat.findViewById(R.id.toggleButton).performClick();
        chat.findViewById(R.id.locationButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity map = driver.next(chat);
        // A fused-provider fix at the given coordinates goes to the shadow LocationManager, and
        // idling the main looper delivers it to whatever listener the map registered.
        Location here = new Location(LocationManager.FUSED_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        return map;
    }

    /** The chat screen as the group screens open it: by group. */
    private Intent groupChat(long groupId) {
        // Opens the chat by group id as a long extra with type N, the form the group screens use.
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("group_id", groupId).putExtra("chat_type", "N");
    }

    @Test
    public void aUserWritesToAFriendWhoFindsTheChatInTheListAndAnswers() throws Exception {
        // The friendship is what puts Bea in Ann's new-chat picker.
        driver.server.social.befriend(ann.id, bea.id);
        Activity annHome = home();
        chatTab(annHome);
        shadowOf(annHome).clickMenuItem(R.id.action_new_chat);
        Activity annChat = driver.next(annHome);
        // The picker is a framework DialogFragment, so it is found through getFragmentManager, not
        // through the support manager that holds the chat tab.
        DialogFragment picker = (DialogFragment) annChat.getFragmentManager().findFragmentByTag("share_picker");
        ListView friends = picker.getView().findViewById(R.id.list);
        // A null view still fires the list's item click listener for row 1, which selects the
        // friend before OK is pressed.
        friends.performItemClick(null, 1, 1);
        picker.getView().findViewById(R.id.ok).performClick();
        send(annChat, "Can you drive on Friday?");
        waitForText(annChat, "Can you drive on Friday?");
        // A chat with one other user is titled with that user's name.
        assertEquals("Bea Miller", annChat.getTitle().toString());
        Chats.Chat chat = onlyChat();
        // The members are compared as an ordered list, so the order the server stores them in
        // matters.
        assertEquals(List.of(ann.id, bea.id), new ArrayList<>(chat.members));
        assertEquals(ann.id, chat.messages.get(0).userId);

        // Switching to Bea before starting her home screen makes the chat list fetch return her
        // chats.
        driver.signIn(bea);
        Activity beaHome = home();
        ListView chats = chatTab(beaHome);
        AppDriver.waitFor(() -> AppDriver.texts(beaHome).contains("Can you drive on Friday?"));
        assertTrue(AppDriver.texts(beaHome).contains("Ann Smith"));
        // Row 0 is the only chat in Bea's list; clicking it opens that chat.
        chats.performItemClick(null, 0, 0);
        Activity beaChat = driver.next(beaHome);
        waitForText(beaChat, "Can you drive on Friday?");
        assertEquals("Ann Smith", beaChat.getTitle().toString());
        send(beaChat, "Yes, at eight");
        waitForText(beaChat, "Yes, at eight");
        // Bea's reply is at index 1 of the same server object, so her answer was appended to Ann's
        // chat and did not start a new one.
        assertEquals(bea.id, chat.messages.get(1).userId);

        // Ann comes back to Bea from another screen: the chat goes on.
        driver.signIn(ann);
        // Opening by user id instead of from the list must find the existing chat; one chat with
        // three messages proves that.
        Activity again = chatWith(bea);
        waitForText(again, "Yes, at eight");
        send(again, "See you then");
        waitForText(again, "See you then");
        assertEquals(1, driver.server.chats.chats.size());
        assertEquals(3, chat.messages.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoMessageOpensFullScreen() throws Exception {
        // A real 96 by 72 JPEG in the cache directory gives the gallery result a readable file
        // URI, and NATIVE graphics mode makes compress write real pixels.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity chat = chatWith(bea);
        chat.findViewById(R.id.toggleButton).performClick();
        chat.findViewById(R.id.photoLibraryButton).performClick();
        // The gallery intent is captured only so it can be answered, with the file URI as the
        // result data.
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ListView sent = chat.findViewById(R.id.messageList);
        // The list has to reach two rows after this single send, and the server's only message is
        // then the photo.
        AppDriver.waitFor(() -> sent.getCount() == 2);
        Chats.Message photo = onlyChat().messages.get(0);
        // The photo message is expected to be stored with type 3, and its image URL must be a key
        // in the server's uploaded images.
        assertEquals(3, photo.messageType);
        assertTrue(driver.server.family.images.containsKey(photo.imageUrl));

        // Bea is told, and the notification opens the chat by its id: the screen asks its type.
        Notices.Notification told = driver.server.notices.notifications.values().iterator().next();
        // The first notification the map yields must be addressed to Bea and must name Ann as the
        // sender.
        assertEquals(bea.id, told.userId);
        assertEquals("Ann Smith sent a photo", told.message);
        driver.signIn(bea);
        Activity beaChat = driver.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("chat_id", told.targetId));
        ListView messages = beaChat.findViewById(R.id.messageList);
        AppDriver.waitFor(() -> messages.getCount() == 2);
        // Row 1 of the two is clicked and must open ChatImageViewActivity.
        messages.performItemClick(null, 1, 1);
        Activity viewer = driver.next(beaChat);
        assertEquals(ChatImageViewActivity.class, viewer.getClass());
        ImageView full = viewer.findViewById(R.id.fullImage);
        // The chat sends photos 480 wide (Robolectric's MediaStore hands over a square stand-in bitmap).
        AppDriver.waitFor(() -> full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 480);
    }

    @Test
    public void theCurrentLocationIsSharedFromTheMap() throws Exception {
        Activity chat = chatWith(bea);
        // The map reports a fix at 39.7990, -89.6440, and these are the coordinates the shared
        // message must carry.
        Activity map = mapAt(chat, 39.7990, -89.6440);
        map.findViewById(R.id.saveCurrentLocButton).performClick();
        // The save button finishes the map, and its result is handed back to the chat by hand.
        deliverResult(chat, map);

        waitForText(chat, "Ann Smith shared a location!");
        Chats.Message shared = onlyChat().messages.get(0);
        // The stored message has type 2, and its coordinates are strings, so they are parsed
        // before being compared within 1e-9.
        assertEquals(2, shared.messageType);
        assertEquals(39.7990, Double.parseDouble(shared.latitude), 1e-9);
        assertEquals(-89.6440, Double.parseDouble(shared.longitude), 1e-9);
    }

    @Test
    public void aNearbyPlaceChosenOnTheMapIsShared() throws Exception {
        Activity chat = chatWith(bea);
        Activity map = mapAt(chat, 39.7990, -89.6440);
        ListView places = map.findViewById(R.id.placesList);
        // Waits until the nearby places have loaded into the map's list.
        AppDriver.waitFor(() -> AppDriver.texts(map).contains("Central Public Library"));
        // Walks the laid-out rows until the library's name is found; if it is not among them,
        // getChildAt returns null and the test fails with an exception.
        int row = 0;
        while (!((TextView) places.getChildAt(row).findViewById(R.id.placeName)).getText().toString()
                .equals("Central Public Library")) {
            row++;
        }
        places.performItemClick(null, row, row);
        deliverResult(chat, map);

        // The message text joins the place name and its address with three spaces.
        waitForText(chat, "Central Public Library   326 S 7th St, Springfield");
        Chats.Message shared = onlyChat().messages.get(0);
        // The stored coordinates are the chosen place's, not the simulated fix at 39.7990,
        // -89.6440.
        assertEquals(39.7984, Double.parseDouble(shared.latitude), 1e-9);
        assertEquals(-89.6482, Double.parseDouble(shared.longitude), 1e-9);
    }

    @Test
    public void aMemberPostsToTheGroupChatAndTheOwnerOpensItFromTheNotification() throws Exception {
        // Ann posts as a member of the group, and Bea, the other member, is the one notified.
        long group = driver.server.social.addGroup("Chatham Parents", bea.id, ann.id);
        Activity annChat = driver.start(groupChat(group));
        send(annChat, "Who walks to school tomorrow?");
        waitForText(annChat, "Who walks to school tomorrow?");
        assertEquals("Chatham Parents", annChat.getTitle().toString());
        // The server's group chat id is looked up only after the post, and the chat under it holds
        // Ann's message.
        long chatId = driver.server.chats.groupChatId(group);
        assertEquals(ann.id, driver.server.chats.chats.get(chatId).messages.get(0).userId);

        // Bea is told; the notification opens the group's chat.
        Notices.Notification told = driver.server.notices.notifications.values().iterator().next();
        assertEquals(bea.id, told.userId);
        // The notification carries type N and the chat id, and these are what the next intent
        // passes as chat_type and chat_id.
        assertEquals("N", told.type);
        assertEquals(chatId, told.targetId);
        driver.signIn(bea);
        Activity beaChat = driver.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("chat_id", chatId).putExtra("chat_type", "N"));
        waitForText(beaChat, "Who walks to school tomorrow?");
        assertEquals("Chatham Parents", beaChat.getTitle().toString());
    }

    @Test
    public void aRefusedSendShowsTheServersMessage() throws Exception {
        long group = driver.server.social.addGroup("Chatham Parents", bea.id, ann.id);
        Activity chat = driver.start(groupChat(group));
        // Meanwhile the group's owner takes Ann out of the group.
        driver.server.social.groups.get(group).members.remove(ann.id);
        send(chat, "Hello?");
        // The refusal comes back as an alert dialog carrying the server's own text.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not a member of this group.", shadowOf(alert).getMessage().toString());
        // The group still maps to chat id 0, so the refused post left no group chat on the server.
        assertEquals(0, driver.server.chats.groupChatId(group));
    }
}
