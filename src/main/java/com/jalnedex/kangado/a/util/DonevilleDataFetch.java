/*
 * Runs background sync jobs against a server, picked by the keyword in the intent's data string.
 * Each keyword turns on one or more fetch sections, and "appInit" turns on six of them, plus
 * device-id registration when a pending id exists. The sections run in a fixed order inside
 * onHandleIntent. Most of them post to a relative endpoint through KangoUtils, parse the
 * ApiResponse JSON into ListItem, PersonEntry, AddressEntry, TaskEntry or UserProfile objects, and
 * store the result in AppState. Many then send a local BROADCAST_INTENT whose STATUS extra names
 * the section, so listeners should read AppState after that broadcast arrives. Most sections catch
 * their own exceptions, so a parse failure in one leaves the later sections free to run.
 */
package com.jalnedex.kangado.a.util;

import app.friends.ApiResponse;
import model.TaskEntry;
import app.friends.UserProfile;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so the
 * network calls below block that thread and never the UI thread.
 */
public class DonevilleDataFetch extends IntentService {

    /**
     * Key of the extra that tells listeners which data changed. The values sent below are
     * "chatlist", "children", "appConfig", "schedule", "home" and "addresses".
     */
    public static final String STATUS = "com.jalnedex.kangado.a.STATUS";
    /**
     * Data-string value that triggers the startup batch: friends, children, app config, groups,
     * home and addresses, plus the device id when one is pending.
     */
    public static final String APPINIT = "appInit";
    /**
     * Action of every local broadcast sent by this service; receivers register for it through
     * LocalBroadcastManager.
     */
    public static final String BROADCAST_INTENT = "com.jalnedex.kangado.a.BROADCAST";

