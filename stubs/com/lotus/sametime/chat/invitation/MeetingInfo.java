/*
 * Keeps the six meeting values given to its constructor and returns each as given.
 */
package com.lotus.sametime.chat.invitation;

/**
 * Stand-in for the messaging toolkit's meeting information: plain data.
 */
public class MeetingInfo {
	private final MeetingType type;
	private final String name;
	private final String displayName;
	private final String password;
	private final String placeName;
	private final boolean oneOnOne;

	public MeetingInfo(MeetingType type, String name, String displayName, String password, String placeName,
			boolean oneOnOne) {
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		this.password = password;
		this.placeName = placeName;
		this.oneOnOne = oneOnOne;
	}

	public MeetingType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPassword() {
		return password;
	}

	public String getPlaceName() {
		return placeName;
	}

	public boolean is1on1() {
		return oneOnOne;
	}
}
