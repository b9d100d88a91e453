/*
 * The stand-in server's children, addresses, the account details that AddressActivity edits, place search and image uploads.
 * Place search stands in for Google Places text search (GET /places/textsearch/json?query=...), answered from
 * a small table of places kept here; image uploads stand in for the upload host (POST /upload/image/<kind>/<id>),
 * which keeps the bytes and serves them back by GET.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

/**
 * Keeps children, saved addresses, account details and uploaded images in insertion-ordered maps.
 * Child and address ids come from counters that start at 501 and 701. Each endpoint registered in
 * the constructor first checks that the user id in the path is the caller's own. An update
 * overwrites every child field, so any field left out of the body becomes empty. setAccount
 * rebuilds the home address text and saves it through addAddress, which reuses a saved address
 * whose text matches ignoring case.
 */
public class Family {

    /** A child of a user, as ChildEntryActivity edits it. Birth date as "MMM d, yyyy", seat "N", "C" or "B". */
    public static class Child {
        public long id;
        public long ownerId;
        public String firstName = "";
        public String lastName = "";
        public String birthDate = "";
        public String phone = "";
        public String gender = "";
        public String photo = "";
        public String grade = "";
        public String seat = "";
        public String notes = "";

        public String name() {
            return lastName.isEmpty() ? firstName : firstName + " " + lastName;
        }
    }

    /** A saved address of a user. lat and lng are null when unknown. */
    public static class Address {
        public long id;
        public long ownerId;
        public String label;
        public String address;
        public Double lat;
        public Double lng;
    }

    /** The account details of AddressActivity: the home address parts and the time zone. */
    public static class Account {
        public String street = "";
        public String city = "";
        public String state = "";
        public String zip = "";
        public String timeZone = "";
        public long homeAddressId;
    }

    /** One place of the search table. */
    private static class Place {
        final String name;
        final String vicinity;
        final String address;
        final double lat;
        final double lng;

