/*
 * The stand-in server's chats: the chat list, messages, photos and shared locations.
 * A chat is either between users (its members) or the chat of a group (server.social says who
 * belongs to the group). Every message is kept; the lists are computed from them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

public class Chats {

    public static class Message {
        public long id;
        public long userId;
        public int messageType;
        public String text;
        public String imageUrl;
        public String latitude;
        public String longitude;
        public Date sent;
    }

    public static class Chat {
        public long id;
        public long groupId;
        public final Set<Long> members = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();
        /** The last message id each user has seen in this chat. */
        final Map<Long, Long> lastRead = new HashMap<>();

        long lastMessageId() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).id;
        }
    }

    private final KangoServer server;
    private final Store store;
    public final Map<Long, Chat> chats = new LinkedHashMap<>();
    private long nextChatId = 5001;
    private long nextMessageId = 1;

    Chats(KangoServer server) {
        this.server = server;
        this.store = server.store;

        server.signedIn("chatlist", (call, reply) -> {
            KangoServer.ownId(call, 0);
            long lastId = 0;
            JsonArray rows = new JsonArray();
            List<Chat> seen = new ArrayList<>();
            for (Chat chat : chats.values()) {
                if (mayRead(chat, call.user.id)) {
                    seen.add(chat);
                }
            }
            seen.sort((a, b) -> Long.compare(b.lastMessageId(), a.lastMessageId()));
            for (Chat chat : seen) {
                rows.add(listRow(chat, call.user));
                lastId = Math.max(lastId, chat.lastMessageId());
            }
            reply.addProperty("type", "chatlist");
            reply.add("collection1", rows);
            reply.addProperty("param10", String.valueOf(lastId));
        });

        server.signedIn("message/gettype", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Chat chat = readable(call.pathId(1), call.user);
            reply.addProperty("type", "message/gettype");
            reply.addProperty("param1", chatType(chat));
        });

        server.signedIn("message/list2", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Store.User partner = store.users.get(call.pathId(1));
            if (partner == null) {
                throw new Refusal(404, "This user is no longer on Kango.");
            }
            reply.addProperty("type", "message/list2");
            Chat chat = chatBetween(setOf(call.user.id, partner.id));
            if (chat != null) {
                messages(chat, call.user, true, reply);
                reply.addProperty("param3", String.valueOf(chat.id));
            }
        });

        server.signedIn("message/list", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Chat chat = readable(call.pathId(1), call.user);
            if (chat.groupId != 0) {
                throw new Refusal(400, "This is a group chat.");
            }
            reply.addProperty("type", "message/list");
            messages(chat, call.user, call.parts.length > 2 && call.parts[2].equals("all"), reply);
        });

        server.signedIn("nearbychat/list", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Chat chat = readable(call.pathId(1), call.user);
            if (chat.groupId == 0) {
                throw new Refusal(400, "This is not a group chat.");
            }
            reply.addProperty("type", "nearbychat/list");
            messages(chat, call.user, call.parts.length > 2 && call.parts[2].equals("all"), reply);
        });

        server.signedIn("message/create", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Message message = message(call);
            long chatId = call.body.has("chatId") ? call.body.get("chatId").getAsLong() : 0;
            Chat chat;
            if (chatId != 0) {
                // Also for "/1": the app keeps its new-chat flag after list2 found the chat.
                chat = readable(chatId, call.user);
                if (chat.groupId != 0) {
                    throw new Refusal(400, "This is a group chat.");
                }
            } else {
                if (!"1".equals(call.parts.length > 1 ? call.parts[1] : "")) {
                    throw new Refusal(400, "No chat was given.");
                }
                Set<Long> members = setOf(call.user.id);
                for (String id : call.text("postList").split(",")) {
                    if (!id.trim().isEmpty()) {
                        Store.User member = store.users.get(Long.parseLong(id.trim()));
                        if (member == null) {
                            throw new Refusal(404, "This user is no longer on Kango.");
                        }
                        members.add(member.id);
                    }
                }
                if (members.size() < 2) {
                    throw new Refusal(400, "Please choose whom to chat with.");
                }
                chat = chatBetween(members);
                if (chat == null) {
                    chat = newChat(0);
                    chat.members.addAll(members);
                }
            }
            post(chat, message, call.user);
            reply.addProperty("type", "message/create");
            reply.addProperty("param1", String.valueOf(chat.id));
        });

        server.signedIn("nearbychat/create", (call, reply) -> {
            KangoServer.ownId(call, 0);
            long groupId = call.pathId(1);
            if (server.social.groupName(groupId) == null) {
                throw new Refusal(404, "This group no longer exists.");
            }
            if (!server.social.isGroupMember(groupId, call.user.id)) {
                throw new Refusal(403, "You are not a member of this group.");
            }
            Message message = message(call);
            Chat chat = chats.get(groupChatId(groupId));
            if (chat == null) {
                chat = newChat(groupId);
            }
            post(chat, message, call.user);
            reply.addProperty("type", "nearbychat/create");
            reply.addProperty("param1", String.valueOf(chat.id));
        });
    }

    /** The chat of the group, 0 while nobody has posted in it. */
    public long groupChatId(long groupId) {
        for (Chat chat : chats.values()) {
            if (chat.groupId == groupId) {
                return chat.id;
            }
        }
        return 0;
    }

    private Chat newChat(long groupId) {
        Chat chat = new Chat();
        chat.id = nextChatId++;
        chat.groupId = groupId;
        chats.put(chat.id, chat);
        return chat;
    }

    private boolean mayRead(Chat chat, long userId) {
        return chat.groupId != 0 ? server.social.isGroupMember(chat.groupId, userId) : chat.members.contains(userId);
    }

    private Chat readable(long chatId, Store.User user) throws Refusal {
        Chat chat = chats.get(chatId);
        if (chat == null || !mayRead(chat, user.id)) {
            throw new Refusal(403, "You are not in this chat.");
        }
        return chat;
    }

    private Chat chatBetween(Set<Long> members) {
        for (Chat chat : chats.values()) {
            if (chat.groupId == 0 && chat.members.equals(members)) {
                return chat;
            }
        }
        return null;
    }

    private static Set<Long> setOf(long... ids) {
        Set<Long> set = new LinkedHashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /** "N" for a group's chat, "P" between two users, "G" among more. */
    private static String chatType(Chat chat) {
        return chat.groupId != 0 ? "N" : chat.members.size() > 2 ? "G" : "P";
    }

    /** The message the call sends, refused when it lacks what its type needs. */
    private Message message(Call call) throws Refusal {
        Message message = new Message();
        message.messageType = call.body.has("messageType") ? call.body.get("messageType").getAsInt() : -1;
        message.text = call.text("messageText");
        if (message.messageType == 0 && message.text.isEmpty()) {
            throw new Refusal(400, "Please write a message.");
        } else if (message.messageType == 2) {
            message.latitude = call.text("latitude");
            message.longitude = call.text("longitude");
            double latitude = Double.parseDouble(message.latitude);
            double longitude = Double.parseDouble(message.longitude);
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new Refusal(400, "This location is unknown.");
            }
        } else if (message.messageType == 3) {
            message.imageUrl = call.text("imageUrl");
            if (!server.family.images.containsKey(message.imageUrl)) {
                throw new Refusal(400, "The photo did not arrive.");
            }
        } else if (message.messageType != 0) {
            throw new Refusal(400, "Unknown message type.");
        }
        return message;
    }

    private void post(Chat chat, Message message, Store.User user) {
        message.id = nextMessageId++;
        message.userId = user.id;
        message.sent = new Date();
        chat.messages.add(message);
        chat.lastRead.put(user.id, message.id);
        // The others are told: "Z" opens the chat by id, "N" as a group chat.
        String note = user.fullName + (message.messageType == 0 ? ": " + message.text
                : message.messageType == 2 ? " shared a location" : " sent a photo");
        for (long id : chat.groupId != 0 ? server.social.membersOf(chat.groupId) : chat.members) {
            if (id != user.id) {
                server.notices.notify(id, chat.groupId != 0 ? "N" : "Z", note, chat.id, user.id, null);
            }
        }
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The chat's name as the user sees it: the group's, or the other members' names. */
    private String title(Chat chat, Store.User user) {
        if (chat.groupId != 0) {
            return server.social.groupName(chat.groupId);
        }
        StringBuilder names = new StringBuilder();
        for (long id : chat.members) {
            Store.User member = store.users.get(id);
            if (id != user.id && member != null) {
                names.append(names.length() > 0 ? ", " : "").append(member.fullName);
            }
        }
        return names.toString();
    }

    private JsonObject listRow(Chat chat, Store.User user) {
        Message last = chat.messages.get(chat.messages.size() - 1);
        long read = chat.lastRead.getOrDefault(user.id, 0L);
        int unread = 0;
        for (Message message : chat.messages) {
            unread += message.id > read ? 1 : 0;
        }
        JsonObject row = new JsonObject();
        row.addProperty("listCode", chat.id);
        row.addProperty("listDesc", title(chat, user));
        row.addProperty("listValue", chatType(chat));
        row.addProperty("listValue2", String.valueOf(chat.groupId));
        // "1" shows the row as inactive: nothing new in it for this user.
        row.addProperty("listValue3", unread > 0 ? "0" : "1");
        row.addProperty("listValue4", date(last.sent));
        row.addProperty("listValue5", last.messageType == 0 || last.messageType == 2 ? last.text : "Photo");
        row.addProperty("listValue6", String.valueOf(unread));
        if (chat.groupId != 0) {
            row.addProperty("listValue7", server.social.isGroupOwner(chat.groupId, user.id) ? "M" : "N");
        } else if (chat.members.size() == 2) {
            for (long id : chat.members) {
                Store.User partner = store.users.get(id);
                if (id != user.id && partner != null && !partner.imageUrl.isEmpty()) {
                    row.addProperty("listValue8", partner.imageUrl);
                }
            }
        }
        return row;
    }

    /** The messages of the chat, and with full the chat's type, title, group and members. */
    private void messages(Chat chat, Store.User user, boolean full, JsonObject reply) {
        JsonArray list = new JsonArray();
        Set<Long> senders = new LinkedHashSet<>(chat.members);
        for (Message message : chat.messages) {
            JsonObject item = new JsonObject();
            item.addProperty("modifiedDate", date(message.sent));
            item.addProperty("messageType", message.messageType);
            if (!message.text.isEmpty()) {
                item.addProperty("messageText", message.text);
            }
            item.addProperty("userId", message.userId);
            if (message.imageUrl != null) {
                item.addProperty("imageUrl", message.imageUrl);
            }
            if (message.latitude != null) {
                item.addProperty("latitude", message.latitude);
                item.addProperty("longitude", message.longitude);
            }
            list.add(item);
            senders.add(message.userId);
        }
        chat.lastRead.put(user.id, chat.lastMessageId());
        JsonArray people = new JsonArray();
        JsonArray others = new JsonArray();
        boolean provider = false;
        for (long id : senders) {
            Store.User sender = store.users.get(id);
            if (sender == null) {
                continue;
            }
            JsonObject person = new JsonObject();
            person.addProperty("listCode", id);
            person.addProperty("listValue", sender.fullName);
            if (!sender.imageUrl.isEmpty()) {
                person.addProperty("listValue2", sender.imageUrl);
            }
            people.add(person);
            if (id != user.id && chat.members.contains(id)) {
                others.add(id);
                provider |= sender.role > 0;
            }
        }
        reply.add("messageList", list);
        reply.add("collection1", people);
        if (full) {
            reply.addProperty("param1", chatType(chat));
            reply.addProperty("param2", title(chat, user));
            if (chat.groupId != 0) {
                reply.addProperty("param3", String.valueOf(chat.groupId));
            } else {
                reply.add("messageUsers", others);
            }
            if (provider) {
                // The other side drives or sits: its avatar opens its profile.
                reply.addProperty("param4", "profile");
            }
        }
    }
}
