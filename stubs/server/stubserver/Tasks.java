/*
 * The stand-in server's ride and care requests: estimates, creation and edits, the schedule, the
 * home summary, task detail and its actions (accept, cancel, done, thanks, no-show), comments,
 * the confirmation after a paid request, and the location track of a task.
 *
 * A task has type C (ride) or B (childcare) and status O (open), A (accepted), D (done), Y (no
 * show) or X (cancelled). The app sends local times ("MMM d, yyyy hh:mm a") with the device's
 * time zone id; the detail, the schedule and the home summary answer in UTC, the edit form in the
 * task's own zone. Children and addresses are read from server.family, friends and shares from
 * server.social, fares are handed to server.payments, notifications to server.notices.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

public class Tasks {

    public static class Comment {
        public long userId;
        public String text;
        public long time = System.currentTimeMillis();
    }

    /** One place where the acceptor's device was, as the driver's app reports it. */
    public static class TrackPoint {
        public double lat;
        public double lng;
        public long time;
    }

    public static class Task {
        public long id;
        public long ownerId;
        public char type;
        public String subtype = "";
        public char status = 'O';
        public boolean paid;
        public String title = "";
        public String description;
        public long start;
        public long due;
        public String timeZone = "UTC";
        /** Child id to its slots: P or Q (first or second pickup), then D or E (dropoff). */
        public final Map<Long, String> children = new LinkedHashMap<>();
        public long pickupId;
        public long pickupId2;
        public long dropoffId;
        public long dropoffId2;
        public long acceptorId;
        public long acceptDate;
        public long completedDate;
        public boolean thanked;
        public long repeatKey;
        public String repeatData = "";
        public long created = System.currentTimeMillis();
        public long updated = created;
        public final List<Comment> comments = new ArrayList<>();
        public final List<TrackPoint> track = new ArrayList<>();
    }

    private final KangoServer server;
    private final Store store;
    private long nextTaskId = 9001;
    /** Changes with every task change; the schedule answers it as its list id. */
    private long version = 1;
    public final Map<Long, Task> tasks = new LinkedHashMap<>();

    Tasks(KangoServer server) {
        this.server = server;
        this.store = server.store;
        server.signedIn("payment/get/estimate2", this::estimate);
        server.signedIn("createtask", this::create);
        server.signedIn("updatetask", this::update);
        server.signedIn("getTaskDetail", this::detail);
        server.signedIn("updateTaskStatus", this::updateStatus);
        server.signedIn("createComment", this::comment);
        server.signedIn("listtasks", this::schedule);
        server.signedIn("home/getV2", this::home);
        server.signedIn("locationTrack/get", this::track);
        server.signedIn("UserProfileData/setAccount4", (call, reply) -> {
            KangoServer.ownId(call, 0);
            if (call.text("param1").replaceAll("[^0-9]", "").length() < 7) {
                throw new Refusal(39, "Please enter a valid phone number.");
            }
            call.user.phone = call.text("param1");
            reply.addProperty("type", "UserProfileData/setAccount4");
        });
    }

    // ---- what other areas and tests call ----

    /** Adds an open task of the owner, as createtask from a device in this machine's zone would. */
    public Task addTask(long ownerId, char type, String title, long start, int minutes, long... childIds) {
        synchronized (store) {
            Task task = new Task();
            task.id = nextTaskId++;
            task.ownerId = ownerId;
            task.type = type;
            task.title = title;
            task.start = start;
            task.due = start + minutes * 60000L;
            task.timeZone = TimeZone.getDefault().getID();
            for (long childId : childIds) {
                task.children.put(childId, "PD");
            }
            tasks.put(task.id, task);
            version++;
            return task;
        }
    }

    /** Records where the acceptor's device was minutesAgo minutes ago. */
    public void addTrackPoint(long taskId, double lat, double lng, int minutesAgo) {
        synchronized (store) {
            TrackPoint point = new TrackPoint();
            point.lat = lat;
            point.lng = lng;
            point.time = System.currentTimeMillis() - minutesAgo * 60000L;
            tasks.get(taskId).track.add(point);
        }
    }

    /** The owner of a task, or null when there is no such task. */
    public Store.User ownerOf(long taskId) {
        Task task = tasks.get(taskId);
        return task == null ? null : store.users.get(task.ownerId);
    }

    // ---- estimate, create, edit ----

    /** payment/get/estimate2/{uid}: the fare of a paid request from its children, times and stops. */
    private void estimate(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Task task = new Task();
        task.ownerId = call.user.id;
        task.type = "C".equals(call.text("param1")) ? 'B' : 'C';
        for (String id : call.text("param2").split(",")) {
            if (!id.trim().isEmpty()) {
                task.children.put(Long.parseLong(id.trim()), "PD");
            }
        }
        String[] stops = call.text("param5").split(",");
        task.pickupId = Long.parseLong(stops[0]);
        task.pickupId2 = Long.parseLong(stops[1]);
        task.dropoffId = Long.parseLong(stops[2]);
        task.dropoffId2 = Long.parseLong(stops[3]);
        task.start = parse(call.text("param3"), "UTC");
        task.due = task.type == 'B' ? parse(call.text("param4"), "UTC") : task.start + 30 * 60000L;
        check(task);
        int fare = fareCents(task);
        int fee = Payments.BOOKING_FEE_CENTS;
        reply.addProperty("type", "get/estimate2");
        reply.addProperty("param1", "Estimated cost: <b>" + money(fare + fee) + "</b>");
        reply.addProperty("param2", String.valueOf(fare));
        reply.addProperty("param3", String.valueOf(fee));
        reply.addProperty("param4", "0.0");
        reply.addProperty("param5", String.valueOf((fare + fee) / 100.0));
        reply.addProperty("param6", String.valueOf((task.due - task.start) / 60000));
        if (task.type == 'C') {
            reply.addProperty("param7", server.family.addresses.get(task.pickupId).label);
            reply.addProperty("param8", server.family.addresses.get(task.dropoffId).label);
        }
        reply.addProperty("param9", "0");
        reply.addProperty("param10", task.type + ":" + task.children.size());
    }

    /** createtask/{uid}/v5: one task per line of startDateTime; addusers goes to server.social. */
    private void create(Call call, JsonObject reply) throws Refusal {
        if (call.parts.length == 2 && "addusers".equals(call.parts[1])) {
            server.social.shareTask(call, reply);
            return;
        }
        KangoServer.ownId(call, 0);
        List<Task> created = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (String line : call.text("startDateTime").split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Task task = new Task();
            task.ownerId = call.user.id;
            fill(task, call);
            task.start = parse(line.trim(), task.timeZone);
            task.due = task.start + duration(call) * 60000L;
            check(task);
            created.add(task);
        }
        if (created.isEmpty()) {
            throw new Refusal(30, "Please pick at least one date.");
        }
        for (Task task : created) {
            task.id = nextTaskId++;
            task.repeatKey = created.size() > 1 ? created.get(0).id : 0;
            tasks.put(task.id, task);
            if (task.paid) {
                server.payments.quote(task.id, task.ownerId, task.title, fareCents(task));
            }
            ids.append(ids.length() > 0 ? "," : "").append(task.id);
        }
        version++;
        reply.addProperty("type", "createTaskV5");
        reply.addProperty("param1", ids.toString());
        if (created.get(0).paid && (call.user.phone == null || call.user.phone.isEmpty())) {
            reply.addProperty("code", 1000);
            reply.addProperty("desc", "Please add a phone number, so that your driver or sitter can reach you.");
        }
    }

    /**
     * updatetask/{uid}/v5[/{repeatKey}] edits a task (or every open date of its series),
     * updatetask/{uid}/delete/{repeatKey} cancels the open dates of a series, addusers goes to
     * server.social.
     */
    private void update(Call call, JsonObject reply) throws Refusal {
        if (call.parts.length == 2 && "addusers".equals(call.parts[1])) {
            server.social.shareTask(call, reply);
            return;
        }
        KangoServer.ownId(call, 0);
        Task task = own(call, call.body.get("taskId").getAsLong());
        if ("delete".equals(call.parts[1])) {
            for (Task date : series(task)) {
                if (date.status == 'O') {
                    date.status = 'X';
                    date.updated = System.currentTimeMillis();
                }
            }
            version++;
            reply.addProperty("type", "deleteTask");
            return;
        }
        if (task.status != 'O' && task.status != 'A') {
            throw new Refusal(32, "This request can no longer be changed.");
        }
        Task changed = new Task();
        changed.ownerId = task.ownerId;
        fill(changed, call);
        long start = parse(call.text("startDateTime").trim(), changed.timeZone);
        int minutes = duration(call);
        changed.start = start;
        changed.due = start + minutes * 60000L;
        check(changed);
        List<Task> dates = call.parts.length > 2 ? series(task) : List.of(task);
        for (Task date : dates) {
            if (date.status != 'O' && date.status != 'A') {
                continue;
            }
            long day = date == task ? start : date.start + (start - task.start) % 86400000L;
            date.start = day;
            date.due = day + minutes * 60000L;
            date.type = changed.type;
            date.subtype = changed.subtype;
            date.title = changed.title;
            date.description = changed.description;
            date.children.clear();
            date.children.putAll(changed.children);
            date.pickupId = changed.pickupId;
            date.pickupId2 = changed.pickupId2;
            date.dropoffId = changed.dropoffId;
            date.dropoffId2 = changed.dropoffId2;
            date.timeZone = changed.timeZone;
            date.updated = System.currentTimeMillis();
            if (date.paid) {
                server.payments.quote(date.id, date.ownerId, date.title, fareCents(date));
            }
            if (date.acceptorId > 0) {
                server.notices.notify(date.acceptorId, "U", call.user.fullName + " changed " + date.title + ".",
                        date.id, call.user.id, null);
            }
        }
        version++;
        reply.addProperty("type", "updateTaskV5");
    }

    /** Reads the fields of a createtask/updatetask body into the task (not its dates). */
    private void fill(Task task, Call call) {
        task.type = call.text("taskType").isEmpty() ? 'C' : call.text("taskType").charAt(0);
        task.subtype = call.text("taskSubtype");
        task.paid = "-999".equals(call.text("postList"));
        task.title = call.text("title");
        task.description = call.text("description").isEmpty() ? null : call.text("description");
        task.repeatData = call.text("repeatData");
        task.timeZone = call.text("timeZone").isEmpty() ? "UTC" : call.text("timeZone");
        if (task.type == 'B') {
            task.pickupId = number(call.text("pickupAddressId"));
            slots(task, call.text("pickupAddress"), "P");
        } else {
            task.pickupId = number(call.text("pickupAddressId"));
            task.pickupId2 = number(call.text("pickupAddressId2"));
            task.dropoffId = number(call.text("dropoffAddressId"));
            task.dropoffId2 = number(call.text("dropoffAddressId2"));
            slots(task, call.text("pickupAddress"), "P");
            slots(task, call.text("pickupAddress2"), "Q");
            slots(task, call.text("dropoffAddress"), "D");
            slots(task, call.text("dropoffAddress2"), "E");
        }
    }

    private static void slots(Task task, String childIds, String slot) {
        for (String id : childIds.split(",")) {
            if (!id.trim().isEmpty()) {
                task.children.merge(Long.parseLong(id.trim()), slot, String::concat);
            }
        }
    }

    /** The length of a task in minutes: the estimate's (dueDateTime), else the care's end, else 30. */
    private int duration(Call call) throws Refusal {
        int minutes = (int) number(call.text("dueDateTime"));
        if (minutes <= 0 && !call.text("arg5").isEmpty()) {
            String zone = call.text("timeZone").isEmpty() ? "UTC" : call.text("timeZone");
            minutes = (int) ((parse(call.text("arg5"), zone) - parse(call.text("arg4"), zone)) / 60000);
        }
        if (minutes <= 0 && !"B".equals(call.text("taskType"))) {
            minutes = 30;
        }
        if (minutes <= 0) {
            throw new Refusal(31, "The end time must be after the start time.");
        }
        return minutes;
    }

    /** Refuses a task whose children, addresses or times don't hold. */
    private void check(Task task) throws Refusal {
        if (task.children.isEmpty()) {
            throw new Refusal(33, "Please select one or more children.");
        }
        for (long childId : task.children.keySet()) {
            Family.Child child = server.family.children.get(childId);
            if (child == null || child.ownerId != task.ownerId) {
                throw new Refusal(34, "This child is no longer on your account.");
            }
        }
        if (task.type == 'C' && (task.pickupId <= 0 || task.dropoffId <= 0)) {
            throw new Refusal(35, "A ride needs a pick up and a drop off address.");
        }
        for (long addressId : new long[] {task.pickupId, task.pickupId2, task.dropoffId, task.dropoffId2}) {
            Family.Address address = server.family.addresses.get(addressId);
            if (addressId > 0 && (address == null || address.ownerId != task.ownerId)) {
                throw new Refusal(36, "This address is no longer on your account.");
            }
        }
        if (task.due <= task.start) {
            throw new Refusal(31, "The end time must be after the start time.");
        }
    }

    /** The fare in cents: a ride at the ride rate, care at the hourly rate; each further child or stop adds half. */
    private int fareCents(Task task) {
        Payments.Service rate = server.payments.rates.get(task.type == 'B' ? "C" : "R");
        int base = task.type == 'B' ? (int) (rate.rateCents * (task.due - task.start) / 3600000L) : rate.rateCents;
        int extras = task.children.size() - 1 + (task.pickupId2 > 0 ? 1 : 0) + (task.dropoffId2 > 0 ? 1 : 0);
        return base + extras * base / 2;
    }

    // ---- detail and its actions ----

    /** getTaskDetail/{uid}/{taskId}, getTaskDetail/edit/{uid}/{taskId}, getTaskDetail/confirm/{uid}. */
    private void detail(Call call, JsonObject reply) throws Refusal {
        if ("confirm".equals(call.parts[0])) {
            confirm(call, reply);
            return;
        }
        boolean edit = "edit".equals(call.parts[0]);
        int at = edit ? 1 : 0;
        reply.addProperty("type", edit ? "gettaskdetail/edit" : "gettaskdetail");
        KangoServer.ownId(call, at);
        Task task = edit ? own(call, call.pathId(at + 1)) : visible(call, call.pathId(at + 1));
        SimpleDateFormat format = format(edit ? task.timeZone : "UTC");
        Store.User owner = store.users.get(task.ownerId);
        reply.addProperty("taskType", String.valueOf(task.type));
        reply.addProperty("taskStatus", String.valueOf(task.status));
        reply.addProperty("taskTitle", task.title);
        reply.addProperty("ownerId", task.ownerId);
        reply.addProperty("ownerName", owner.fullName);
        image(reply, "ownerImageUrl", owner);
        reply.addProperty("feedUpdateDate", format.format(new Date(task.created)));
        reply.addProperty("startDateTime", format.format(new Date(task.start)));
        reply.addProperty("dueDateTime", format.format(new Date(task.due)));
        if (task.paid) {
            reply.addProperty("paidStatus", server.payments.paid(task.id) ? "P" : "U");
        }
        if (task.repeatKey > 0) {
            reply.addProperty("repeatKey", task.repeatKey);
        }
        if (task.description != null) {
            reply.addProperty("description", task.description);
        }
        JsonArray children = new JsonArray();
        for (Map.Entry<Long, String> slot : task.children.entrySet()) {
            Family.Child child = server.family.children.get(slot.getKey());
            if (child == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("listCode", String.valueOf(child.id));
            item.addProperty("listType", slot.getValue());
            item.addProperty("listDesc", child.name());
            if (!child.photo.isEmpty()) {
                item.addProperty("listValue7", child.photo);
            }
            item.addProperty("listValue9", child.seat.isEmpty() ? "N" : child.seat);
            children.add(item);
        }
        reply.add("children", children);
        address(reply, "pickup", "", task.pickupId, edit);
        address(reply, "pickup", "2", task.pickupId2, edit);
        address(reply, "dropoff", "", task.dropoffId, edit);
        address(reply, "dropoff", "2", task.dropoffId2, edit);
        if (task.paid) {
            reply.addProperty("estimatedCostLabel", edit ? "Estimated cost:" : "Estimated cost: <b>" + money(fareCents(task) + Payments.BOOKING_FEE_CENTS) + "</b>");
            reply.addProperty("estimatedCost", money(fareCents(task) + Payments.BOOKING_FEE_CENTS));
        }
        if (edit) {
            return;
        }
        Store.User acceptor = store.users.get(task.acceptorId);
        if (acceptor != null) {
            reply.addProperty("acceptorId", acceptor.id);
            reply.addProperty("acceptorName", acceptor.fullName);
            image(reply, "acceptorImageUrl", acceptor);
            reply.addProperty("acceptDate", format.format(new Date(task.acceptDate)));
        }
        if (task.completedDate > 0) {
            reply.addProperty("jobCompletedDate", format.format(new Date(task.completedDate)));
        }
        if (task.paid && !task.track.isEmpty()) {
            reply.addProperty("paidProviderTracking", "Yes");
        }
        if (task.paid && task.status == 'D' && !server.payments.paid(task.id)) {
            reply.addProperty("paymentStatus", "Pay " + money(fareCents(task) + Payments.BOOKING_FEE_CENTS));
        }
        JsonArray comments = new JsonArray();
        for (Comment comment : task.comments) {
            Store.User writer = store.users.get(comment.userId);
            JsonObject item = new JsonObject();
            item.addProperty("userName", writer.fullName);
            image(item, "userImageUrl", writer);
            item.addProperty("comment2", comment.text);
            item.addProperty("modifiedDate", format.format(new Date(comment.time)));
            comments.add(item);
        }
        reply.add("comments", comments);
    }

    /** getTaskDetail/confirm/{uid} with param1 "id,id": what the confirmation screen says of new paid requests. */
    private void confirm(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 1);
        reply.addProperty("type", "gettaskdetail/confirm");
        List<Task> posted = new ArrayList<>();
        for (String id : call.text("param1").split(",")) {
            if (!id.trim().isEmpty()) {
                posted.add(own(call, Long.parseLong(id.trim())));
            }
        }
        if (posted.isEmpty()) {
            return;
        }
        Task first = posted.get(0);
        String who = first.type == 'B' ? "sitter" : "driver";
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d 'at' h:mm a", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone(first.timeZone));
        reply.addProperty("param1", call.text("param1"));
        reply.addProperty("param3", "We are finding you a " + who);
        reply.addProperty("param4", first.title + " on " + day.format(new Date(first.start))
                + (posted.size() > 1 ? " and " + (posted.size() - 1) + " more date(s)" : "")
                + " has been sent to Kango " + who + "s. You will be notified when a " + who + " accepts.");
        reply.addProperty("param5", "View My Requests");
        reply.addProperty("param7", "How it works: a " + who + " accepts, you pay after the job is done.");
    }

    /** updateTaskStatus/{uid}/{taskId}/{A|D|L|T|X|Y}. */
    private void updateStatus(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Task task = visible(call, call.pathId(1));
        long me = call.user.id;
        char wanted = call.parts[2].charAt(0);
        String name = call.user.fullName;
        if (wanted == 'A') {
            if (task.ownerId == me) {
                throw new Refusal(40, "You can't accept your own request.");
            }
            if (task.status != 'O') {
                throw new Refusal(41, "This request has already been accepted.");
            }
            task.status = 'A';
            task.acceptorId = me;
            task.acceptDate = System.currentTimeMillis();
            server.notices.notify(task.ownerId, "A", name + " accepted " + task.title + ".", task.id, me, null);
        } else if (wanted == 'X') {
            if (task.ownerId != me || (task.status != 'O' && task.status != 'A')) {
                throw new Refusal(42, "Only the owner of an open request can cancel it.");
            }
            task.status = 'X';
            if (task.acceptorId > 0) {
                server.notices.notify(task.acceptorId, "U", name + " cancelled " + task.title + ".", task.id, me, null);
            }
        } else if (wanted == 'L' || wanted == 'D' || wanted == 'Y') {
            if (task.acceptorId != me || task.status != 'A') {
                throw new Refusal(43, "Only the one who accepted this request can do that.");
            }
            if (wanted == 'L') {
                task.status = 'O';
                task.acceptorId = 0;
                server.notices.notify(task.ownerId, "L", name + " can no longer do " + task.title + ".", task.id, me, null);
            } else {
                task.status = wanted;
                task.completedDate = System.currentTimeMillis();
                server.notices.notify(task.ownerId, String.valueOf(wanted), name
                        + (wanted == 'D' ? " has completed " : " reported a no show for ") + task.title + ".", task.id, me, null);
            }
        } else if (wanted == 'T') {
            if (task.ownerId != me || task.status != 'D') {
                throw new Refusal(44, "Only the owner of a completed request can say thanks.");
            }
            task.thanked = true;
            server.notices.notify(task.acceptorId, "T", name + " thanks you for " + task.title + ".", task.id, me, null);
        } else {
            throw new Refusal(45, "Unknown status " + wanted + ".");
        }
        task.updated = System.currentTimeMillis();
        version++;
        reply.addProperty("type", "updateTaskStatus");
    }

    /** createComment/{uid}/{taskId} with comment: the owner and the acceptor hear of it. */
    private void comment(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Task task = visible(call, call.pathId(1));
        if (call.text("comment").isEmpty()) {
            throw new Refusal(46, "A comment needs some text.");
        }
        Comment comment = new Comment();
        comment.userId = call.user.id;
        comment.text = call.text("comment");
        task.comments.add(comment);
        for (long to : new long[] {task.ownerId, task.acceptorId}) {
            if (to > 0 && to != call.user.id) {
                server.notices.notify(to, "C", call.user.fullName + " commented on " + task.title + ": " + comment.text,
                        task.id, call.user.id, null);
            }
        }
        reply.addProperty("type", "createComment");
    }

    // ---- lists ----

    /** listtasks/{uid}/scheduleV3/{listId}: the tasks of the user and those open to the user, by start. */
    private void schedule(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        long me = call.user.id;
        List<Task> list = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.status != 'X' && (task.ownerId == me || task.acceptorId == me || openTo(task, me))) {
                list.add(task);
            }
        }
        list.sort((a, b) -> Long.compare(a.start, b.start));
        SimpleDateFormat format = format("UTC");
        JsonArray rows = new JsonArray();
        for (Task task : list) {
            Store.User owner = store.users.get(task.ownerId);
            JsonObject row = new JsonObject();
            row.addProperty("taskId", task.id);
            row.addProperty("ownerId", task.ownerId);
            row.addProperty("ownerName", owner.fullName);
            image(row, "ownerImageUrl", owner);
            row.addProperty("title", task.title);
            row.addProperty("taskType", String.valueOf(task.type));
            row.addProperty("taskStatus", String.valueOf(task.status));
            row.addProperty("taskSubStatus", task.thanked ? 1 : 0);
            row.addProperty("startDate", format.format(new Date(task.start)));
            row.addProperty("dueDate", format.format(new Date(task.due)));
            Store.User acceptor = store.users.get(task.acceptorId);
            if (acceptor != null) {
                row.addProperty("acceptorId", acceptor.id);
                row.addProperty("acceptorName", acceptor.fullName);
                image(row, "acceptorImageUrl", acceptor);
            }
            if (task.paid) {
                row.addProperty("estimatedCost", money(fareCents(task) + Payments.BOOKING_FEE_CENTS));
            }
            row.addProperty("updatedAt", (System.currentTimeMillis() - task.updated) / 60000);
            rows.add(row);
        }
        int unread = 0;
        for (Notices.Notification notification : server.notices.notifications.values()) {
            if (notification.userId == me && !notification.viewed) {
                unread++;
            }
        }
        reply.addProperty("type", "listtasks/scheduleV3");
        reply.add("tasklist", rows);
        reply.addProperty("param10", String.valueOf(version));
        reply.addProperty("param1", String.valueOf(unread));
    }

    /**
     * home/getV2/{uid}: the request that needs the user now, as keyed values (collection1) and its
     * children (collection2): a done request of the user's that waits for payment or thanks, else
     * the user's next open or accepted request that has not ended.
     */
    private void home(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        long me = call.user.id;
        long now = System.currentTimeMillis();
        Task current = null;
        for (Task task : tasks.values()) {
            if (task.ownerId == me && task.status == 'D' && !(task.paid ? server.payments.paid(task.id) : task.thanked)) {
                current = task;
            }
        }
        for (Task task : current != null ? List.<Task>of() : tasks.values()) {
            if ((task.ownerId == me || task.acceptorId == me) && (task.status == 'O' || task.status == 'A')
                    && task.due > now && (current == null || task.start < current.start)) {
                current = task;
            }
        }
        JsonArray values = new JsonArray();
        JsonArray people = new JsonArray();
        reply.addProperty("type", "home/getV2");
        reply.add("collection1", values);
        reply.add("collection2", people);
        if (current == null) {
            return;
        }
        Store.User acceptor = store.users.get(current.acceptorId);
        Store.User other = store.users.get(current.ownerId == me ? current.acceptorId : current.ownerId);
        Family.Address pickup = server.family.addresses.get(current.pickupId);
        value(values, "RT", current.paid && acceptor != null ? "M" : String.valueOf(current.type));
        value(values, "T1", current.title);
        value(values, "T2", format("UTC").format(new Date(current.start)));
        value(values, "T3", current.status == 'O' ? " (open)" : current.status == 'D' ? " (done)"
                : " with " + other.fullName);
        if (pickup != null) {
            value(values, "ST1", current.type == 'B' ? "At " : "Pick up at ");
            value(values, "SA", pickup.address);
        }
        value(values, "EI", String.valueOf(current.id));
        value(values, "OI", String.valueOf(current.ownerId));
        if (acceptor != null) {
            value(values, "AI", String.valueOf(acceptor.id));
            if (!acceptor.imageUrl.isEmpty()) {
                value(values, "AP", acceptor.imageUrl);
            }
        }
        if (current.status == 'A') {
            value(values, "LT", current.track.isEmpty() ? "No" : "Yes");
            if (other != null && other.phone != null && !other.phone.isEmpty()) {
                value(values, "PH", other.phone);
            }
        }
        if (current.status == 'D') {
            value(values, "AA", current.paid ? "PAY" : "THX");
            value(values, "CA1", acceptor.fullName + " has completed " + current.title + ".");
            value(values, "CA2", current.paid ? "Pay " + money(fareCents(current) + Payments.BOOKING_FEE_CENTS) : "Say Thanks");
        }
        for (long childId : current.children.keySet()) {
            Family.Child child = server.family.children.get(childId);
            if (child != null) {
                JsonObject item = new JsonObject();
                item.addProperty("listCode", child.id);
                item.addProperty("listDesc", child.firstName);
                if (!child.photo.isEmpty()) {
                    item.addProperty("listValue7", child.photo);
                }
                item.addProperty("listValue9", child.seat.isEmpty() ? "N" : child.seat);
                people.add(item);
            }
        }
    }

    /** locationTrack/get/{uid}/{taskId}: the acceptor's reported places, oldest first; polled while accepted. */
    private void track(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        Task task = visible(call, call.pathId(1));
        if (task.ownerId != call.user.id && task.acceptorId != call.user.id) {
            throw new Refusal(47, "Only the owner and the driver can follow this request.");
        }
        JsonArray points = new JsonArray();
        for (TrackPoint point : task.track) {
            JsonObject item = new JsonObject();
            item.addProperty("listValue", String.valueOf(point.lat));
            item.addProperty("listValue2", String.valueOf(point.lng));
            item.addProperty("listValue3", String.valueOf((System.currentTimeMillis() - point.time) / 60000.0));
            points.add(item);
        }
        Store.User acceptor = store.users.get(task.acceptorId);
        reply.addProperty("type", "locationTrack/get");
        reply.addProperty("param1", acceptor == null ? task.title : acceptor.firstName() + " on " + task.title);
        reply.add("collection1", points);
        reply.addProperty("param2", task.status == 'A' ? "30" : "0");
    }

    // ---- helpers ----

    /** True when an open task is offered to the user: shared with them, or paid and they drive or sit. */
    private boolean openTo(Task task, long userId) {
        return task.status == 'O' && task.ownerId != userId && (server.social.sharedWith(task.id).contains(userId)
                || task.paid && server.payments.providers.containsKey(userId));
    }

    /** The task, when the caller may see it: owner, acceptor, one it is shared with or offered to. */
    private Task visible(Call call, long taskId) throws Refusal {
        Task task = tasks.get(taskId);
        long me = call.user.id;
        if (task == null || !(task.ownerId == me || task.acceptorId == me || openTo(task, me)
                || server.social.sharedWith(taskId).contains(me))) {
            throw new Refusal(20, "This request is not available to you.");
        }
        if (task.status == 'X') {
            throw new Refusal(21, "This request has been cancelled.");
        }
        return task;
    }

    private Task own(Call call, long taskId) throws Refusal {
        Task task = tasks.get(taskId);
        if (task == null || task.ownerId != call.user.id) {
            throw new Refusal(22, "This request is not yours.");
        }
        return task;
    }

    private List<Task> series(Task task) {
        List<Task> dates = new ArrayList<>();
        for (Task date : tasks.values()) {
            if (date == task || task.repeatKey > 0 && date.repeatKey == task.repeatKey) {
                dates.add(date);
            }
        }
        return dates;
    }

    private void address(JsonObject reply, String kind, String n, long id, boolean withId) {
        Family.Address address = server.family.addresses.get(id);
        if (id > 0 && address != null) {
            if (withId) {
                reply.addProperty(kind + "AddressId" + n, String.valueOf(id));
            }
            reply.addProperty(kind + "Address" + n, address.address);
            reply.addProperty(kind + "AddressName" + n, address.label);
        }
    }

    private static void image(JsonObject item, String key, Store.User user) {
        if (user.imageUrl != null && !user.imageUrl.isEmpty()) {
            item.addProperty(key, user.imageUrl);
        }
    }

    private static void value(JsonArray values, String key, String value) {
        JsonObject item = new JsonObject();
        item.addProperty("listType", key);
        item.addProperty("listValue", value);
        values.add(item);
    }

    private static SimpleDateFormat format(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    private static long parse(String text, String zone) throws Refusal {
        try {
            return format(zone).parse(text).getTime();
        } catch (ParseException e) {
            throw new Refusal(37, "Please pick a date and a time.");
        }
    }

    private static long number(String text) {
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    private static String money(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }
}