        Place(String name, String vicinity, String address, double lat, double lng) {
            this.name = name;
            this.vicinity = vicinity;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final Place[] PLACES = {
        new Place("Lincoln Elementary School", "1200 Maple Ave, Springfield", "1200 Maple Ave, Springfield, IL 62704, USA", 39.7851, -89.6702),
        new Place("Washington Middle School", "2300 Oak St, Springfield", "2300 Oak St, Springfield, IL 62702, USA", 39.8103, -89.6431),
        new Place("Springfield High School", "101 S Lewis St, Springfield", "101 S Lewis St, Springfield, IL 62704, USA", 39.7990, -89.6760),
        new Place("Riverside Soccer Fields", "40 River Rd, Springfield", "40 River Rd, Springfield, IL 62702, USA", 39.8262, -89.6245),
        new Place("Central Public Library", "326 S 7th St, Springfield", "326 S 7th St, Springfield, IL 62701, USA", 39.7984, -89.6482),
        new Place("Sunny Days Daycare", "815 Elm St, Springfield", "815 Elm St, Springfield, IL 62703, USA", 39.7712, -89.6398),
        new Place("Westside Swim Center", "2900 Iles Ave, Springfield", "2900 Iles Ave, Springfield, IL 62704, USA", 39.7805, -89.6935),
        new Place("Lincoln Park Playground", "1601 N Grand Ave, Springfield", "1601 N Grand Ave, Springfield, IL 62702, USA", 39.8184, -89.6511),
        new Place("Hillside Music School", "77 Hill St, Chatham", "77 Hill St, Chatham, IL 62629, USA", 39.6762, -89.7043),
        new Place("Chatham Elementary School", "525 E Plummer Blvd, Chatham", "525 E Plummer Blvd, Chatham, IL 62629, USA", 39.6725, -89.6967),
    };

    private final KangoServer server;
    private long nextChildId = 501;
    private long nextAddressId = 701;
    private long nextImage = 1;
    public final Map<Long, Child> children = new LinkedHashMap<>();
    public final Map<Long, Address> addresses = new LinkedHashMap<>();
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** Uploaded images by the URL they are served under. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();

    Family(KangoServer server) {
        this.server = server;

        server.signedIn("user/child/list", (call, reply) -> {
            KangoServer.ownId(call, 0);
            JsonArray list = new JsonArray();
            for (Child child : children(call.user.id)) {
                list.add(childJson(child));
            }
            reply.addProperty("type", "/user/child/list");
            reply.add("collection1", list);
        });

        server.signedIn("user/child/get", (call, reply) -> {
            Child child = children.get(call.pathId(1));
            if (child == null || child.ownerId != call.pathId(0)) {
                throw new Refusal(10, "This child is no longer on the account.");
            }
            JsonArray list = new JsonArray();
            list.add(childJson(child));
            reply.addProperty("type", "/user/child/get");
            reply.add("collection1", list);
        });

        server.signedIn("user/child/add", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Child child = new Child();
            child.ownerId = call.user.id;
            fill(child, call);
            child.id = nextChildId++;
            children.put(child.id, child);
            reply.addProperty("type", "/user/child/add");
            reply.addProperty("param1", String.valueOf(child.id));
            if (!child.photo.isEmpty()) {
                reply.addProperty("param2", child.photo);
            }
            if (!child.seat.isEmpty()) {
                reply.addProperty("param3", child.seat);
            }
        });

        server.signedIn("user/child/update", (call, reply) -> {
            Child child = ownChild(call);
            Child changed = new Child();
            fill(changed, call);
            child.firstName = changed.firstName;
            child.lastName = changed.lastName;
            child.birthDate = changed.birthDate;
            child.phone = changed.phone;
            child.gender = changed.gender;
            child.photo = changed.photo;
            child.grade = changed.grade;
            child.seat = changed.seat;
            child.notes = changed.notes;
            reply.addProperty("type", "/user/child/update");
        });

        server.signedIn("user/child/delete", (call, reply) -> {
            children.remove(ownChild(call).id);
            reply.addProperty("type", "/user/child/delete");
        });

        server.signedIn("address/list", (call, reply) -> {
            KangoServer.ownId(call, 0);
            JsonArray list = new JsonArray();
            for (Address address : addresses(call.user.id)) {
                JsonObject item = new JsonObject();
                item.addProperty("listCode", String.valueOf(address.id));
                item.addProperty("listDesc", address.label);
                item.addProperty("listValue", address.address);
                if (address.lat != null && address.lng != null) {
                    item.addProperty("listValue3", String.valueOf(address.lat));
                    item.addProperty("listValue4", String.valueOf(address.lng));
                }
                list.add(item);
            }
            reply.addProperty("type", "address/list");
            reply.add("collection1", list);
        });

        server.signedIn("address/add", (call, reply) -> {
            KangoServer.ownId(call, 0);
            String label = call.text("listDesc");
            String text = call.text("listValue");
            if (label.isEmpty() || text.isEmpty()) {
                throw new Refusal(20, "An address needs a name and a street address.");
            }
            Address address = addAddress(call.user.id, label, text, number(call.text("listValue3")),
                    number(call.text("listValue4")));
            reply.addProperty("type", "address/add");
            reply.addProperty("param1", String.valueOf(address.id));
        });

        server.signedIn("UserProfileData/getAccount", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Store.User user = call.user;
            Account account = account(user.id);
            reply.addProperty("type", "UserProfileData/getAccount");
            reply.addProperty("param1", user.firstName());
            reply.addProperty("param2", user.lastName());
            if (!user.imageUrl.isEmpty()) {
                reply.addProperty("param3", user.imageUrl);
            }
            optional(reply, "param5", account.street);
            optional(reply, "param6", account.city);
            optional(reply, "param7", account.state);
            optional(reply, "param8", account.zip);
            reply.addProperty("param9", user.country == null ? "" : user.country);
            optional(reply, "param10", user.phone);
        });

        server.signedIn("UserProfileData/setAccount", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Store.User user = call.user;
            if (call.body.has("param1")) {
                if (call.text("param1").isEmpty()) {
                    throw new Refusal(30, "Your first name is required.");
                }
                user.fullName = (call.text("param1") + " " + call.text("param2")).trim();
            }
            Account account = account(user.id);
            account.street = call.text("param4");
            account.city = call.text("param5");
            account.state = call.text("param6");
            account.zip = call.text("param7");
            if (call.body.has("param8")) {
                user.country = call.text("param8");
            }
            user.phone = call.text("param9");
            if (call.body.has("param12")) {
                account.timeZone = call.text("param12");
            }
            String home = homeAddress(account);
            if (!home.isEmpty()) {
                String[] location = call.text("param10").split(",");
                Double lat = location.length == 2 ? number(location[0]) : null;
                Double lng = location.length == 2 ? number(location[1]) : null;
                Address address = addresses.get(account.homeAddressId);
                if (address == null) {
                    address = addAddress(user.id, "Home", home, lat, lng);
                    account.homeAddressId = address.id;
                } else {
                    address.address = home;
                    address.lat = lat;
                    address.lng = lng;
                }
            }
            reply.addProperty("type", "UserProfileData/setAccount");
            reply.addProperty("param1", String.valueOf(user.role));
            server.payments.homeCards(user, reply);
        });

