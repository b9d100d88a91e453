/*
 * The stand-in server's payments, payment methods, paid services and provider profiles.
 *
 * Fares: each paid task has a fare record (quote), which the tasks area hands in when it creates
 * the task. Payment methods: the cards a user saved, the last one is the card on file. A card is
 * known by the Stripe payment method id that the app sends; where the real server would ask Stripe
 * for the card's brand, last 4 and expiry, this one reads them from the id, which the Stripe
 * stand-in writes as pm_<brand>_<last 4>_<MMYY>_<n>. Receipts are served as small web pages on
 * /receipt/<payment id> of this host.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

public class Payments {

    /** The Stripe publishable key this server hands the app. */
    public static final String PUBLISHABLE_KEY = "pk_test_kango_standin";
    /** Charged on every paid task, beside its fare. */
    public static final int BOOKING_FEE_CENTS = 200;
    /** The role of a user who signed up for paid services: home then goes straight to a paid request. */
    public static final int SIGNED_UP_ROLE = 4;

    public static class Fare {
        public long taskId;
        public long ownerId;
        public String title;
        public int fareCents;
    }

    public static class Card {
        public String id;
        /** As the app matches it (visa, mastercard, ...), and as it is shown. */
        public String brand;
        public String brandName;
        public String last4;
        public String expiry;
    }

    public static class Payment {
        public long id;
        public long userId;
        public long taskId;
        public String title;
        public int amountCents;
        public int tipCents;
        public Card card;
        public Date time;
        public String note;
    }

    public static class Service {
        public String name;
        public String iconUrl;
        public int rateCents;
        public String unit;

        public Service(String name, int rateCents, String unit) {
            this.name = name;
            this.rateCents = rateCents;
            this.unit = unit;
        }
    }

    public static class Provider {
        public Store.User user;
        public String city;
        public String state;
        public String travel;
        public String bio;
        public String coverUrl;
        public final List<Service> services = new ArrayList<>();
        public final List<Store.User> team = new ArrayList<>();
        /** The stars (1 to 5) of each review. */
        public final List<Integer> reviews = new ArrayList<>();
    }

    private static final Pattern METHOD_ID = Pattern.compile("pm_([a-z]+)_([0-9]{4})_([0-9]{2})([0-9]{2})_[0-9]+");

    private final KangoServer server;
    private long nextPaymentId = 1;
    private long nextSetupId = 1;
    public final Map<Long, Fare> fares = new LinkedHashMap<>();
    public final Map<Long, List<Card>> cards = new LinkedHashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    public final Map<Long, Provider> providers = new LinkedHashMap<>();
    /** The service (C or R) each user last looked at, and the sign-up type they started for it. */
    public final Map<Long, String> signupService = new LinkedHashMap<>();
    public final Map<Long, String> pendingSignup = new LinkedHashMap<>();
    /** The services (C and/or R) each user signed up for. */
    public final Map<Long, String> signedUp = new LinkedHashMap<>();
    /** The services offered: price of a sitting hour or a ride. */
    public final Map<String, Service> rates = new LinkedHashMap<>();

    Payments(KangoServer server) {
        this.server = server;
        rates.put("C", new Service("Kango Sitters", 1800, "hour"));
        rates.put("R", new Service("Kango Drivers", 900, "ride"));

        server.signedIn("payment/get/pre", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Fare fare = unpaidFare(call);
            reply.addProperty("type", "payment/get/pre");
            reply.addProperty("param1", fare.title);
            reply.addProperty("param4", "Total");
            JsonArray rows = new JsonArray();
            rows.add(row("Original", "Fare", fare.fareCents));
            rows.add(row("Book", "Booking fee", BOOKING_FEE_CENTS));
            rows.add(row("Tip", "Tip", 0));
            reply.add("collection1", rows);
            savedCard(call.user, reply);
        });

        server.signedIn("payment/get/precc3", (call, reply) -> {
            KangoServer.ownId(call, 0);
            boolean wizard = call.parts.length > 1 && !"UC".equals(call.parts[1]);
            reply.addProperty("type", "payment/get/precc3");
            reply.addProperty("param1", "Payment method");
            reply.addProperty("param2", card(call.user.id) == null
                    ? "Add a card. It is charged only when you pay for a ride or a sitting."
                    : "This card is charged when you pay for a ride or a sitting.");
            reply.addProperty("param4", wizard ? "Save and Continue" : "Save");
            savedCard(call.user, reply);
            reply.addProperty("param16", newSetupId(call.user));
            reply.addProperty("param17", PUBLISHABLE_KEY);
        });

        server.signedIn("payment/get/setupcc", (call, reply) -> {
            KangoServer.ownId(call, 0);
            reply.addProperty("type", "payment/get/setupcc");
            reply.addProperty("param1", newSetupId(call.user));
            reply.addProperty("param2", PUBLISHABLE_KEY);
        });

        server.signedIn("payment/setcc", (call, reply) -> {
            KangoServer.ownId(call, 0);
            chosenCard(call);
            String service = pendingSignup.remove(call.user.id) != null ? signupService.get(call.user.id) : null;
            if (service != null) {
                signUp(call.user, service);
            }
            reply.addProperty("type", "payment/setcc");
            reply.addProperty("param2", String.valueOf(call.user.role));
        });

        server.signedIn("payment/set2", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Fare fare = unpaidFare(call);
            int tip = cents(call.text("param5"));
            if (tip < 0) {
                throw new Refusal(8, "The tip isn't a valid amount.");
            }
            if (cents(call.text("param3")) != fare.fareCents + BOOKING_FEE_CENTS + tip) {
                throw new Refusal(9, "The amount doesn't match the fare of this request. Please check the total.");
            }
            Card card = chosenCard(call);
            Payment payment = charge(call.user, fare, tip, card);
            payment.note = call.text("param11");
            reply.addProperty("type", "payment/set2");
            reply.addProperty("param1", "Thank you! " + dollars(payment.amountCents) + " was charged to your "
                    + card.brandName + " card ending in " + card.last4 + ".");
            reply.addProperty("param2", String.valueOf(call.user.role));
        });

        server.signedIn("payment/list", (call, reply) -> {
            KangoServer.ownId(call, 0);
            JsonArray rows = new JsonArray();
            for (int i = payments.size() - 1; i >= 0; i--) {
                Payment payment = payments.get(i);
                if (payment.userId == call.user.id) {
                    JsonObject row = new JsonObject();
                    row.addProperty("listDesc", payment.title);
                    row.addProperty("listValue", plain(payment.amountCents));
                    row.addProperty("listValue2", utc(payment.time));
                    row.addProperty("listValue3", receiptUrl(payment));
                    row.addProperty("listValue4", (payment.tipCents > 0 ? "Tip " + dollars(payment.tipCents) + ", " : "")
                            + payment.card.brandName + " ending in " + payment.card.last4);
                    rows.add(row);
                }
            }
            reply.addProperty("type", "payment/list");
            reply.add("collection1", rows);
        });

        server.signedIn("payment/get/signup2", (call, reply) -> {
            KangoServer.ownId(call, 0);
            String service = call.parts.length > 1 && "C".equals(call.parts[1]) ? "C" : "R";
            signupService.put(call.user.id, service);
            Service rate = rates.get(service);
            Card card = card(call.user.id);
            reply.addProperty("type", "payment/get/signup2");
            reply.addProperty("param13", rate.name);
            reply.addProperty("param1", "Book " + rate.name + " in a few taps");
            reply.addProperty("param4", "C".equals(service) ? "Sitting" : "Ride");
            reply.addProperty("param5", dollars(rate.rateCents) + " / " + rate.unit);
            reply.addProperty("param7", "Booking fee");
            reply.addProperty("param8", dollars(BOOKING_FEE_CENTS));
            if (signedUp.getOrDefault(call.user.id, "").contains(service)) {
                reply.addProperty("param2", "You are signed up for " + rate.name + ".");
                reply.addProperty("param10", "Close");
                reply.addProperty("param11", "OK");
            } else if (card != null) {
                reply.addProperty("param2", "Your " + card.brandName + " card ending in " + card.last4 + " will be charged.");
                reply.addProperty("param10", "Sign up");
                reply.addProperty("param11", "PA");
            } else {
                reply.addProperty("param2", "Add a card to sign up.");
                reply.addProperty("param10", "Add a card");
                reply.addProperty("param11", "CC");
            }
            reply.addProperty("param12", String.valueOf(call.user.role));
        });

        server.signedIn("payment/set/signup2", (call, reply) -> {
            KangoServer.ownId(call, 0);
            String type = call.parts.length > 1 ? call.parts[1] : "";
            String service = signupService.get(call.user.id);
            if (service == null) {
                throw new Refusal(10, "Please choose a service first.");
            }
            reply.addProperty("type", "payment/set/signup2");
            if ("CC".equals(type) || "IC".equals(type)) {
                // The sign-up completes when the card is saved (payment/setcc).
                pendingSignup.put(call.user.id, type);
                reply.addProperty("param11", type);
            } else if ("PA".equals(type)) {
                Card card = card(call.user.id);
                if (card == null) {
                    throw new Refusal(11, "Please add a card first.");
                }
                signUp(call.user, service);
                reply.addProperty("param1", "You are signed up for " + rates.get(service).name + ".");
                reply.addProperty("param2", "Your " + card.brandName + " card ending in " + card.last4 + " will be charged.");
                reply.addProperty("param10", "Close");
                reply.addProperty("param11", "OK");
            } else {
                throw new Refusal(12, "Unknown sign-up type " + type);
            }
            reply.addProperty("param12", String.valueOf(call.user.role));
        });

        server.signedIn("UserProfileData/provider/get", (call, reply) -> {
            KangoServer.ownId(call, 0);
            Provider provider = call.parts.length > 1 ? providers.get(call.pathId(1)) : null;
            if (provider == null) {
                throw new Refusal(13, "This provider was not found.");
            }
            reply.addProperty("type", "UserProfileData/provider/get");
            reply.addProperty("param1", provider.user.fullName);
            addIfSet(reply, "param2", provider.user.imageUrl);
            addIfSet(reply, "param3", provider.city);
            addIfSet(reply, "param4", provider.state);
            addIfSet(reply, "param5", provider.travel);
            addIfSet(reply, "param6", provider.bio);
            addIfSet(reply, "param10", provider.coverUrl);
            Service cheapest = null;
            JsonArray services = new JsonArray();
            for (Service service : provider.services) {
                JsonObject row = new JsonObject();
                row.addProperty("listDesc", service.name + ", " + dollars(service.rateCents) + " / " + service.unit);
                addIfSet(row, "listCode", service.iconUrl);
                services.add(row);
                if (cheapest == null || service.rateCents < cheapest.rateCents) {
                    cheapest = service;
                }
            }
            if (cheapest != null) {
                reply.addProperty("param9", "Starting from " + dollars(cheapest.rateCents) + " / " + cheapest.unit);
            }
            if (!provider.reviews.isEmpty()) {
                int sum = 0;
                for (int stars : provider.reviews) {
                    sum += stars;
                }
                reply.addProperty("param11", String.format(Locale.US, "%.1f stars, %d review%s",
                        sum / (double) provider.reviews.size(), provider.reviews.size(), provider.reviews.size() == 1 ? "" : "s"));
            }
            reply.add("collection2", services);
            JsonArray team = new JsonArray();
            for (Store.User member : provider.team) {
                JsonObject row = new JsonObject();
                row.addProperty("displayName", member.fullName);
                addIfSet(row, "imageUrl", member.imageUrl);
                team.add(row);
            }
            reply.add("users", team);
        });

        server.context("/receipt/", this::receipt);
    }

    /** Records the fare of a paid task (called by the tasks area when it creates or re-prices one). */
    public void quote(long taskId, long ownerId, String title, int fareCents) {
        Fare fare = new Fare();
        fare.taskId = taskId;
        fare.ownerId = ownerId;
        fare.title = title;
        fare.fareCents = fareCents;
        fares.put(taskId, fare);
    }

    public boolean paid(long taskId) {
        return paymentFor(taskId) != null;
    }

    public Payment paymentFor(long taskId) {
        for (Payment payment : payments) {
            if (payment.taskId == taskId) {
                return payment;
            }
        }
        return null;
    }

    /** The user's card on file, or null. */
    public Card card(long userId) {
        List<Card> saved = cards.get(userId);
        return saved == null || saved.isEmpty() ? null : saved.get(saved.size() - 1);
    }

    /** Saves a card by its payment method id and makes it the card on file. */
    public Card saveCard(Store.User user, String methodId) throws Refusal {
        Matcher matcher = METHOD_ID.matcher(methodId);
        if (!matcher.matches()) {
            throw new Refusal(7, "This card can't be used. Please enter another card.");
        }
        Card card = new Card();
        card.id = methodId;
        card.brand = matcher.group(1);
        card.brandName = card.brand.equals("americanexpress") ? "American Express"
                : card.brand.substring(0, 1).toUpperCase(Locale.US) + card.brand.substring(1);
        card.last4 = matcher.group(2);
        card.expiry = matcher.group(3) + "/" + matcher.group(4);
        cards.computeIfAbsent(user.id, id -> new ArrayList<>()).add(card);
        return card;
    }

    /** Charges the fare, the booking fee and the tip to the card. */
    public Payment charge(Store.User user, Fare fare, int tipCents, Card card) {
        Payment payment = new Payment();
        payment.id = nextPaymentId++;
        payment.userId = user.id;
        payment.taskId = fare.taskId;
        payment.title = fare.title;
        payment.tipCents = tipCents;
        payment.amountCents = fare.fareCents + BOOKING_FEE_CENTS + tipCents;
        payment.card = card;
        payment.time = new Date();
        payments.add(payment);
        return payment;
    }

    public Provider addProvider(Store.User user) {
        Provider provider = new Provider();
        provider.user = user;
        providers.put(user.id, provider);
        return provider;
    }

    /**
     * What the home tab shows, sent on login and with the account: param14 is
     * "state;title1;icon1;link1;title2;icon2;link2" and users the photos of the sitters and drivers.
     * The state is '5' (care offered: a family arranges playdates, a signed-up user books sitters
     * once signed up for them) or '4'. A card offers each paid service that a provider gives, with
     * that provider's photo.
     */
    public void homeCards(Store.User user, JsonObject reply) {
        boolean care = user.role <= 0 || signedUp.getOrDefault(user.id, "").contains("C");
        StringBuilder links = new StringBuilder(care ? "5" : "4");
        for (String kind : rates.keySet()) {
            for (Provider provider : providers.values()) {
                boolean offered = false;
                for (Service service : provider.services) {
                    String name = service.name.toLowerCase();
                    offered |= kind.equals(name.contains("ride") || name.contains("driv") ? "R" : "C");
                }
                if (offered && provider.user.id != user.id) {
                    links.append(';').append("Book ").append(rates.get(kind).name).append(';')
                            .append(provider.user.imageUrl).append(';').append("C".equals(kind) ? "paidcare" : "paidride");
                    break;
                }
            }
        }
        JsonArray users = new JsonArray();
        for (Provider provider : providers.values()) {
            if (provider.user.id != user.id && !provider.user.imageUrl.isEmpty()) {
                JsonObject photo = new JsonObject();
                photo.addProperty("imageUrl", provider.user.imageUrl);
                users.add(photo);
            }
        }
        reply.addProperty("param14", links.toString());
        if (users.size() > 0) {
            reply.add("users", users);
        }
    }

    /** groups/users/<uid>/-999, handed on by the social area's groups/users: the sitters and drivers the user can book. */
    public void driversAndSitters(Call call, JsonObject reply) throws Refusal {
        KangoServer.ownId(call, 0);
        JsonArray users = new JsonArray();
        for (Provider provider : providers.values()) {
            if (provider.user.id == call.user.id) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("userId", provider.user.id);
            row.addProperty("displayName", provider.user.fullName);
            addIfSet(row, "imageUrl", provider.user.imageUrl);
            StringBuilder offers = new StringBuilder();
            for (Service service : provider.services) {
                offers.append(offers.length() > 0 ? ", " : "").append(service.name);
            }
            row.addProperty("description", offers.toString());
            users.add(row);
        }
        reply.addProperty("type", "/groups/users");
        reply.addProperty("param1", "-999");
        reply.addProperty("param3", users.size() + " sitters and drivers");
        reply.add("users", users);
    }

    private Fare unpaidFare(Call call) throws Refusal {
        Fare fare = call.parts.length > 1 ? fares.get(call.pathId(1)) : null;
        if (fare == null || fare.ownerId != call.user.id) {
            throw new Refusal(5, "This request was not found.");
        }
        if (paid(fare.taskId)) {
            throw new Refusal(6, "This request has been paid already.");
        }
        return fare;
    }

    /** param1 "Yes" brings a new card in param12; "No" keeps the card on file. */
    private Card chosenCard(Call call) throws Refusal {
        if ("Yes".equals(call.text("param1"))) {
            return saveCard(call.user, call.text("param12"));
        }
        Card card = card(call.user.id);
        if (card == null) {
            throw new Refusal(7, "No card is on file. Please enter a card.");
        }
        return card;
    }

    private void savedCard(Store.User user, JsonObject reply) {
        Card card = card(user.id);
        if (card != null) {
            reply.addProperty("param12", card.brand);
            reply.addProperty("param13", card.last4);
            reply.addProperty("param14", card.expiry);
        }
    }

    private void signUp(Store.User user, String service) {
        String services = signedUp.getOrDefault(user.id, "");
        if (!services.contains(service)) {
            signedUp.put(user.id, services + service);
        }
        user.role = SIGNED_UP_ROLE;
    }

    /**
     * The setup id is made up locally from the user id and a counter rather than created by
     * Stripe, so user 7's first one is seti_7_1 and Stripe has no record of it.
     */
    private String newSetupId(Store.User user) {
        return "seti_" + user.id + "_" + nextSetupId++;
    }

    private String receiptUrl(Payment payment) {
        return server.base("/receipt/") + payment.id;
    }

    private void receipt(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/receipt/".length());
        Payment found = null;
        synchronized (server.store) {
            for (Payment payment : payments) {
                if (String.valueOf(payment.id).equals(id)) {
                    found = payment;
                }
            }
        }
        String page = found == null ? "<html><body><p>No such receipt.</p></body></html>"
                : "<html><body><h2>" + found.title + "</h2><p>Fare and booking fee "
                + dollars(found.amountCents - found.tipCents) + "<br>Tip " + dollars(found.tipCents) + "<br>Total "
                + dollars(found.amountCents) + "</p><p>Charged on " + utc(found.time) + " UTC to the " + found.card.brandName
                + " card ending in " + found.card.last4 + "</p></body></html>";
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(found == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject row(String code, String desc, int cents) {
        JsonObject row = new JsonObject();
        row.addProperty("listCode", code);
        row.addProperty("listDesc", desc);
        row.addProperty("listValue", plain(cents));
        return row;
    }

    private static void addIfSet(JsonObject object, String name, String value) {
        if (value != null && !value.isEmpty()) {
            object.addProperty(name, value);
        }
    }

    /** An amount such as "14.50" in cents; -1 when it isn't one. */
    private static int cents(String amount) {
        try {
            return new java.math.BigDecimal(amount).movePointRight(2).intValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String plain(int cents) {
        return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    private static String dollars(int cents) {
        return "$" + plain(cents);
    }

    private static String utc(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
