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

    private static String accountId;
    private static List friends;
    private static List chatList;
    private static List addresses;

    private static List children;
    private static HashMap nameMap, avatarUrlMap;
    private static List groups;
    private static List pendingRequests;
    private static List friendSuggestions;
    private static int suggestionType;
    private static long suggestionTime, chatListId;

    private static long lastSyncTime;
    private static boolean isSharingEnabled;

    private static boolean credentialsSet;
    private static String credentialKey, credentialSecret, credentialToken;

    private static String userName, initials;
    private static Drawable defaultAvatar, placeholderAvatar, groupIcon, kangoIcon, defaultIcon;

    private static HashMap friendStatusMap;
    private static List friendStatusList;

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
        chatListId = suggestionTime = 0;
    }

    public static String getUserName() {
        return userName;
    }

    public static HashMap getFriendStatusMap() {
        return friendStatusMap;
    }

    public static List getFriendStatusList() {
        return friendStatusList;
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

    public static void clearAccountId() {
        accountId = null;
    }

    public static void setAccountId(Context context, String id) {
        accountId = id;
        if (KangoUtils.isLoggedIn()) {
            Intent intent = new Intent(context, DonevilleDataFetch.class);
            intent.setData(Uri.parse("deviceId"));
            context.startService(intent);
        }
    }

    public static void setInitials(String string) {
        if (string != null && initials == null || string == null && initials != null) {
            initials = string;
        } else if (string != null && string.charAt(0) != initials.charAt(0)) {
            initials = string;
        }
    }

    public static void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public static void setGroups(List list) {
        groups = list;
    }

    public static void setCredentials(String key, String secret, String token) {
        credentialsSet = true;
        credentialKey = key;
        credentialSecret = secret;
        credentialToken = token;
    }

    public static void resetCredentials() {
        credentialsSet = false;
    }

    public static void setSuggestionData(int type, List list, long timestamp) {
        friendSuggestions = list;
        suggestionType = type;
        suggestionTime = timestamp;
    }

    public static void setPendingRequests(List list) {
        pendingRequests = list;
    }

    public static void setUserName(String username) {
        userName = username;
    }

    public static void setFriendStatus(HashMap statusMap, List statusList) {
        friendStatusMap = statusMap;
        friendStatusList = statusList;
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
        friendSuggestions = null;
        credentialsSet = false;
        credentialKey = credentialSecret = credentialToken = null;
        suggestionType = -1;
        suggestionTime = chatListId = 0;
        sessionCache = null;
        friendStatusMap = null;
        friendStatusList = null;
        addresses = null;
    }

    public static void sendBadgeCountBroadcast(Context context) {
        Intent intent = new Intent("com.jalnedex.kangado.a.BROADCAST")
                .putExtra("com.jalnedex.kangado.a.STATUS", "badgeCount");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void clearUserName() {
        userName = null;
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

    public static String getAccountId() {
        return accountId;
    }

    public static String getInitials() {
        return initials;
    }

    public static char getInitial() {
        if (initials == null) {
            return '\u0000';
        }
        return initials.charAt(0);
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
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

    public static String[] getCredentials() {
        if (!credentialsSet) {
            return null;
        }
        String[] strings = new String[3];
        strings[0] = credentialKey;
        strings[1] = credentialSecret;
        strings[2] = credentialToken;
        return strings;
    }

    public static List getFriendSuggestions() {
        return friendSuggestions;
    }

    public static long getSuggestionTime() {
        return suggestionTime;
    }

    public static int getSuggestionType() {
        return suggestionType;
    }
}
