/*
 * The stand-in server's state, kept in memory: users with their sessions, devices and settings.
 * Each area keeps its other records itself.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public static class Device {
        public String pushId;
        public String model;
        public String platform;
        public String previousId;
    }

    public static class User {
        public long id;
        public String fullName;
        public String email;
        public String password;
        public String phone;
        public String country;
        public String referralCode;
        public String sessionId;
        public String imageUrl = "";
        public char userType = 'P';
        public int role;
        public String lastDevice;
        public int passwordResets;
        public final List<Device> devices = new ArrayList<>();
        /** The settings the user switched (Notices), by code: 0 on / 1 off, RIT in minutes. */
        public final Map<String, Integer> settings = new LinkedHashMap<>();

        public String firstName() {
            int space = fullName.indexOf(' ');
            return space < 0 ? fullName : fullName.substring(0, space);
        }

        public String lastName() {
            int space = fullName.indexOf(' ');
            return space < 0 ? "" : fullName.substring(space + 1).trim();
        }
    }

    /** Kango itself, which the app knows as user 1: a chat with it takes messages, but it can't log in. */
    public static final long KANGO_ID = 1;

    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1001;
    public final Map<Long, User> users = new LinkedHashMap<>();

    public Store() {
        User kango = new User();
        kango.id = KANGO_ID;
        kango.fullName = "Kango";
        kango.email = "";
        users.put(kango.id, kango);
    }

    public User addUser(String fullName, String email, String password) {
        User user = new User();
        user.id = nextUserId++;
        user.fullName = fullName;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (!user.email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public User userBySession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (User user : users.values()) {
            if (sessionId.equals(user.sessionId)) {
                return user;
            }
        }
        return null;
    }

    /** Starts a new session for the user, ending the one before. */
    public String newSession(User user) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            id.append(Character.forDigit(random.nextInt(16), 16));
        }
        user.sessionId = id.toString();
        return user.sessionId;
    }
}
