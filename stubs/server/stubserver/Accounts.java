/*
 * The stand-in server's account endpoints: sign-up, login, forgot password, device registration
 * and logout.
 */
package stubserver;

import com.google.gson.JsonObject;

import stubserver.KangoServer.Call;
import stubserver.KangoServer.Refusal;

final class Accounts {

    private Accounts() { }

    static void register(KangoServer server) {
        Store store = server.store;

        server.open("register/v2", (call, reply) -> {
            String fullName = call.text("fullName");
            String email = call.text("emailAddress");
            String password = call.text("password");
            if (fullName.isEmpty() || email.isEmpty() || password.isEmpty()) {
                throw new Refusal(1, "Full name, email address and password are required.");
            }
            if (!email.contains("@")) {
                throw new Refusal(2, "This email address is invalid.");
            }
            if (store.userByEmail(email) != null) {
                throw new Refusal(3, "An account with this email address exists already.");
            }
            Store.User user = store.addUser(fullName, email, password);
            user.phone = call.text("phoneNumber");
            user.country = call.text("country");
            user.referralCode = call.text("referralCode");
            store.newSession(user);
            reply.addProperty("type", "register/v2");
            session(user, reply);
            reply.addProperty("param5", "false");
            reply.addProperty("param6", user.fullName);
            reply.addProperty("param7", user.imageUrl);
            reply.addProperty("param8", String.valueOf(user.userType));
            server.payments.homeCards(user, reply);
        });

        server.open("login/v2", (call, reply) -> {
            String email = call.text("emailAddress");
            long userId = call.body.has("userId") ? call.body.get("userId").getAsLong() : 0;
            Store.User user = userId != 0 ? store.users.get(userId) : store.userByEmail(email);
            if (user == null || (userId != 0 && !email.isEmpty() && !user.email.equalsIgnoreCase(email))
                    || !call.text("password").equals(user.password)) {
                throw new Refusal(4, "The email address or password is incorrect.");
            }
            store.newSession(user);
            user.lastDevice = call.text("deviceInfo");
            reply.addProperty("type", "login/v2");
            session(user, reply);
            reply.addProperty("param5", user.fullName);
            reply.addProperty("param6", user.imageUrl);
            reply.addProperty("param7", String.valueOf(user.userType));
            server.payments.homeCards(user, reply);
        });

        server.open("user/forgotpassword", (call, reply) -> {
            Store.User user = store.userByEmail(call.text("emailAddress"));
            if (user == null) {
                throw new Refusal(5, "No account uses this email address.");
            }
            user.passwordResets++;
            reply.addProperty("type", "user/forgotpassword");
            reply.addProperty("desc", "Password reset instructions have been sent to " + user.email);
        });

        // Logout (SettingsActivity): forgets the device and ends the session. Before "updateDeviceId",
        // which would take this path too.
        server.signedIn("updateDeviceId/delete", (call, reply) -> {
            KangoServer.ownId(call, 0);
            call.user.devices.removeIf(device -> device.pushId.equals(call.text("listDesc")));
            call.user.sessionId = null;
            reply.addProperty("type", "updateDeviceId/delete");
        });

        server.signedIn("updateDeviceId", (call, reply) -> {
            KangoServer.ownId(call, 0);
            String pushId = call.text("listDesc");
            if (pushId.isEmpty()) {
                throw new Refusal(6, "No device id was given.");
            }
            Store.Device device = null;
            for (Store.Device known : call.user.devices) {
                if (known.pushId.equals(pushId) || known.pushId.equals(call.text("listValue4"))) {
                    device = known;
                }
            }
            if (device == null) {
                device = new Store.Device();
                call.user.devices.add(device);
            }
            device.previousId = device.pushId;
            device.pushId = pushId;
            device.model = call.text("listValue2");
            device.platform = call.text("listValue3");
        });
    }

    private static void session(Store.User user, JsonObject reply) {
        reply.addProperty("param1", String.valueOf(user.id));
        reply.addProperty("param2", user.sessionId);
        reply.addProperty("param3", user.firstName());
        reply.addProperty("param4", user.lastName());
        reply.addProperty("param12", String.valueOf(user.role));
    }
}