    public DonevilleDataFetch() {
        // The name passed to IntentService labels its worker thread.
        super("DonevilleData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // One flag per section. The order of the if-blocks below decides the execution order,
        // whatever keyword set the flags.
        boolean FETCH_DEVICEID = false, FETCH_FRIENDS = false, FETCH_CHILDREN = false, FETCH_GROUPS = false;
        boolean FETCH_CHATLIST = false, FETCH_APPCONFIG = false, FETCH_SCHEDULE = false, FETCH_URLCALL = false;
        boolean FETCH_HOME = false, FETCH_ADDRESSES = false, FETCH_TRACK = false;

        // The caller puts the keyword itself in the intent's data, so the string is compared as-is
        // with no URI parsing.
        String str = intent.getDataString();

        // compareTo returning 0 means exact, case-sensitive equality. A keyword that matches no
        // branch returns before any network work is done. "appInit" does not include schedule,
        // chatlist, restCall or track.
        if (str.compareTo(APPINIT) == 0) {
            FETCH_FRIENDS = true;
            FETCH_CHILDREN = true;
            FETCH_APPCONFIG = true;
            FETCH_GROUPS = true;
            FETCH_HOME = true;
            FETCH_ADDRESSES = true;
            // Under appInit, registration runs only when AppState holds a pending id. The explicit
            // "deviceId" keyword below sets the flag without this check.
            if ((AppState.getDeviceId() != null)) FETCH_DEVICEID = true;
        } else if (str.compareTo("friends") == 0) {
            FETCH_FRIENDS = true;
        } else if (str.compareTo("children") == 0) {
            FETCH_CHILDREN = true;
        } else if (str.compareTo("schedule") == 0) {
            FETCH_SCHEDULE = true;
        } else if (str.compareTo("chatlist") == 0) {
            FETCH_CHATLIST = true;
        } else if (str.compareTo("restCall") == 0) {
            FETCH_URLCALL = true;
        } else if (str.compareTo("groups") == 0) {
            FETCH_GROUPS = true;
        } else if (str.compareTo("home") == 0) {
            FETCH_HOME = true;
        } else if (str.compareTo("addresses") == 0) {
            FETCH_ADDRESSES = true;
        } else if (str.compareTo("deviceId") == 0) {
            FETCH_DEVICEID = true;
        } else if (str.compareTo("track") == 0) {
            FETCH_TRACK = true;
        } else
            return;


        if (FETCH_DEVICEID) {
            try {

                // Register the device id with the server
                String resUrl = "updateDeviceId/" + KangoUtils.getUserId();

                // Builds "model;sdk;brand;". For example, model "M1", SDK 33 and brand "B" give
                // "M1;33;B;", with a trailing separator.
                String device = android.os.Build.MODEL + ";";
                device = device + android.os.Build.VERSION.SDK_INT;
                device = device + ";" + android.os.Build.BRAND + ";";


                JSONObject dta = new JSONObject();
                dta.put("listDesc", AppState.getDeviceId());
                dta.put("listValue2", device);
                dta.put("listValue3", "B");


                // The id saved after the last successful registration, read from the private
                // "userdetails" preferences.
                SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
                String curDeviceId = userDetails.getString("fcm_deviceid", null);

                // The previous id is sent as listValue4 only when it is longer than 4 characters.
                // A null, empty or very short stored value is left out.
                if (curDeviceId != null && curDeviceId.length() > 4) {
                    dta.put("listValue4", curDeviceId);
                }

                ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, dta);
                // On success the sent id becomes the stored one, "fcm_refersh" is reset to 0, and
                // the pending id is cleared. On any other code nothing is cleared, so the pending
                // id remains for a later attempt.
                if (obj.code == 0) {

                    SharedPreferences.Editor editor = userDetails.edit();
                    editor.putString("fcm_deviceid", AppState.getDeviceId());
                    editor.putLong("fcm_refersh", 0L);
                    editor.apply();
                    AppState.clearDeviceId();
                }

            } catch (Exception e) {
            }

        }


        if (FETCH_FRIENDS) {

            // The "2levels" list returns friends of more than one level. Level 0 entries are
            // treated differently below.
            String resUrl = "friend/list/" + KangoUtils.getUserId() + "/" + "2levels";
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {
                try {
                    List<Long> friendKangadoIds = null;
                    HashMap<Long, String> friendNames = null;
                    HashMap<Long, String> friendImages = null;

                    if (obj.data.has("friends")) {

                        JSONArray collection = obj.data.getJSONArray("friends");
                        JSONObject data;

                        friendKangadoIds = new ArrayList<>();
                        friendNames = new HashMap<>();
                        friendImages = new HashMap<>();

                        for (int i = 0; i < collection.length(); i++) {
                            data = (JSONObject) collection.get(i);
                            Long friendId = data.getLong("friendId");
                            String friendName = data.getString("friendName");
                            String image = null;

                            if (data.has("friendImageUrl")) {
                                image = data.getString("friendImageUrl");
                            }

                            // Only level 0 friends enter the id list, but names and images are
                            // recorded for every entry whatever its level.
                            if (data.getLong("friendLevel") == 0L) {
                                friendKangadoIds.add(friendId);
                            }

                            friendNames.put(friendId, friendName);
                            // Entries without friendImageUrl get no image mapping, so a lookup for
                            // them returns null.
                            if (image != null) {
                                friendImages.put(friendId, image);
                            }
                        }
                    }

                    List<ListItem> pendingRequests = null;
                    if (obj.data.has("collection2")) {

                        JSONArray collection = obj.data.getJSONArray("collection2");
                        JSONObject data;
                        pendingRequests = new ArrayList<>();
                        for (int i = 0; i < collection.length(); i++) {
                            data = (JSONObject) collection.get(i);
                            ListItem person = new ListItem();

                            if (data.has("listCode")) {
                                // listCode arrives as a string and is parsed. A non-numeric value
                                // throws, which abandons the section before AppState is touched. A
                                // missing listCode leaves id at 0.
                                person.id = Long.parseLong(data.getString("listCode"));
                            }

                            if (data.has("listValue")) {
                                // Only the first character of listValue is kept; an empty string
                                // throws.
                                person.type = data.getString("listValue").charAt(0);
                            }

                            if (data.has("listValue2")) {
                                person.name = data.getString("listValue2");
                            }

                            pendingRequests.add(person);
                        }
                    }

                    // AppState is updated only for a non-empty result. An empty or missing list
                    // keeps the previous friend data, and if every friend has a level other than
                    // 0, nothing is stored even though names were collected.
                    if (friendKangadoIds != null && friendKangadoIds.size() > 0) {
                        AppState.setFriendData(friendKangadoIds, friendNames, friendImages);
                    }
                    // Pending requests follow the same rule: an empty or missing collection2
                    // leaves the stored requests unchanged.
                    if (pendingRequests != null && pendingRequests.size() > 0) {
                        AppState.setPendingRequests(pendingRequests);
                    }

                } catch (Exception e) {

                }
            }
        }

        if (FETCH_GROUPS) {

            String resUrl = "groups/" + KangoUtils.getUserId() + "/list2";
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {
                try {
                    // Unlike friends, groups are always replaced, with an empty list when
                    // collection1 is missing.
                    List<ListItem> groups = new ArrayList<>();

                    if (obj.data.has("collection1")) {
                        JSONArray collection = obj.data.getJSONArray("collection1");
                        if (collection != null) {
                            for (int i = 0; i < collection.length(); i++) {
                                ListItem listItem = new ListItem();
                                JSONObject data = (JSONObject) collection.get(i);
                                // All four fields are required here. A missing one throws
                                // JSONException, which skips setGroups and keeps the old groups.
                                listItem.id = Long.parseLong(data.getString("listCode"));
                                listItem.name = data.getString("listValue2");
                                listItem.description = data.getString("listValue3");
                                listItem.type = data.getString("listValue").charAt(0);
                                groups.add(listItem);
                            }
                        }
                    }
                    AppState.setGroups(groups);
                } catch (Exception e) {
                }
            }
        }

        if (FETCH_CHATLIST) {

            // The chat list id held in AppState is part of the path, so the request depends on
            // whatever id an earlier fetch stored.
            String apiUrl = "chatlist/" + KangoUtils.getUserId() + "/chat/" + AppState.getChatListId();
            ApiResponse obj = KangoUtils.postJsonObject(null, apiUrl, null);

            if (obj.code == 0) {
                try {
                    List<UserProfile> dta = null;
                    // -1 marks "no list id received". The result is stored only when param10
                    // supplies a value of 0 or more.
                    long lastListId = -1L;
                    if (obj.data.has("collection1")) {
                        JSONArray collection = obj.data.getJSONArray("collection1");
                        dta = new ArrayList<>();
                        for (int i = 0; i < collection.length(); i++) {
                            UserProfile ui = new UserProfile();
                            JSONObject p = (JSONObject) collection.get(i);
                            // listCode is required, as are listValue, listValue2, listValue4 and
                            // listValue5 below. Any one missing abandons the whole chat list.
                            ui.id = p.getLong("listCode");

                            if (p.has("listDesc")) {
                                ui.name = p.getString("listDesc");
                            }
                            ui.chatType = p.getString("listValue").charAt(0);
                            ui.groupId = Long.valueOf(p.getString("listValue2"));

                            if (p.has("listValue6")) {
                                ui.birthTime = Long.valueOf(p.getString("listValue6"));
                            } else {
                                ui.birthTime = 0L;
                            }

                            if (p.has("listValue7")) {
                                ui.role = p.getString("listValue7").charAt(0);
                            } else {
                                // 'X' stands in for the role when listValue7 is absent.
                                ui.role = 'X';
                            }

                            ui.messageTime = p.getString("listValue4");
                            ui.message = p.getString("listValue5");

                            if (p.has("listValue8")) {
                                ui.imageUrl = p.getString("listValue8");
                            }

                            ui.active = false;
                            if (p.has("listValue3")) {
                                // active is true for any number other than 1: "0" gives true and
                                // "1" gives false. An absent listValue3 leaves it false.
                                ui.active = (Long.parseLong(p.getString("listValue3")) != 1L);
                            }

                            dta.add(ui);
                        }
                    }

                    if (obj.data.has("param10")) { // Last listId
                        lastListId = Long.valueOf(obj.data.getString("param10"));
                    }

                    // Zero counts as valid here, unlike the schedule section, which needs a value
                    // above zero. If collection1 was missing but param10 is present, a null list
                    // is stored with that id.
                    if (lastListId >= 0L) {
                        AppState.setChatList(dta, lastListId);
                        Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "chatlist");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (FETCH_CHILDREN) {
            String resUrl = "user/child/list/" + KangoUtils.getUserId();
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {

                try {
                    List<PersonEntry> userChildren = null;

                    if (obj.data.has("collection1")) {

                        JSONArray collection = obj.data.getJSONArray("collection1");
                        JSONObject data;
                        userChildren = new ArrayList<>();
                        for (int i = 0; i < collection.length(); i++) {
                            data = (JSONObject) collection.get(i);
                            PersonEntry person = new PersonEntry();
                            // Children are read from collection1 with listCode and listDesc
                            // required. A missing one throws and skips the store and the
                            // broadcast.
                            person.id = data.getLong("listCode");
                            person.name = data.getString("listDesc");
                            if (data.has("listValue7")) {
                                person.detail = data.getString("listValue7");
                            }

                            person.status = 'X';
                            if (data.has("listValue9")) {
                                // Status is the first character of listValue9, or 'X' when absent.
                                person.status = data.getString("listValue9").charAt(0);
                            }

                            person.selected = false;

                            userChildren.add(person);
                        }

                        // The "children" broadcast goes out only when collection1 exists. An
                        // absent collection clears the children to null silently, at the else
                        // branch.
                        AppState.setChildren(userChildren);
                        Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "children");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);

                    } else {
                        AppState.setChildren(null);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (FETCH_APPCONFIG) {

            String resUrl = "appconfig/" + KangoUtils.getUserId();
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {

                try {

                    // Popup parts default to null, so a field missing from the response is treated
                    // as not supplied.
                    String popupType = null, popupMessage = null, popupKey = null;
                    boolean popupStored = false;
                    int retVal = 0;
                    long badgeCount = 0L;

                    if (obj.data.has("param2")) {
                        popupType = obj.data.getString("param2");
                    }

                    if (obj.data.has("param3")) {
                        popupMessage = obj.data.getString("param3");
                    }

                    if (obj.data.has("param4")) {
                        popupKey = obj.data.getString("param4");
                    }

                    // A missing "param5" leaves 0. If the stored badge count is non-zero, it is
                    // reset to 0 and applied.
                    if (obj.data.has("param5")) {
                        badgeCount = Long.parseLong(obj.data.getString("param5"));
                    }

                    // The badge broadcast fires only on a change. For example, with a stored count
                    // of 3, param5 "3" does nothing, while "5" stores 5 and broadcasts.
                    if (badgeCount != AppState.getBadgeCount()) {
                        AppState.setBadgeCount(badgeCount);
                        AppState.sendBadgeCountBroadcast(this);
                    }

                    // The popup is stored only when both type and message are present. The key
                    // may still be null.
                    if ((popupType != null) && (popupMessage != null)) {
                        AppState.setPopup(popupType, popupMessage, popupKey);
                        popupStored = true;
                    }

                    // Sharing is enabled only for "YES" in any letter case. Any other value, or no
                    // param6, disables it.
                    if (obj.data.has("param6")) {
                        String status = obj.data.getString("param6");
                        if (status.compareToIgnoreCase("YES") == 0) {
                            AppState.setSharingEnabled(true);
                        } else {
                            AppState.setSharingEnabled(false);
                        }
                    } else {
                        AppState.setSharingEnabled(false);
                    }

                    // A non-integer param10 throws here. The popup was already stored by then, but
                    // the "appConfig" broadcast below is skipped.
                    if (obj.data.has("param10")) {
                        retVal = Integer.parseInt(obj.data.getString("param10"));
                        KangoUtils.setConfigValue(retVal);
                    }

                    // The "appConfig" broadcast is sent only when a popup was stored. The other
                    // settings change silently.
                    if (popupStored) {
                        Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "appConfig");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);
                    }

                } catch (Exception e) {
                }
            }
        }


        if (FETCH_SCHEDULE) {

            // The schedule id from AppState is sent with the request, and param10 in the reply
            // supplies the id stored back with the schedule.
            String resUrl = "listtasks/" + KangoUtils.getUserId() + "/scheduleV3/" + AppState.getScheduleId();
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {

                try {

                    // taskList mixes real tasks with header rows of rowType 2, one header per run
                    // of tasks on the same formatted day.
                    List<TaskEntry> taskList = null;
                    String startDate = null;
                    long lastListId = -1L;
                    // Index into taskList, counting header rows, of the first task whose start is
                    // not in the past. It stays -1 when every task has started.
                    int curTaskPos = -1;


                    if (obj.data.has("tasklist")) {

                        JSONArray collection = obj.data.getJSONArray("tasklist");
                        JSONObject data;
                        // The current user's id, read once, decides rowType below for every task.
                        long myId = KangoUtils.getUserId();

                        taskList = new ArrayList<>();
                        for (int i = 0; i < collection.length(); i++) {
                            data = (JSONObject) collection.get(i);
                            TaskEntry task = new TaskEntry();
                            task.taskId = data.getLong("taskId");
                            task.ownerId = data.getLong("ownerId");
                            task.ownerName = data.getString("ownerName");
                            if (data.has("ownerImageUrl")) {
                                task.ownerImageUrl = data.getString("ownerImageUrl");
                            }
                            task.title = data.getString("title");
                            task.taskType = data.getString("taskType").charAt(0);
                            task.taskStatus = data.getString("taskStatus").charAt(0);
                            // taskSubStatus is narrowed from int to short.
                            task.taskSubStatus = (short) data.getInt("taskSubStatus");
                            task.startDate = data.getString("startDate");
                            task.dueDate = data.getString("dueDate");
                            task.acceptorId = 0L;
                            if (data.has("acceptorId")) {
                                task.acceptorId = data.getLong("acceptorId");
                            }

                            // acceptorName is required whenever acceptorId is positive. Its
                            // absence throws and abandons the whole schedule.
                            if (task.acceptorId > 0L) {
                                task.acceptorName = data.getString("acceptorName");
                                if (data.has("acceptorImageUrl")) {
                                    task.acceptorImageUrl = data.getString("acceptorImageUrl");
                                }

                            }
                            if (data.has("acceptorEntryName")) {
                                task.acceptorEntryName = data.getString("acceptorEntryName");
                            }

                            if (data.has("estimatedCost")) {
                                task.estimatedCost = data.getString("estimatedCost");
                            }
                            if (data.has("updatedAt")) {
                                task.updatedAt = data.getLong("updatedAt");
                            }

                            // rowType becomes 1 for an own task in status 'A', for someone else's
                            // task in status 'O', and for someone else's 'A' task accepted by the
                            // current user; every other task stays 0. For example, another user's
                            // task with status 'A' and acceptorId equal to myId gets 1.
                            task.rowType = 0;
                            if (task.ownerId == myId) {
                                if (task.taskStatus == 'A') {
                                    task.rowType = 1;
                                }
                            } else {
                                if (task.taskStatus == 'O') {
                                    task.rowType = 1;
                                } else if (task.taskStatus == 'A') {
                                    if (task.acceptorId == myId) {
                                        task.rowType = 1;
                                    }
                                }
                            }

                            task.taskColor = 0;

                            if (data.has("taskColor")) {
                                task.taskColor = (short) data.getInt("taskColor");
                            }
                            // A header is inserted whenever the formatted day differs from the
                            // previous task's. Days Mon, Mon, Tue give header Mon, task, task,
                            // header Tue, task, which is five rows. Only the previous day is
                            // compared, so a day that reappears later gets a second header.
                            String headTitleStr = KangoUtils.formatDayOfWeek(task.startDate);

                            if ((startDate == null) || (startDate.compareTo(headTitleStr) != 0)) {
                                TaskEntry headTask = new TaskEntry();
                                headTask.rowType = 2;
                                headTask.title = headTitleStr;
                                headTask.startDate = "";
                                taskList.add(headTask);
                                startDate = headTitleStr;
                            }

                            taskList.add(task);

                            // For example, header, past task, header, future task gives curTaskPos
                            // 3.
                            if (curTaskPos == -1) { // Found the first outstanding task
                                if (!KangoUtils.isDateTimeInPast(task.startDate)) {
                                    curTaskPos = taskList.size() - 1;
                                }
                            }
                        }
                    }

                    if (obj.data.has("param10")) {
                        lastListId = Long.valueOf(obj.data.getString("param10"));
                    }

                    // Nothing is stored or broadcast unless "param10" is above zero. The badge
                    // count is then set from "param1", or reset to 0 when "param1" is absent.
                    if (lastListId > 0L) {
                        AppState.setSchedule(curTaskPos, taskList, lastListId);

                        Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "schedule");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);

                        if (obj.data.has("param1")) {
                            AppState.setBadgeCount(Long.parseLong(obj.data.getString("param1")));
                            AppState.sendBadgeCountBroadcast(this);
                        } else {
                            AppState.setBadgeCount(0L);
                            AppState.sendBadgeCountBroadcast(this);
                        }
                    }
                } catch (Exception e1) {
                }
            }
        }

        if (FETCH_URLCALL) {
            try {
                // A generic pass-through: the caller supplies the url and an optional JSON body as
                // extras, and the response is not used.
                String rawUrl = intent.getStringExtra("url");
                String postData = intent.getStringExtra("postData");
                JSONObject dta = null;

                // An absent or empty postData sends a null body. Text that is not valid JSON
                // throws, and no request is made.
                if ((postData != null) && (postData.length() > 0)) {
                    dta = new JSONObject(postData);
                }

                ApiResponse obj = KangoUtils.postJsonObject(null, rawUrl, dta);
            } catch (Exception e) {
            }
        }

        if (FETCH_HOME) {
            String resUrl = "home/getV2/" + KangoUtils.getUserId();
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {

                try {
                    boolean notify = true;
                    // Home addresses are keyed by their type, and home people are kept in server
                    // order.
                    HashMap<String, AddressEntry> homeAddresses = new HashMap<>();
                    List<PersonEntry> homePeople = new ArrayList<>();
                    if (obj.data.has("collection1")) {

                        JSONArray collection = obj.data.getJSONArray("collection1");
                        JSONObject data;

                        if (collection != null) {
                            for (int i = 0; i < collection.length(); i++) {
                                data = (JSONObject) collection.get(i);
                                if (data == null) continue;
                                // Entries lacking listType or listValue are skipped rather than
                                // failing the section.
                                if (!data.has("listType") || !data.has("listValue")) continue;
                                AddressEntry addrItem = new AddressEntry();
                                addrItem.type = data.getString("listType");
                                addrItem.value = data.getString("listValue");
                                // A repeated type overwrites the earlier entry, so only the last
                                // address of each type survives.
                                homeAddresses.put(addrItem.type, addrItem);
                            }
                        }
                    }

                    if (obj.data.has("collection2")) {

                        JSONArray collection = obj.data.getJSONArray("collection2");
                        JSONObject data;

                        for (int i = 0; i < collection.length(); i++) {
                            data = (JSONObject) collection.get(i);
                            PersonEntry person = new PersonEntry();
                            // listCode and listDesc are required for each person. A missing one
                            // abandons the home update, so neither addresses nor people are
                            // stored.
                            person.id = data.getLong("listCode");
                            person.name = data.getString("listDesc");
                            if (data.has("listValue7")) {
                                person.detail = data.getString("listValue7");
                            }

                            person.status = 'X';
                            if (data.has("listValue9")) {
                                person.status = data.getString("listValue9").charAt(0);
                            }
                            person.selected = false;

                            if (data.has("listType")) {
                                // Only this section sets PersonEntry.type; children entries leave
                                // it null.
                                person.type = data.getString("listType");
                            }
                            homePeople.add(person);
                        }
                    }

                    // Without any address the home is cleared, and any people collected in
                    // collection2 are dropped with it.
                    if (homeAddresses.size() > 0) {
                        AppState.setHome(homeAddresses, homePeople);
                    } else {
                        // notify is read before setHome(null, null) erases the old value. The
                        // "home" broadcast then goes out only if home addresses existed before, so
                        // a home that was already empty causes no broadcast.
                        notify = (AppState.getHomeAddresses() != null);
                        AppState.setHome(null, null);
                    }

                    if (notify) {
                        Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "home");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);
                    }

                } catch (Exception e) {

                }
            }
        }

