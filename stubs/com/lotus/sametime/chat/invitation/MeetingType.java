package com.lotus.sametime.chat.invitation;

/**
 * Stand-in for the messaging toolkit's meeting type: its code.
 */
public class MeetingType {
	private final int value;

	public MeetingType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
