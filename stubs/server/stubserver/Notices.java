/*
 * The stand-in server's notifications, app config popups, compliance notices, settings and profiles.
 * Other areas (and tests) post notifications with notify(...) and app config popups with popup(...);
 * compliance notices are defined with addCompliance(...).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

/**
 * Keeps notifications, consent forms and queued popups in memory alongside each user's settings.
 * notify drops a notification whose type's first letter is silenced by a switch the recipient set
 * to a nonzero value, and also drops one for a user id not in the store. Each appconfig call
 * removes and shows at most one queued popup. A setting with no saved value reads as the default
 * in its table, or 0 for a code in neither table. Answering a consent form marks as viewed every
 * one of the caller's notifications whose formUrl equals the form's key.
 */
public class Notices {

    /** One row of a user's notifications tab. fromId 0 means Kango itself (the app shows its icon). */
    public static class Notification {
        public long id;
        public long userId;
        public String type;
        public String message;
        public long targetId;
        public long fromId;
        public String formUrl;
        public long created = System.currentTimeMillis();
        public boolean viewed;
    }

    /** A consent form (ComplianceActivity), with the answers each user gave. */
    public static class Compliance {
        public long id;
        public String key;
        public String title;
        public String text;
        public String footer;
        public String button = "Submit";
        /** Each question: code, text, and "C" (required) or "O" (optional). */
        public final List<String[]> questions = new ArrayList<>();
        public final Map<Long, Map<String, Boolean>> answers = new HashMap<>();

        public Compliance ask(String code, String question, boolean required) {
            questions.add(new String[] {code, question, required ? "C" : "O"});
            return this;
        }
    }

    /** The settings a user can switch: code, label, default (0 = on for switches, minutes for RIT). */
    private static final String[][] NOTIFICATION_SETTINGS = {
        {"NRQ", "Requests: new, accepted and changed", "0"},
        {"NCH", "Chat messages", "0"},
        {"NFR", "Friends and invitations", "0"},
        {"NGR", "Group activity", "0"},
        {"RIT", "Reminder before a request starts", "30"},
    };
    private static final String[][] OTHER_SETTINGS = {
        {"CAL", "Sync to calendar", "1"},
        {"SPS", "Show profile in search", "0"},
        {"SPG", "Show profile in nearby groups", "0"},
    };
    /** Which switch silences a notification type (its first letter); other types always arrive. */
    private static final String[][] SILENCED_BY = {
        {"CADOTULBEVWKY", "NRQ"}, {"ZN", "NCH"}, {"IJ", "NFR"}, {"G", "NGR"},
    };

    private final KangoServer server;
    private final Store store;
    public final Map<Long, Notification> notifications = new LinkedHashMap<>();
    public final Map<String, Compliance> compliances = new LinkedHashMap<>();
    private final Map<Long, Deque<String[]>> popups = new HashMap<>();
    private long nextNotificationId = 7001;
    private long nextComplianceId = 801;

    Notices(KangoServer server) {
        this.server = server;
        this.store = server.store;
        server.signedIn("notifications/list", this::list);
        server.signedIn("notifications/viewed", this::viewed);
        // Before "appconfig", which would take these paths too.
        server.signedIn("appconfig/compliance/get", this::complianceForm);
        server.signedIn("appconfig/compliance/set", this::complianceAnswer);
        server.signedIn("appconfig", this::appConfig);
        server.signedIn("preferences/notification/list", (call, reply) -> settings(call, reply, NOTIFICATION_SETTINGS));
        server.signedIn("preferences/other/list", (call, reply) -> settings(call, reply, OTHER_SETTINGS));
        server.signedIn("preferences/set", this::setSetting);
        server.signedIn("UserProfileData/setAccount3", this::changePassword);
        server.signedIn("UserProfileData/deleteAccount", this::deleteAccount);
        server.signedIn("UserProfileData/get", this::profile);
        server.signedIn("home/learnmore", this::learnMore);
    }

    // ---- what other areas and tests call ----