        if (FETCH_ADDRESSES) {

            String resUrl = "address/list/" + KangoUtils.getUserId();
            ApiResponse obj = KangoUtils.postJsonObject(null, resUrl, null);

            if (obj.code == 0) {

                try {
                    JSONArray collection;
                    List<AddressEntry> colRes = null;
                    if (obj.data.has("collection1")) {
                        collection = obj.data.getJSONArray("collection1");
                        if (collection != null) {
                            colRes = new ArrayList<>();
                            for (int i = 0; i < collection.length(); i++) {
                                JSONObject data = (JSONObject) collection.get(i);
                                if (data == null) continue;
                                // An address needs listCode and listDesc plus at least one of
                                // listValue and listValue2. Otherwise it is skipped.
                                if (!data.has("listCode") || !data.has("listDesc")) continue;
                                if (!data.has("listValue") && !data.has("listValue2")) continue;

                                AddressEntry addrItem = new AddressEntry();
                                addrItem.code = data.getString("listCode");
                                addrItem.description = data.getString("listDesc");
                                if (data.has("listValue")) {
                                    addrItem.value = data.getString("listValue");
                                }
                                if (data.has("listValue2")) {
                                    addrItem.value2 = data.getString("listValue2");
                                }
                                if (data.has("listValue3")) {
                                    addrItem.value3 = data.getString("listValue3");
                                }
                                if (data.has("listValue4")) {
                                    addrItem.value4 = data.getString("listValue4");
                                }
                                colRes.add(addrItem);
                            }
                        }
                    }
                    // Addresses are stored and broadcast even when collection1 is missing, in
                    // which case a null list replaces the old one.
                    AppState.setAddresses(colRes);

                    Intent laIntent = new Intent(BROADCAST_INTENT).putExtra(STATUS, "addresses");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(laIntent);

                } catch (Exception e) {

                }
            }
        }