        server.signedIn("UserProfileData/deleteProfileImage", (call, reply) -> {
            KangoServer.ownId(call, 0);
            images.remove(call.user.imageUrl);
            call.user.imageUrl = "";
            reply.addProperty("type", "UserProfileData/deleteProfileImage");
        });

        server.context("/places/", this::searchPlaces);
        server.context("/upload/image/", this::image);
    }

    /** The children of a user, in the order they were added. */
    public List<Child> children(long userId) {
        List<Child> list = new ArrayList<>();
        for (Child child : children.values()) {
            if (child.ownerId == userId) {
                list.add(child);
            }
        }
        return list;
    }

    /** The saved addresses of a user, in the order they were added. */
    public List<Address> addresses(long userId) {
        List<Address> list = new ArrayList<>();
        for (Address address : addresses.values()) {
            if (address.ownerId == userId) {
                list.add(address);
            }
        }
        return list;
    }

    /** Adds a child to a user's account. */
    public Child addChild(long ownerId, String firstName, String lastName, char seat) {
        synchronized (server.store) {
            Child child = new Child();
            child.id = nextChildId++;
            child.ownerId = ownerId;
            child.firstName = firstName;
            child.lastName = lastName;
            child.seat = String.valueOf(seat);
            children.put(child.id, child);
            return child;
        }
    }

    /** Saves an address for a user; the same address text saved again keeps its entry and id. */
    public Address addAddress(long ownerId, String label, String text, Double lat, Double lng) {
        synchronized (server.store) {
            for (Address known : addresses(ownerId)) {
                if (known.address.equalsIgnoreCase(text)) {
                    known.label = label;
                    return known;
                }
            }
            Address address = new Address();
            address.id = nextAddressId++;
            address.ownerId = ownerId;
            address.label = label;
            address.address = text;
            address.lat = lat;
            address.lng = lng;
            addresses.put(address.id, address);
            return address;
        }
    }

    /** The account details of a user, made empty on first use. */
    public Account account(long userId) {
        synchronized (server.store) {
            return accounts.computeIfAbsent(userId, id -> new Account());
        }
    }

    private Child ownChild(Call call) throws Refusal {
        KangoServer.ownId(call, 0);
        Child child = call.parts.length > 1 ? children.get(call.pathId(1)) : null;
        if (child == null || child.ownerId != call.user.id) {
            throw new Refusal(10, "This child is no longer on the account.");
        }
        return child;
    }

    /** Takes the child's fields from an add or update body; fields the app leaves out are empty. */
    private static void fill(Child child, Call call) throws Refusal {
        child.firstName = call.text("listValue4");
        if (child.firstName.isEmpty()) {
            throw new Refusal(11, "The child's first name is required.");
        }
        child.birthDate = call.text("listValue3");
        if (!child.birthDate.isEmpty() && age(child.birthDate) == null) {
            throw new Refusal(12, "The birth date " + child.birthDate + " is not a past date.");
        }
        child.seat = call.text("listValue9");
        child.phone = call.text("listValue2");
        child.lastName = call.text("listValue5");
        child.gender = call.text("listValue6");
        child.photo = call.text("listValue7");
        child.grade = call.text("listValue8");
        child.notes = call.text("listValue10");
    }

    private static JsonObject childJson(Child child) {
        JsonObject item = new JsonObject();
        item.addProperty("listCode", child.id);
        item.addProperty("listDesc", child.name());
        optional(item, "listValue2", child.phone);
        optional(item, "listValue3", child.birthDate);
        optional(item, "listValue4", child.firstName);
        optional(item, "listValue5", child.lastName);
        optional(item, "listValue6", child.gender);
        optional(item, "listValue7", child.photo);
        optional(item, "listValue8", child.grade);
        optional(item, "listValue9", child.seat);
        optional(item, "listValue10", child.notes);
        if (!child.birthDate.isEmpty()) {
            item.addProperty("listValue11", age(child.birthDate));
        }
        return item;
    }

    /** "7" for seven years, "5 months" under a year; null when the date is not a past date. */
    static String age(String birthDate) {
        LocalDate born;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            format.setLenient(false);
            born = format.parse(birthDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (ParseException e) {
            return null;
        }
        if (born.isAfter(LocalDate.now())) {
            return null;
        }
        Period age = Period.between(born, LocalDate.now());
        return age.getYears() > 0 ? String.valueOf(age.getYears()) : age.getMonths() + " months";
    }

    private static String homeAddress(Account account) {
        StringBuilder text = new StringBuilder(account.street);
        for (String part : new String[] {account.city, account.state + " " + account.zip}) {
            if (!part.trim().isEmpty()) {
                text.append(text.length() > 0 ? ", " : "").append(part.trim());
            }
        }
        return text.toString();
    }

    private static void optional(JsonObject object, String name, String value) {
        if (value != null && !value.isEmpty()) {
            object.addProperty(name, value);
        }
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * GET textsearch/json?query=...: the places whose name and address hold every word of the query.
     * GET search/json?location=lat,lng&radius=metres: the places within radius (1000 m if not given) of location.
     */
    private void searchPlaces(HttpExchange exchange) throws IOException {
        // Only query, location and radius are read. Any other parameter is ignored, including key,
        // which the Google Places web service requires; without a key it answers REQUEST_DENIED.
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String query = params.getOrDefault("query", "").trim();
        String[] words = query.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        String[] location = params.getOrDefault("location", "").split(",");
        Double lat = location.length == 2 ? number(location[0]) : null;
        Double lng = location.length == 2 ? number(location[1]) : null;
        // Radius falls back to 1000 metres here. Google's nearby search instead requires radius
        // unless rankby=distance is given.
        Double radius = number(params.getOrDefault("radius", "1000"));
        JsonArray results = new JsonArray();
        // Matches come back in table order, with no relevance ranking and no next_page_token, so
        // every match arrives in one reply. Google ranks text search results and pages them.
        for (Place place : PLACES) {
            boolean found;
            if (path.endsWith("/textsearch/json")) {
                String text = (place.name + " " + place.address).toLowerCase(Locale.US);
                found = !query.isEmpty();
                for (String word : words) {
                    found &= text.contains(word);
                }
            } else {
                found = path.endsWith("/search/json") && lat != null && lng != null && radius != null
                        && distance(lat, lng, place.lat, place.lng) <= radius;
            }
            if (found) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", place.lat);
                point.addProperty("lng", place.lng);
                JsonObject geometry = new JsonObject();
                geometry.add("location", point);
                // Each result carries only name, formatted_address, vicinity and
                // geometry.location, whichever search was made. Real Places results also carry
                // fields such as place_id.
                JsonObject result = new JsonObject();
                result.addProperty("name", place.name);
                result.addProperty("formatted_address", place.address);
                result.addProperty("vicinity", place.vicinity);
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The distance in metres between two points on the earth (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * POST <kind>/<id>?type=jpeg with JPEG bytes from a signed-in user: keeps the bytes and answers their URL in the
     * header doneville-filename. A child or profile upload must carry the caller's own id; a profile upload becomes
     * the user's picture. GET of that URL serves the bytes back.
     */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/upload/image/".length());
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] bytes;
            synchronized (server.store) {
                bytes = images.get(server.base("/upload/image/") + path);
            }
            send(exchange, bytes == null ? 404 : 200, "image/jpeg", bytes == null ? new byte[0] : bytes);
            return;
        }
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String[] parts = path.split("/");
        synchronized (server.store) {
            Store.User user = server.store.userBySession(exchange.getRequestHeaders().getFirst("DoneVille-session-id"));
            if (user == null) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            boolean own = parts.length == 2 && parts[1].equals(String.valueOf(user.id));
            if (parts.length != 2 || (!own && ("child".equals(parts[0]) || "profile".equals(parts[0])))) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8) {
                send(exchange, 415, "text/plain", new byte[0]);
                return;
            }
            String url = server.base("/upload/image/") + "files/" + parts[0] + "-" + parts[1] + "-" + nextImage++ + ".jpg";
            images.put(url, bytes);
            if ("profile".equals(parts[0])) {
                user.imageUrl = url;
            }
            exchange.getResponseHeaders().add("doneville-filename", url);
        }
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
