/*
 * Keeps four numbers and returns each as given.
 */
package com.lotus.sametime.loginattribute;

/**
 * Stand-in for the messaging toolkit's login attribute event: plain data.
 */
public class LoginAttributeEvent {
	private final int id;
	private final int reason;
	private final int requestId;
	private final int status;

	public LoginAttributeEvent(int id, int reason, int requestId, int status) {
		this.id = id;
		this.reason = reason;
		this.requestId = requestId;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public int getReason() {
		return reason;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getStatus() {
		return status;
	}
}
