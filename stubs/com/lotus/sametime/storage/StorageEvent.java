/*
 * Keeps eight values from its constructor and returns each as given; the lists and key array are
 * shared, not copied.
 */
package com.lotus.sametime.storage;

import com.lotus.sametime.core.types.STUser;

import java.util.List;

/**
 * Stand-in for the messaging toolkit's storage event, the outcome of a request on a user's
 * stored attributes: plain data.
 */
public class StorageEvent {
	private final int id;
	private final int requestId;
	private final int requestResult;
	private final STUser user;
	private final List<Object> attrList;
	private final int[] updatedKeys;
	private final List<Integer> unchangedList;
	private final List<Integer> failedAttrKeys;

	public StorageEvent(int id, int requestId, int requestResult, STUser user, List<Object> attrList,
			int[] updatedKeys, List<Integer> unchangedList, List<Integer> failedAttrKeys) {
		this.id = id;
		this.requestId = requestId;
		this.requestResult = requestResult;
		this.user = user;
		this.attrList = attrList;
		this.updatedKeys = updatedKeys;
		this.unchangedList = unchangedList;
		this.failedAttrKeys = failedAttrKeys;
	}

	public int getId() {
		return id;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getRequestResult() {
		return requestResult;
	}

	public STUser getSTUser() {
		return user;
	}

	public List<Object> getAttrList() {
		return attrList;
	}

	public int[] getUpdatedKeys() {
		return updatedKeys;
	}

	public List<Integer> getUnchangedList() {
		return unchangedList;
	}

	public List<Integer> getFailedAttrKeys() {
		return failedAttrKeys;
	}
}