    /** Posts a notification, unless the user switched that kind off; returns it, or null. */
    public Notification notify(long toId, String type, String message, long targetId, long fromId, String formUrl) {
        synchronized (store) {
            Store.User to = store.users.get(toId);
            for (String[] silenced : SILENCED_BY) {
                if (to == null || silenced[0].indexOf(type.charAt(0)) >= 0 && setting(to, silenced[1]) != 0) {
                    return null;
                }
            }
            Notification notification = new Notification();
            notification.id = nextNotificationId++;
            notification.userId = toId;
            notification.type = type;
            notification.message = message;
            notification.targetId = targetId;
            notification.fromId = fromId;
            notification.formUrl = formUrl;
            notifications.put(notification.id, notification);
            return notification;
        }
    }

    /** Queues a popup (type INV, GEN, PCC, PR0 or GDL) that the user's next app config shows. */
    public void popup(long userId, String type, String message, String key) {
        synchronized (store) {
            popups.computeIfAbsent(userId, id -> new ArrayDeque<>()).add(new String[] {type, message, key});
        }
    }

    /** Defines a consent form that a notification of type "1" with formUrl = key opens. */
    public Compliance addCompliance(String key, String title, String text) {
        synchronized (store) {
            Compliance compliance = new Compliance();
            compliance.id = nextComplianceId++;
            compliance.key = key;
            compliance.title = title;
            compliance.text = text;
            compliances.put(key, compliance);
            return compliance;
        }
    }

    /** A user's value of a setting: the one saved, else the default. */
    public int setting(Store.User user, String code) {
        Integer saved = user.settings.get(code);
        if (saved != null) {
            return saved;
        }
        for (String[][] table : new String[][][] {NOTIFICATION_SETTINGS, OTHER_SETTINGS}) {
            for (String[] row : table) {
                if (row[0].equals(code)) {
                    return Integer.parseInt(row[2]);
                }
            }
        }
        return 0;
    }

    // ---- notifications ----

    /** notifications/list/{uid}: the caller's notifications, newest first. */
    private void list(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        JsonArray rows = new JsonArray();
        List<Notification> mine = new ArrayList<>();
        for (Notification notification : notifications.values()) {
            if (notification.userId == call.user.id) {
                mine.add(0, notification);
            }
        }
        for (Notification notification : mine) {
            Store.User from = store.users.get(notification.fromId);
            JsonObject row = new JsonObject();
            row.addProperty("listCode", notification.id);
            row.addProperty("listType", notification.type);
            row.addProperty("listDesc", notification.message);
            row.addProperty("listValue", notification.targetId);
            row.addProperty("listValue2", notification.viewed ? 1 : 0);
            row.addProperty("listValue3", String.valueOf((System.currentTimeMillis() - notification.created) / 60000.0));
            row.addProperty("listValue4", from == null ? -1 : from.id);
            if (from != null && !from.imageUrl.isEmpty()) {
                row.addProperty("listValue5", from.imageUrl);
            }
            if (notification.formUrl != null) {
                row.addProperty("listValue6", notification.formUrl);
            }
            rows.add(row);
        }
        reply.add("collection1", rows);
        reply.addProperty("type", "/notifications/list");
    }

    /** notifications/viewed/{uid}/{notificationKey} */
    private void viewed(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Notification notification = call.parts.length == 2 && call.parts[1].matches("[0-9]+")
                ? notifications.get(call.pathId(1)) : null;
        if (notification == null || notification.userId != call.user.id) {
            throw new Refusal(60, "This notification is no longer available.");
        }
        notification.viewed = true;
        reply.addProperty("type", "/notifications/viewed");
    }

    /** appconfig/{uid}: the next queued popup, the unread count (badge) and the calendar sharing flag. */
    private void appConfig(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Deque<String[]> queue = popups.get(call.user.id);
        String[] popup = queue == null ? null : queue.poll();
        if (popup != null) {
            reply.addProperty("param2", popup[0]);
            reply.addProperty("param3", popup[1]);
            reply.addProperty("param4", popup[2]);
        }
        int unread = 0;
        for (Notification notification : notifications.values()) {
            if (notification.userId == call.user.id && !notification.viewed) {
                unread++;
            }
        }
        reply.addProperty("param5", String.valueOf(unread));
        reply.addProperty("param6", setting(call.user, "CAL") == 0 ? "YES" : "NO");
        reply.addProperty("type", "appconfig");
    }

    // ---- compliance ----

