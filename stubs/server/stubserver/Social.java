/*
 * The stand-in server's friends, groups, invites, suggestions and sharing.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

public class Social {

    /** An invitation to connect (groupId 0) or to join a group, to a user or to an address. */
    public static class Invite {
        public long id;
        public long fromId;
        public long toId;
        public String email = "";
        public String phone = "";
        public long groupId;
        public char state = 'P';
    }

    public static class Group {
        public long id;
        public String name;
        public String kind;
        public String cuisine;
        public String address;
        public String city;
        public String state;
        public String zip;
        public String country;
        public String latLon;
        public boolean nearOwner;
        public long ownerId;
        public final Set<Long> members = new LinkedHashSet<>();

        /** The letters the group screen tells apart: S sitters, M sitters and drivers, N neighborhood; G any other group. */
        public char typeCode() {
            String type = kind.toLowerCase();
            return type.contains("driver") ? 'M' : type.contains("sitter") ? 'S' : type.startsWith("neighbo") ? 'N' : 'G';
        }

        public String description() {
            return kind + ", " + cuisine;
        }

        public String location() {
            return city + ", " + state;
        }
    }

    /** Whom a ride or care request is shared with. */
    public static class Share {
        public long ownerId;
        public final Set<Long> users = new LinkedHashSet<>();
        public final Set<Long> groups = new LinkedHashSet<>();
        public String text = "";
    }

    private final KangoServer server;
    private final Store store;
    private final Map<Long, Set<Long>> friends = new LinkedHashMap<>();
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    public final List<Invite> invites = new ArrayList<>();
    public final Map<Long, Share> shares = new LinkedHashMap<>();
    private long nextGroupId = 301;
    private long nextInviteId = 501;

    Social(KangoServer server) {
        this.server = server;
        store = server.store;
        server.signedIn("friend/list", this::friendList);
        server.signedIn("invite", this::invite);
        server.signedIn("user/query", this::query);
        server.signedIn("getSuggestedConnections", this::suggestions);
        server.signedIn("groups/users", this::groupUsers);
        server.signedIn("groups", this::groups);
    }

    // ---- what other areas read, and what tests set up ----

    public List<Long> friendsOf(long userId) {
        return new ArrayList<>(friends.getOrDefault(userId, Set.of()));
    }

    public boolean areFriends(long a, long b) {
        return friends.getOrDefault(a, Set.of()).contains(b);
    }

    public void befriend(long a, long b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    /** Makes a group owned by ownerId with the given members, as NewGroupActivity's request does. */
    public long addGroup(String name, long ownerId, long... members) {
        Group group = new Group();
        group.id = nextGroupId++;
        group.name = name;
        group.kind = "Neighborhood";
        group.cuisine = "Any";
        group.address = "1 Main Street";
        group.city = "Springfield";
        group.state = "IL";
        group.zip = "62701";
        group.country = "US";
        group.latLon = "0.0,0.0";
        group.ownerId = ownerId;
        group.members.add(ownerId);
        for (long member : members) {
            group.members.add(member);
        }
        groups.put(group.id, group);
        return group.id;
    }

    /** Drops a removed account from friends, groups and invitations. */
    public void forget(long userId) {
        for (long friend : friendsOf(userId)) {
            friends.get(friend).remove(userId);
        }
        friends.remove(userId);
        for (Group group : groups.values()) {
            group.members.remove(userId);
        }
        invites.removeIf(invite -> invite.fromId == userId || invite.toId == userId);
    }

    /** Holds an open invitation from one user to another, to connect (groupId 0) or to join a group. */
    public Invite invite(long fromId, long toId, long groupId) {
        Invite invite = new Invite();
        invite.id = nextInviteId++;
        invite.fromId = fromId;
        invite.toId = toId;
        invite.groupId = groupId;
        invites.add(invite);
        return invite;
    }

    public String groupName(long groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : group.name;
    }

    public boolean isGroupMember(long groupId, long userId) {
        Group group = groups.get(groupId);
        return group != null && group.members.contains(userId);
    }

    public boolean isGroupOwner(long groupId, long userId) {
        Group group = groups.get(groupId);
        return group != null && group.ownerId == userId;
    }

    public List<Long> membersOf(long groupId) {
        Group group = groups.get(groupId);
        return group == null ? List.of() : new ArrayList<>(group.members);
    }

    /** Records that the owner shares the request with these users, as SharePickerActivity's Done does. */
    public Share share(long taskId, long ownerId, long... userIds) {
        Share share = shares.computeIfAbsent(taskId, k -> new Share());
        share.ownerId = ownerId;
        for (long userId : userIds) {
            share.users.add(userId);
        }
        return share;
    }

    /** The users a request is shared with: the friends picked and the members of the group picked. */
    public Set<Long> sharedWith(long taskId) {
        Set<Long> users = new LinkedHashSet<>();
        Share share = shares.get(taskId);
        if (share != null) {
            users.addAll(share.users);
            for (long groupId : share.groups) {
                users.addAll(membersOf(groupId));
            }
            users.remove(share.ownerId);
        }
        return users;
    }

    /** The open invitations to a user, also those sent to the user's email address or phone. */
    public List<Invite> invitesTo(Store.User user) {
        List<Invite> open = new ArrayList<>();
        for (Invite invite : invites) {
            if (invite.state == 'P' && (invite.toId == user.id || invite.toId == 0
                    && (invite.email.equalsIgnoreCase(user.email) || samePhone(invite.phone, user.phone)))) {
                open.add(invite);
            }
        }
        return open;
    }

    // ---- friends ----

    /** friend/list/{uid}/2levels (DonevilleDataFetch) and friend/list/{userId} (FriendsDialog). */
    private void friendList(Call call, JsonObject reply) throws Refusal {
        JsonArray list = new JsonArray();
        if (call.parts.length == 2 && call.parts[1].equals("2levels")) {
            KangoServer.ownId(call, 0);
            Set<Long> direct = friends.getOrDefault(call.user.id, Set.of());
            Set<Long> second = new LinkedHashSet<>();
            for (long friend : direct) {
                list.add(friend(friend, 0));
                second.addAll(friends.getOrDefault(friend, Set.of()));
            }
            second.removeAll(direct);
            second.remove(call.user.id);
            for (long other : second) {
                list.add(friend(other, 1));
            }
            JsonArray pending = new JsonArray();
            for (Invite invite : invites) {
                boolean received = invitesTo(call.user).contains(invite);
                if (invite.state == 'P' && (received || invite.fromId == call.user.id && invite.toId != 0)) {
                    JsonObject item = new JsonObject();
                    long other = received ? invite.fromId : invite.toId;
                    item.addProperty("listCode", String.valueOf(other));
                    item.addProperty("listValue", received ? "R" : "S");
                    item.addProperty("listValue2", user(other).fullName);
                    pending.add(item);
                }
            }
            reply.add("collection2", pending);
        } else {
            Store.User user = user(call.pathId(0));
            for (long friend : friends.getOrDefault(user.id, Set.of())) {
                list.add(friend(friend, 0));
            }
            reply.addProperty("type", "/friend/list");
        }
        reply.add("friends", list);
    }

    private JsonObject friend(long id, int level) {
        Store.User user = store.users.get(id);
        JsonObject item = new JsonObject();
        item.addProperty("friendId", id);
        item.addProperty("friendName", user.fullName);
        if (!user.imageUrl.isEmpty()) {
            item.addProperty("friendImageUrl", user.imageUrl);
        }
        item.addProperty("friendLevel", level);
        return item;
    }

    private Store.User user(long id) throws Refusal {
        Store.User user = store.users.get(id);
        if (user == null) {
            throw new Refusal(40, "This user no longer uses Kango.");
        }
        return user;
    }

    // ---- invites ----

    /** invite/send, invite/list, invite/accept, invite/accept2 and invite/decline. */
    private void invite(Call call, JsonObject reply) throws Refusal {
        String action = call.parts.length > 0 ? call.parts[0] : "";
        KangoServer.ownId(call, 1);
        if (action.equals("send")) {
            long groupId = call.parts.length == 4 && call.parts[2].equals("v2") ? call.pathId(3) : 0;
            send(call, groupId);
            reply.addProperty("type", call.parts.length == 4 ? "/invite/send2" : "/invite/send");
        } else if (action.equals("list") && call.parts.length == 3 && call.parts[2].equals("received")) {
            JsonArray users = new JsonArray();
            Set<Long> listed = new LinkedHashSet<>();
            for (Invite invite : invitesTo(call.user)) {
                if (listed.add(invite.fromId)) {
                    Store.User from = user(invite.fromId);
                    JsonObject item = new JsonObject();
                    item.addProperty("userId", from.id);
                    item.addProperty("displayName", from.fullName);
                    if (!from.imageUrl.isEmpty()) {
                        item.addProperty("imageUrl", from.imageUrl);
                    }
                    users.add(item);
                }
            }
            reply.add("users", users);
        } else if (action.matches("accept2?|decline") && call.parts.length == 3) {
            long key = call.pathId(2);
            List<Invite> answered = new ArrayList<>();
            for (Invite invite : invitesTo(call.user)) {
                if (invite.fromId == key) {
                    answered.add(invite);
                }
            }
            if (answered.isEmpty()) {
                throw new Refusal(41, "This invitation is no longer open.");
            }
            for (Invite invite : answered) {
                invite.state = action.equals("decline") ? 'D' : 'A';
                invite.toId = call.user.id;
                if (invite.state == 'D') {
                    continue;
                }
                if (invite.groupId == 0) {
                    befriend(invite.fromId, call.user.id);
                    server.notices.notify(invite.fromId, "J", call.user.fullName + " accepted your invitation", call.user.id, call.user.id, null);
                } else if (groups.containsKey(invite.groupId)) {
                    groups.get(invite.groupId).members.add(call.user.id);
                }
            }
            reply.addProperty("type", "/invite/" + action);
        } else {
            throw new Refusal(404, "Unknown request invite/" + action);
        }
    }

    /** Holds one invite per FriendStatusRequest entry, to the user with that email or phone, else to the address. */
    private void send(Call call, long groupId) throws Refusal {
        Group group = groupId == 0 ? null : groups.get(groupId);
        if (groupId != 0 && (group == null || !group.members.contains(call.user.id))) {
            throw new Refusal(42, "Only members of a group can invite to it.");
        }
        JsonArray requests = call.body.has("FriendStatusRequest") ? call.body.getAsJsonArray("FriendStatusRequest") : new JsonArray();
        List<Invite> made = new ArrayList<>();
        for (JsonElement element : requests) {
            JsonObject request = element.getAsJsonObject();
            Invite invite = new Invite();
            invite.fromId = call.user.id;
            invite.groupId = groupId;
            invite.email = request.has("emailAddress") ? request.get("emailAddress").getAsString().trim() : "";
            invite.phone = request.has("phoneNumber") ? request.get("phoneNumber").getAsString().trim() : "";
            Store.User to = invite.email.isEmpty() ? null : store.userByEmail(invite.email);
            for (Store.User user : store.users.values()) {
                if (to == null && samePhone(invite.phone, user.phone)) {
                    to = user;
                }
            }
            if (to == null && !invite.email.contains("@") && digits(invite.phone).length() < 7) {
                throw new Refusal(43, "Please give a valid email address or phone number.");
            }
            if (to != null) {
                invite.toId = to.id;
                if (to.id == call.user.id) {
                    throw new Refusal(44, "You can't invite yourself.");
                }
                if (group == null && areFriends(to.id, call.user.id)) {
                    throw new Refusal(45, to.fullName + " is already your friend.");
                }
                if (group != null && group.members.contains(to.id)) {
                    throw new Refusal(46, to.fullName + " is already a member of " + group.name + ".");
                }
            }
            made.add(invite);
        }
        if (made.isEmpty()) {
            throw new Refusal(43, "Please give a valid email address or phone number.");
        }
        for (Invite invite : made) {
            if (!alreadyInvited(invite)) {
                invite.id = nextInviteId++;
                invites.add(invite);
                if (invite.toId != 0) {
                    server.notices.notify(invite.toId, group == null ? "I" : "G", call.user.fullName
                            + (group == null ? " wants to connect" : " invited you to join " + group.name), groupId, call.user.id, null);
                }
            }
        }
    }

    private boolean alreadyInvited(Invite made) {
        for (Invite invite : invites) {
            if (invite.state == 'P' && invite.fromId == made.fromId && invite.groupId == made.groupId
                    && invite.toId == made.toId && invite.email.equalsIgnoreCase(made.email)
                    && invite.phone.equals(made.phone)) {
                return true;
            }
        }
        return false;
    }

    private boolean invitedBy(long fromId, long toId, long groupId) {
        for (Invite invite : invites) {
            if (invite.state == 'P' && invite.fromId == fromId && invite.toId == toId && invite.groupId == groupId) {
                return true;
            }
        }
        return false;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        return x.length() >= 7 && y.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    // ---- finding people ----

    /** user/query/{uid}: users by name, email or phone, with their bits 2 connected and 4 invited. */
    private void query(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        String text = call.text("searchText");
        if (text.isEmpty()) {
            throw new Refusal(47, "Please type a name, email address or phone number.");
        }
        JsonArray users = new JsonArray();
        for (Store.User user : store.users.values()) {
            if (user.id != call.user.id && (user.fullName.toLowerCase().contains(text.toLowerCase())
                    || user.email.equalsIgnoreCase(text) || samePhone(text, user.phone))) {
                JsonObject item = new JsonObject();
                item.addProperty("userId", user.id);
                item.addProperty("displayName", user.fullName);
                if (!user.imageUrl.isEmpty()) {
                    item.addProperty("imageUrl", user.imageUrl);
                }
                item.addProperty("email", user.email);
                item.addProperty("status", (areFriends(user.id, call.user.id) ? 2 : 0)
                        | (invitedBy(call.user.id, user.id, 0) ? 4 : 0));
                users.add(item);
            }
        }
        reply.addProperty("type", "/user/query");
        if (users.size() > 0) {
            reply.add("users", users);
        } else if (text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            reply.addProperty("searchType", "email");
            reply.addProperty("desc", "Nobody on Kango uses " + text + " yet. Send an invitation to join?");
        } else if (text.matches("[0-9+()\\-. ]+") && digits(text).length() >= 7) {
            reply.addProperty("searchType", "phone");
            reply.addProperty("desc", "Nobody on Kango uses " + text + " yet. Send an invitation by text message?");
        }
    }

    /**
     * getSuggestedConnections/{uid}/{gid}, a top-level array. For a group: the caller's friends who
     * are not members. Otherwise members of the caller's groups (the first of each group names it)
     * and then friends of friends, leaving out friends and those already invited.
     */
    private void suggestions(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        long groupId = call.parts.length > 1 ? call.pathId(1) : 0;
        long me = call.user.id;
        JsonArray array = new JsonArray();
        Set<Long> suggested = new LinkedHashSet<>();
        if (groupId != 0) {
            Group group = groups.get(groupId);
            if (group == null) {
                throw new Refusal(48, "This group no longer exists.");
            }
            for (long friend : friends.getOrDefault(me, Set.of())) {
                if (!group.members.contains(friend) && !invitedBy(me, friend, groupId)) {
                    array.add(suggestion(friend, "Your friend", null));
                }
            }
        } else {
            suggested.add(me);
            suggested.addAll(friends.getOrDefault(me, Set.of()));
            for (Group group : groups.values()) {
                if (group.members.contains(me)) {
                    Group first = group;
                    for (long member : group.members) {
                        if (!invitedBy(me, member, 0) && suggested.add(member)) {
                            array.add(suggestion(member, "Member of " + group.name, first));
                            first = null;
                        }
                    }
                }
            }
            Map<Long, Integer> mutual = new LinkedHashMap<>();
            for (long friend : friends.getOrDefault(me, Set.of())) {
                for (long other : friends.getOrDefault(friend, Set.of())) {
                    if (!suggested.contains(other) && !invitedBy(me, other, 0)) {
                        mutual.merge(other, 1, Integer::sum);
                    }
                }
            }
            for (Map.Entry<Long, Integer> entry : mutual.entrySet()) {
                int count = entry.getValue();
                array.add(suggestion(entry.getKey(), count + (count == 1 ? " mutual friend" : " mutual friends"), null));
            }
        }
        reply.add("array", array);
    }

    private JsonObject suggestion(long id, String description, Group group) {
        Store.User user = store.users.get(id);
        JsonObject item = new JsonObject();
        if (group != null) {
            item.addProperty("nearbyGroupId", group.id);
            item.addProperty("nearbyGroupName", group.name);
        }
        item.addProperty("friendId", id);
        item.addProperty("friendName", user.fullName);
        if (!user.imageUrl.isEmpty()) {
            item.addProperty("friendImageUrl", user.imageUrl);
        }
        item.addProperty("friendDescription", description);
        item.addProperty("friendEmail", user.email);
        return item;
    }

    // ---- groups ----

    /** groups/{uid}/list, /search and /list2; groups/subscribe and /unsubscribe; groups/request/{uid}. */
    private void groups(Call call, JsonObject reply) throws Refusal {
        String first = call.parts.length > 0 ? call.parts[0] : "";
        if (first.matches("[0-9]+") && call.parts.length == 2) {
            KangoServer.ownId(call, 0);
            String what = call.parts[1];
            if (what.equals("list2")) {
                JsonArray mine = new JsonArray();
                for (Group group : groups.values()) {
                    if (group.members.contains(call.user.id)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("listCode", String.valueOf(group.id));
                        item.addProperty("listValue", String.valueOf(group.typeCode()));
                        item.addProperty("listValue2", group.name);
                        item.addProperty("listValue3", group.description());
                        mine.add(item);
                    }
                }
                reply.add("collection1", mine);
            } else if (what.equals("list") || what.equals("search")) {
                String text = what.equals("search") ? call.text("searchText").toLowerCase() : "";
                listGroups(call.user.id, text, what.equals("search") ? "Search result" : "Nearby Groups", reply);
                reply.addProperty("type", "/groups/" + what);
            } else {
                throw new Refusal(404, "Unknown request groups/" + first + "/" + what);
            }
            return;
        }
        KangoServer.ownId(call, 1);
        if (first.equals("request")) {
            requestGroup(call, reply);
            return;
        }
        long groupId = call.parts.length == 3 ? call.pathId(2) : 0;
        Group group = groups.get(groupId);
        if (group == null) {
            throw new Refusal(48, "This group no longer exists.");
        }
        if (first.equals("subscribe")) {
            if (!group.members.add(call.user.id)) {
                throw new Refusal(49, "You are a member of " + group.name + " already.");
            }
            reply.addProperty("param1", "subscribed");
            long chatId = server.chats.groupChatId(group.id);
            if (chatId != 0) {
                reply.addProperty("param2", String.valueOf(chatId));
            }
            reply.addProperty("param3", String.valueOf(group.id));
            reply.addProperty("param4", group.name);
        } else if (first.equals("unsubscribe")) {
            if (!group.members.remove(call.user.id)) {
                throw new Refusal(50, "You are not a member of " + group.name + ".");
            }
        } else {
            throw new Refusal(404, "Unknown request groups/" + first);
        }
        reply.addProperty("type", "/groups/" + first);
    }

    /** collection1: the caller's groups; collection2: the others, the first under a header. */
    private void listGroups(long me, String text, String header, JsonObject reply) {
        JsonArray mine = new JsonArray();
        JsonArray others = new JsonArray();
        for (Group group : groups.values()) {
            String all = (group.name + " " + group.description() + " " + group.city + " " + group.zip).toLowerCase();
            if (!all.contains(text)) {
                continue;
            }
            boolean member = group.members.contains(me);
            JsonObject item = new JsonObject();
            item.addProperty("listCode", String.valueOf(group.id));
            item.addProperty("listValue2", group.name);
            item.addProperty("listValue3", group.description());
            item.addProperty("listValue4", group.location());
            item.addProperty("listValue5", member ? "1" : "0");
            if (!member && others.size() == 0) {
                item.addProperty("listValue6", header);
            }
            (member ? mine : others).add(item);
        }
        if (mine.size() > 0) {
            reply.add("collection1", mine);
        }
        if (others.size() > 0) {
            reply.add("collection2", others);
        }
    }

    /** groups/users/{uid}/{gid}: the group and its members; the group -999 (sitters and drivers) is the payments area's. */
    private void groupUsers(Call call, JsonObject reply) throws Refusal {
        if (call.parts.length == 2 && call.parts[1].equals("-999")) {
            server.payments.driversAndSitters(call, reply);
            return;
        }
        KangoServer.ownId(call, 0);
        Group group = call.parts.length == 2 ? groups.get(call.pathId(1)) : null;
        if (group == null) {
            throw new Refusal(48, "This group no longer exists.");
        }
        Store.User me = call.user;
        reply.addProperty("param1", String.valueOf(group.id));
        reply.addProperty("param2", String.valueOf(group.typeCode()));
        reply.addProperty("param3", group.name);
        reply.addProperty("param4", group.address + ", " + group.city + ", " + group.state + " " + group.zip);
        reply.addProperty("param5", group.description());
        int count = group.members.size();
        reply.addProperty("param7", count + (count == 1 ? " member" : " members"));
        reply.addProperty("param13", group.members.contains(me.id) ? "1" : "0");
        JsonArray users = new JsonArray();
        for (long id : group.members) {
            Store.User user = store.users.get(id);
            JsonObject item = new JsonObject();
            item.addProperty("userId", id);
            item.addProperty("displayName", user.fullName);
            if (!user.imageUrl.isEmpty()) {
                item.addProperty("imageUrl", user.imageUrl);
            }
            item.addProperty("status", (areFriends(id, me.id) ? 0x02 : 0) | (id == me.id ? 0x10 : 0));
            item.addProperty("email", user.email);
            if (id == group.ownerId) {
                item.addProperty("description", "Organizer");
            }
            users.add(item);
        }
        reply.add("users", users);
        reply.addProperty("type", "/groups/users");
    }

    /** groups/request/{uid}: makes the group at once, with the caller as its organizer and first member. */
    private void requestGroup(Call call, JsonObject reply) throws Refusal {
        String name = call.text("listDesc");
        String[] required = {name, call.text("listType"), call.text("listValue6"), call.text("listValue"),
                call.text("listValue2"), call.text("listValue3"), call.text("listValue4"), call.text("listValue5")};
        for (String value : required) {
            if (value.isEmpty()) {
                throw new Refusal(51, "Please fill in every field of the group.");
            }
        }
        for (Group group : groups.values()) {
            if (group.name.equalsIgnoreCase(name) && group.zip.equals(call.text("listValue4"))) {
                throw new Refusal(52, "A group named " + group.name + " exists already in " + group.zip + ".");
            }
        }
        Group group = groups.get(addGroup(name, call.user.id));
        group.kind = call.text("listType");
        group.cuisine = call.text("listValue6");
        group.address = call.text("listValue");
        group.city = call.text("listValue2");
        group.state = call.text("listValue3");
        group.zip = call.text("listValue4");
        group.country = call.text("listValue5");
        group.latLon = call.text("listValue7");
        group.nearOwner = call.body.has("listCode") && call.body.get("listCode").getAsInt() == 1;
        reply.addProperty("type", "/groups/request");
        reply.addProperty("param1", "Your group " + group.name + " has been created.");
    }

    // ---- sharing a request ----

    /**
     * createtask/{uid}/addusers and updatetask/{uid}/addusers, handed on by Tasks: records the
     * friends (postList) and the group (postListGroup) that the requests are shared with.
     */
    public void shareTask(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        boolean update = call.body.has("taskId");
        List<Long> taskIds = new ArrayList<>();
        if (update) {
            taskIds.add(call.body.get("taskId").getAsLong());
        } else {
            for (String id : call.text("taskIdList").split(",")) {
                if (!id.trim().isEmpty()) {
                    taskIds.add(Long.parseLong(id.trim()));
                }
            }
        }
        if (taskIds.isEmpty()) {
            throw new Refusal(53, "There is no request to share.");
        }
        List<Long> users = new ArrayList<>();
        for (String id : call.text("postList").split(",")) {
            if (!id.trim().isEmpty()) {
                long friend = Long.parseLong(id.trim());
                if (!areFriends(friend, call.user.id)) {
                    throw new Refusal(54, "You can share only with your friends.");
                }
                users.add(friend);
            }
        }
        long groupId = call.text("postListGroup").isEmpty() ? 0 : Long.parseLong(call.text("postListGroup"));
        if (groupId != 0 && !isGroupMember(groupId, call.user.id)) {
            throw new Refusal(55, "You can share only with your own groups.");
        }
        for (long taskId : taskIds) {
            Store.User owner = server.tasks.ownerOf(taskId);
            if (owner == null || owner.id != call.user.id) {
                throw new Refusal(56, "This request is not yours to share.");
            }
        }
        for (long taskId : taskIds) {
            Share share = share(taskId, call.user.id, users.stream().mapToLong(Long::longValue).toArray());
            if (groupId != 0) {
                share.groups.add(groupId);
            }
            share.text = call.text("postData");
        }
        reply.addProperty("type", update ? "updatetask/addusers" : "createTask/addusers");
    }
}