        if (FETCH_TRACK) {
            // The queued track data is posted as a plain string. This section has no try block of
            // its own.
            String dta = AppState.getTrackData();
            if (dta != null) {

                String apiUrl = "track/" + KangoUtils.getUserId();
                ApiResponse obj = KangoUtils.postStringObject(null, apiUrl, dta);
                // The data is cleared only on success, so after a failure the same string is
                // posted again by the next "track" request.
                if (obj.code == 0) {
                    AppState.clearTrackData();
                }
            }
        }
    }


    /**
     * Filled by both the children and the home sections. status defaults to 'X' and selected
     * starts false.
     */
    public static class PersonEntry {
        public long id;
        public String name;
        public String detail;
        public char status;
        public boolean selected;
        public String type;
    }

    /**
     * Filled by the pending-request and group sections. As a non-static inner class, each instance
     * is tied to a service instance, so it can only be created from instance code such as
     * onHandleIntent.
     */
    public class ListItem {
        public long id;
        public String name;
        public String description;
        public char type;
    }

    /**
     * The home section fills only type and value, while the address list fills code, description
     * and value through value4.
     */
    public static class AddressEntry {
        public String code;
        public String type;
        public String description;
        public String value;
        public String value2;
        public String value3;
        public String value4;
        public String value5;
        public String value6;
        public String value7;
        public String value8;
        public String value9;
    }

}