    /** appconfig/compliance/get/{key}: the form, with the caller's earlier answers. */
    private void complianceForm(Call call, JsonObject reply) throws Refusal {
        Compliance compliance = call.parts.length == 1 ? compliances.get(call.parts[0]) : null;
        if (compliance == null) {
            throw new Refusal(61, "This notice is no longer available.");
        }
        Map<String, Boolean> given = compliance.answers.getOrDefault(call.user.id, Map.of());
        reply.addProperty("param1", String.valueOf(compliance.id));
        reply.addProperty("param2", compliance.text);
        reply.addProperty("param6", compliance.title);
        if (compliance.footer != null) {
            reply.addProperty("param7", compliance.footer);
        }
        reply.addProperty("param10", compliance.button);
        JsonArray questions = new JsonArray();
        for (String[] question : compliance.questions) {
            JsonObject item = new JsonObject();
            item.addProperty("listCode", question[0]);
            item.addProperty("listDesc", question[1]);
            item.addProperty("listType", question[2]);
            if (given.containsKey(question[0])) {
                item.addProperty("listValue", given.get(question[0]) ? "Yes" : "No");
            }
            questions.add(item);
        }
        reply.add("collection1", questions);
        reply.addProperty("type", "appconfig/compliance/get");
    }

    /** appconfig/compliance/set/{id}, body param1 "code:Yes;  code:No;  ". */
    private void complianceAnswer(Call call, JsonObject reply) throws Refusal {
        Compliance compliance = null;
        for (Compliance known : compliances.values()) {
            if (call.parts.length == 1 && call.parts[0].equals(String.valueOf(known.id))) {
                compliance = known;
            }
        }
        if (compliance == null) {
            throw new Refusal(61, "This notice is no longer available.");
        }
        Map<String, Boolean> said = new HashMap<>();
        for (String answer : call.text("param1").split(";")) {
            String[] pair = answer.trim().split(":");
            if (pair.length == 2) {
                said.put(pair[0], pair[1].equals("Yes"));
            }
        }
        Map<String, Boolean> answers = new LinkedHashMap<>();
        for (String[] question : compliance.questions) {
            boolean yes = said.getOrDefault(question[0], false);
            if (question[2].equals("C") && !yes) {
                throw new Refusal(62, "Please select, " + question[1] + "?");
            }
            answers.put(question[0], yes);
        }
        compliance.answers.put(call.user.id, answers);
        for (Notification notification : notifications.values()) {
            if (notification.userId == call.user.id && compliance.key.equals(notification.formUrl)) {
                notification.viewed = true;
            }
        }
        reply.addProperty("type", "appconfig/compliance/set");
    }

    // ---- settings ----

    /** preferences/notification/list/{uid} and preferences/other/list/{uid}. */
    private void settings(Call call, JsonObject reply, String[][] table) throws Refusal {
        KangoServer.ownId(call, 0);
        JsonArray rows = new JsonArray();
        for (String[] row : table) {
            JsonObject item = new JsonObject();
            item.addProperty("listCode", row[0]);
            item.addProperty("listDesc", row[1]);
            item.addProperty("listValue", String.valueOf(setting(call.user, row[0])));
            rows.add(item);
        }
        reply.add("collection1", rows);
        if (table == OTHER_SETTINGS) {
            reply.addProperty("param2", "Delete my account");
            reply.addProperty("param3", "Deleting your account removes your profile, your children and your requests.");
            reply.addProperty("param4", "Do you really want to delete your Kango account? This cannot be undone.");
            reply.addProperty("param5", "Yes, delete it");
            reply.addProperty("param6", "No, keep it");
        }
        reply.addProperty("type", table == OTHER_SETTINGS ? "/preferences/other/list" : "/preferences/notification/list");
    }

    /** preferences/set/{uid}/{code}/{value}: 0 or 1 for a switch, 5 to 60 minutes for RIT. */
    private void setSetting(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        String code = call.parts.length == 3 ? call.parts[1] : "";
        boolean known = false;
        for (String[][] table : new String[][][] {NOTIFICATION_SETTINGS, OTHER_SETTINGS}) {
            for (String[] row : table) {
                known |= row[0].equals(code);
            }
        }
        int value = known && call.parts[2].matches("[0-9]+") ? Integer.parseInt(call.parts[2]) : -1;
        if (code.equals("RIT") ? value < 5 || value > 60 || value % 5 != 0 : value != 0 && value != 1) {
            throw new Refusal(63, "This setting can't be changed to that.");
        }
        call.user.settings.put(code, value);
        reply.addProperty("type", "preferences/set");
    }

