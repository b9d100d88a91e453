package com.jalnedex.kangado.a.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnedex.kangado.a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AppState {

    private static String deviceId;
    private static List friends;
    private static List chatList;
    private static List addresses;

    private static List children;
    private static HashMap nameMap, avatarUrlMap;
    private static List groups;
    private static List pendingRequests;
    private static List scheduleTasks;
    private static int scheduleTaskPosition;
    private static long scheduleId, chatListId;

    private static long badgeCount;
    private static boolean isSharingEnabled;

    private static boolean popupSet;
    private static String popupType, popupMessage, popupKey;

    private static String trackData, homeLinks;
    private static Drawable defaultAvatar, placeholderAvatar, groupIcon, kangoIcon, defaultIcon;

    private static HashMap homeAddresses;
    private static List homePeople;

    private static HashMap sessionCache;

    public static void loadDrawables(Context context) {
        if (defaultAvatar == null) {
            defaultAvatar = ContextCompat.getDrawable(context, R.drawable.default_pp);
        }
        if (placeholderAvatar == null) {
            placeholderAvatar = ContextCompat.getDrawable(context, R.drawable.default_avatar);
        }
        if (groupIcon == null) {
            groupIcon = ContextCompat.getDrawable(context, R.drawable.svg_big_icon_group);
        }
        if (kangoIcon == null) {
            kangoIcon = ContextCompat.getDrawable(context, R.drawable.default_pf);
        }
        if (defaultIcon == null) {
            defaultIcon = ContextCompat.getDrawable(context, R.drawable.svg_default_icon_kango);
        }
        chatListId = scheduleId = 0;
    }

    public static String getTrackData() {
        return trackData;
    }

    public static HashMap getHomeAddresses() {
        return homeAddresses;
    }

    public static List getHomePeople() {
        return homePeople;
    }

    public static void doNothing(){

    }

    public static void setAddresses(List list) {
        addresses = list;
    }

    public static void setSharingEnabled(boolean enabled) {
        isSharingEnabled = enabled;
    }

    public static void setChatList(List list, long listId) {
        chatList = list;
        chatListId = listId;
    }

    public static void setChildren(List list) {
        if (children != null && children.size() > 0 && list != null && list.size() > 0) {
            // carry the selection over to new entries with the same id
            for (DonevilleDataFetch.PersonEntry personEntry : (List<DonevilleDataFetch.PersonEntry>) children) {
                if (!personEntry.selected) continue;
                for (DonevilleDataFetch.PersonEntry newEntry : (List<DonevilleDataFetch.PersonEntry>) list) {
                    if (personEntry.id != newEntry.id) continue;
                    newEntry.selected = true;
                }
            }
        }
        children = list;
    }

    public static void setFriendData(List friendsList, HashMap nameList, HashMap urls) {
        friends = friendsList;
        nameMap = nameList;
        avatarUrlMap = urls;
    }

    public static void clearDeviceId() {
        deviceId = null;
    }

    public static void setDeviceId(Context context, String id) {
        deviceId = id;
        if (KangoUtils.isLoggedIn()) {
            Intent intent = new Intent(context, DonevilleDataFetch.class);
            intent.setData(Uri.parse("deviceId"));
            context.startService(intent);
        }
    }

    public static void setHomeLinks(String links) {
        if (links != null && homeLinks == null || links == null && homeLinks != null) {
            homeLinks = links;
        } else if (links != null && links.charAt(0) != homeLinks.charAt(0)) {
            homeLinks = links;
        }
    }

    public static void setBadgeCount(long count) {
        badgeCount = count;
    }

    public static void setGroups(List list) {
        groups = list;
    }

    public static void setPopup(String type, String message, String key) {
        popupSet = true;
        popupType = type;
        popupMessage = message;
        popupKey = key;
    }

    public static void clearPopup() {
        popupSet = false;
    }

    public static void setSchedule(int taskPosition, List list, long id) {
        scheduleTasks = list;
        scheduleTaskPosition = taskPosition;
        scheduleId = id;
    }

    public static void setPendingRequests(List list) {
        pendingRequests = list;
    }

    public static void setTrackData(String data) {
        trackData = data;
    }

    public static void setHome(HashMap addressMap, List people) {
        homeAddresses = addressMap;
        homePeople = people;
    }

    public static boolean addChild(long id, String name, String desc, char status,
                                            boolean selected) {
        if (children == null) children = new ArrayList();
        boolean found = false;
        for (int i = 0; i < children.size(); ++i) {
            if (((DonevilleDataFetch.PersonEntry) children.get(i)).id != id) continue;
            found = true;
            break;
        }
        if (!found) {
            DonevilleDataFetch.PersonEntry personEntry = new DonevilleDataFetch.PersonEntry();
            personEntry.id = id;
            personEntry.name = name;
            personEntry.detail = desc;
            personEntry.status = status;
            personEntry.selected = selected;
            children.add(personEntry);
        }
        return found;
    }

    public static void clearAll() {
        friends = null;
        nameMap = null;
        avatarUrlMap = null;
        groups = null;
        pendingRequests = null;
        chatList = null;
        children = null;
        scheduleTasks = null;
        popupSet = false;
        popupType = popupMessage = popupKey = null;
        scheduleTaskPosition = -1;
        scheduleId = chatListId = 0;
        sessionCache = null;
        homeAddresses = null;
        homePeople = null;
        addresses = null;
    }

    public static void sendBadgeCountBroadcast(Context context) {
        Intent intent = new Intent("com.jalnedex.kangado.a.BROADCAST")
                .putExtra("com.jalnedex.kangado.a.STATUS", "badgeCount");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void clearTrackData() {
        trackData = null;
    }

    public static List getAddresses() {
        return addresses;
    }

    public static List getChatList() {
        return chatList;
    }

    public static long getChatListId() {
        return chatListId;
    }

    public static List getChildren() {
        return children;
    }

    public static Drawable getDefaultIcon() {
        return defaultIcon;
    }

    public static String getAvatarUrl(long id) {
        if (id == KangoUtils.getUserId()) {
            return KangoUtils.getProfileImage();
        }
        if (id == 1) {
            return "http://images.example/p/default-40.png";
        }
        if (avatarUrlMap != null) {
            return (String) avatarUrlMap.get(id);
        }
        return null;

    }

    public static String getNameById(long id) {
        if (id == KangoUtils.getUserId()) {
            return KangoUtils.getFullName();
        }
        if (id == 1) {
            return "Kango";
        }
        if (nameMap != null) {
            return (String) nameMap.get(id);
        }
        return null;
    }

    public static int getFriendCount() {
        if (friends == null) {
            return 0;
        }
        return friends.size();
    }

    public static List getFriends() {
        return friends;
    }

    public static Drawable getKangoIcon() {
        return kangoIcon;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getHomeLinks() {
        return homeLinks;
    }

    public static char getHomeState() {
        if (homeLinks == null) {
            return '\u0000';
        }
        return homeLinks.charAt(0);
    }

    public static long getBadgeCount() {
        return badgeCount;
    }

    public static Drawable getGroupIcon() {
        return groupIcon;
    }

    public static Drawable getPlaceholderAvatar() {
        return placeholderAvatar;
    }

    public static Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    public static List getGroups() {
        return groups;
    }

    public static String[] getPopup() {
        if (!popupSet) {
            return null;
        }
        String[] strings = new String[3];
        strings[0] = popupType;
        strings[1] = popupMessage;
        strings[2] = popupKey;
        return strings;
    }

    public static List getScheduleTasks() {
        return scheduleTasks;
    }

    public static long getScheduleId() {
        return scheduleId;
    }

    public static int getScheduleTaskPosition() {
        return scheduleTaskPosition;
    }
}
