/*
 * Carries one notification from a ConvoMap to its listeners: either a set of changed items or a
 * member list, plus success, reason and request id. Every field except context is final. The
 * shorter constructors fill in defaults: success true, reason -1, and an empty shared collection
 * for whichever payload is absent.
 */
package com.hcl.sametime.convomap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConvoMapEvent {

	private final int reason;
	private final ConvoMap convoMap;
	private final Set<ConvoItem> updateSet;
	private final List<Object> memberList;
	private final Type type;
	private final boolean success;
	private final int requestId;
	private final Boolean fullUpdate;

	/**
	 * The only mutable field; it is set after construction and shown by toString.
	 */
	private String context = null;

	/**
	 * Shared zero-capacity defaults given to every event built without that payload, so the
	 * set-based constructors never leave either collection null.
	 */
	private static final HashSet<ConvoItem> DEFAULT_SET = new HashSet<ConvoItem>(0);
	private static final ArrayList<Object> DEFAULT_LIST= new ArrayList<Object>(0);

	public enum Type {
		INIT_STATUS, UPDATE, REMOVE, MEMBERS, TAGS, READ
	}

	/**
	 * Set-based form: requestId is fixed at -1 and the member list is the shared empty list.
	 */
	public ConvoMapEvent(Type type, ConvoMap convoMap, Set<ConvoItem> updateSet, boolean success, int reason,
			Boolean fullUpdate) {
		this.convoMap = convoMap;
		this.memberList = ConvoMapEvent.DEFAULT_LIST;
		this.updateSet = updateSet != null ? updateSet : ConvoMapEvent.DEFAULT_SET;
		this.type = type;
		this.reason = reason;
		this.success = success;
		this.fullUpdate = fullUpdate;
		this.requestId = -1;
	}

	/**
	 * The member list is stored as given and may be null; full update is always false here.
	 */
	public ConvoMapEvent(Type type, ConvoMap convoMap, List<Object> memberList, boolean success, int reason, int requestId) {
		this.convoMap = convoMap;
		this.memberList = memberList;
		this.updateSet = ConvoMapEvent.DEFAULT_SET;
		this.type = type;
		this.reason = reason;
		this.success = success;
		this.fullUpdate = false;
		this.requestId = requestId;
	}

	public ConvoMapEvent(Type type, ConvoMap convoMap, Set<ConvoItem> updateSet, Boolean fullUpdate) {
		this(type, convoMap, updateSet, true, -1, fullUpdate);
	}

	public ConvoMapEvent(Type type, ConvoMap convoMap, List<Object> memberList, int requestId) {
		this(type, convoMap, memberList, true, -1, requestId);
	}

	public ConvoMapEvent(Type type, ConvoMap convoMap, boolean success, int reason) {
		// Routes to the set-based constructor with no update set, so the event carries the shared
		// empty set and a null fullUpdate.
		this(type, convoMap, (Set) null, success, reason, null);
	}

	public ConvoMapEvent(Type type, ConvoMap convoMap) {
		this(type, convoMap, (Set) null, true, -1, null);
	}

	public Set<ConvoItem> getUpdateSet() {
		return updateSet;
	}

	public List<Object> getMemberList() {
		return memberList;
	}

	public ConvoMap getConvoMap() {
		return convoMap;
	}

	public Type getType() {
		return type;
	}

	public int getReason() {
		return reason;
	}

	public int getRequestId() {
		return requestId;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Returns null for events built without a fullUpdate flag, and unboxing that null throws
	 * NullPointerException.
	 */
	public Boolean isFullUpdate() {
		return this.fullUpdate;
	}
	
	@Override
	public String toString() {
		return "ConvoMapEvent: type[" + type + "] reason[" + reason + "] success[" + success + "] context[" + context
				+ "] fullUpdate[" + fullUpdate + "]";
	}
}
