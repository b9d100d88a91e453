package app.friends;

/**
 * Plain holder of one user's fields; nothing here checks or fills them.
 */
public class UserProfile {
	 public long id;
	 public char role;
	 public String name;
	 public char gender;
	 public String country;
	 public String email;
	 public String phone;

	 public long birthTime;
	 public long lastLoginTime;

	 public boolean active;
}
