package app.friends;

/**
 * Plain holder of one chat list entry's fields; nothing here checks or fills them.
 */
public class UserProfile {
	 public long id;
	 public char role;
	 public String name;
	 public char chatType;
	 public String imageUrl;
	 public String messageTime;
	 public String message;

	 public long birthTime;
	 public long groupId;

	 public boolean active;
}