    // ---- account ----

    /** UserProfileData/setAccount3/{uid}, body param1 current password, param2 new password. */
    private void changePassword(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        if (!call.user.password.equals(call.text("param1"))) {
            throw new Refusal(64, "The current password is incorrect.");
        }
        if (call.text("param2").length() < 4) {
            throw new Refusal(65, "The new password must have at least 4 characters.");
        }
        call.user.password = call.text("param2");
        reply.addProperty("type", "UserProfileData/setAccount3");
    }

    /** UserProfileData/deleteAccount/{uid}: removes the account; the app shows the desc of code 100. */
    private void deleteAccount(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        store.users.remove(call.user.id);
        server.social.forget(call.user.id);
        call.user.sessionId = null;
        reply.addProperty("code", 100);
        reply.addProperty("desc", "Your Kango account has been deleted.");
        reply.addProperty("type", "UserProfileData/deleteAccount");
    }

    /**
     * UserProfileData/get/{uid}/{userId}: the profile of a user. Children are shown to the user and to
     * friends; a provider (role above 0) is marked "P" and lists none.
     */
    private void profile(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Store.User user = call.parts.length == 2 && call.parts[1].matches("[0-9]+") ? store.users.get(call.pathId(1)) : null;
        if (user == null) {
            throw new Refusal(66, "This user is no longer on Kango.");
        }
        boolean own = user == call.user;
        reply.addProperty("param1", user.fullName);
        if (!user.imageUrl.isEmpty()) {
            reply.addProperty("param2", user.imageUrl);
        }
        if (user.role > 0) {
            reply.addProperty("param3", "P");
        }
        Family.Account account = server.family.account(user.id);
        if (!account.city.isEmpty()) {
            reply.addProperty("param4", account.city);
        }
        if (!account.state.isEmpty()) {
            reply.addProperty("param5", account.state);
        }
        if (user.role <= 0 && (own || server.social.areFriends(user.id, call.user.id))) {
            JsonArray children = new JsonArray();
            for (Family.Child child : server.family.children(user.id)) {
                JsonObject item = new JsonObject();
                item.addProperty("listCode", child.id);
                item.addProperty("listDesc", child.name());
                if (!child.photo.isEmpty()) {
                    item.addProperty("listValue4", child.photo);
                }
                children.add(item);
            }
            reply.add("collection2", children);
        }
        String friends = String.valueOf(server.social.friendsOf(user.id).size());
        reply.addProperty("param7", friends);
        reply.addProperty("param9", friends);
        int groups = 0;
        for (Social.Group group : server.social.groups.values()) {
            groups += group.members.contains(user.id) ? 1 : 0;
        }
        reply.addProperty("param8", String.valueOf(groups));
        if (own) {
            reply.addProperty("param13", "Y");
        }
        reply.addProperty("type", "UserProfileData/get");
    }

    /** home/learnmore/{uid}: how Kango works, for a family or for a provider (role above 0). */
    private void learnMore(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        boolean provider = call.user.role > 0;
        reply.addProperty("param1", "Hi " + call.user.firstName() + ", "
                + (provider ? "Kango brings you ride and care requests from families nearby."
                        : "Kango helps families share rides and childcare with friends and trusted sitters."));
        reply.addProperty("param3", "Chat with us");
        reply.addProperty("param4", "Chat");
        String[][] sections = provider ? new String[][] {
            {"Requests", "Families nearby post rides and care. Accept the ones that suit you."},
            {"Payment", "Families pay through the app once a request is done."},
        } : new String[][] {
            {"Ask friends", "Post a ride or a playdate and your Kango friends see it at once."},
            {"Paid drivers and sitters", "When friends can't help, book a checked driver or sitter."},
            {"Groups", "Join the groups of your school or neighborhood to meet other families."},
        };
        JsonArray list = new JsonArray();
        for (String[] section : sections) {
            JsonObject item = new JsonObject();
            item.addProperty("listType", section[0]);
            item.addProperty("listValue", section[1]);
            list.add(item);
        }
        reply.add("collection1", list);
        reply.addProperty("type", "home/learnmore");
    }
}
