/*
 * Holds one conversation entry as a mutable value object: its kind, ids, time, unread count, text,
 * partner, names, token, sequence number, tag and read lists, and a set of change markers. Package
 * code fills it through the package-private setters, while the public getters, toJsonObject and
 * toString expose it. compareTo puts newer items first and breaks ties by partner, then by hash.
 * equals and hashCode compare every field except displayName and changes. isEmpty relies on that
 * equality to detect an item that still holds only default values.
 */
package com.hcl.sametime.convomap;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class ConvoItem implements Comparable<ConvoItem> {
	/**
	 * Kinds are grouped by the P2P or NWAY prefix of the constant name, which isNway and isP2P
	 * test, so a new constant must carry one of these prefixes to count in either group.
	 */
	public enum Type {
		P2P_TEXT, P2P_RICH_TEXT, P2P_IMAGE, P2P_FT, NWAY_TEXT, NWAY_RICH_TEXT, NWAY_IMAGE, NWAY_FT, NWAY_NOTIF;

		boolean isNway() {
			return name().startsWith("NWAY");
		}

		boolean isP2P() {
			return name().startsWith("P2P");
		}
	}

	private static final boolean SERIALIZE_JSON = false;

	private static final ConvoItem EMPTY = new ConvoItem();

	/**
	 * The no-argument constructor leaves this null. isP2P and isNway guard against that, but
	 * toJsonObject calls name() on it and throws until setType runs.
	 */
	private Type type;

	/**
	 * All strings start empty and the boxed numbers start at zero, so type is the only null in a
	 * fresh item; isEmpty compares against exactly these defaults.
	 */
	private String uid = "";
	private String sessionId = "";
	private Long time = 0L;
	private Long unreadCount = 0L;
	private String reaction = "";
	private String message = "";
	private String recipient = "";
	private String name = "";
	private String displayName = "";
	private String token = "";

	private Long seqNum = 0L;

	/**
	 * Tags and read are JSON arrays typed as lists of Object; the getters and setters cast them to
	 * string lists without checking the elements.
	 */
	private List<Object> tags = new JSONArray();
	private List<Object> read = new JSONArray();
	/**
	 * Change markers stay sorted and can be added from several threads; the skip-list set rejects
	 * null elements.
	 */
	private Set<String> changes = new ConcurrentSkipListSet<>();

	/**
	 * Scalars and strings are shared by reference, but the three collections are copied into this
	 * item's own new containers, so adding to the copy's tags, read or changes leaves the source
	 * untouched.
	 */
	public ConvoItem(ConvoItem item) 
	{
		this.type = item.type;
		this.uid = item.uid;
		this.sessionId = item.sessionId;
		this.time = item.time;
		this.unreadCount = item.unreadCount;
		this.reaction = item.reaction;
		this.message = item.message;
		this.recipient = item.recipient;
		this.name = item.name;
		this.displayName = item.displayName;
		this.token = item.token;
		this.seqNum = item.seqNum;
		this.tags.addAll(item.tags);
		this.read.addAll(item.read);
		this.changes.addAll(item.changes);
	}
	
	public ConvoItem() {
	}

	public String getConvoWith()
	{
		return this.recipient;
	}

	public Type getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Unboxes the stored Long, so a time set to null through setTime makes this throw
	 * NullPointerException; getUnreadCount behaves the same way.
	 */
	public long getTime() {
		return time;
	}

	public long getUnreadCount() {
		return unreadCount;
	}

	public String getReaction() {
		return reaction;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the sequence number as text, as written under the sqns key; a null seqNum throws
	 * here.
	 */
	public String getSqns() {
		return this.getSeqNum().toString();
	}

	/**
	 * Returns the live list rather than a copy, so edits made through it change this item's
	 * equality and hash.
	 */
	public List<String> getTags() {
		return (List) tags;
	}

	public List<String> getRead() {
		return (List) read;
	}

	public Set<String> getChanges() {
		return changes;
	}

	/**
	 * Stores the caller's list itself, so later edits to that list show up in this item.
	 */
	void setTags(List<String> tags) {
		this.tags = (List) tags;
	}

	void setRead(List<String> read) {
		this.read = (List) read;
	}

	void setName(String name) {
		this.name = name;
	}

	void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getToken() {
		return token;
	}

	void setToken(String token) {
		this.token = token;
	}

	public Long getSeqNum() {
		return seqNum;
	}

	void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}

	void setType(Type type) {
		this.type = type;
	}

	void setUid(String uid) {
		this.uid = uid;
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	void setTime(Long time) {
		this.time = time;
	}

	void setUnreadCount(Long unreadCount) {
		this.unreadCount = unreadCount;
	}

	void setReaction(String reaction) {
		this.reaction = reaction;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	void setConvoWith(String recipient) {
		this.recipient = recipient;
	}

	void addChange(String tag) {
		changes.add(tag);
	}

	/**
	 * Sorts newest first: with this.time 100 and o.time 200, the signum of 200 - 100 is 1, so this
	 * item comes after o. Equal times fall back to recipient in natural string order. Both items
	 * need non-null times and recipients.
	 */
	@Override
	public int compareTo(ConvoItem o) {
		if (!o.time.equals(this.time)) {
			return (int) Math.signum((o.time - this.time));
		}
		if (!o.recipient.equals(this.recipient)) {
			return this.recipient.compareTo(o.recipient);
		}
		// Distinct items with equal hashes compare as 0 and collapse in a sorted set.
		return Integer.compare(o.hashCode(), this.hashCode());
	}

	/**
	 * Writes each field under a short key. seqn carries the sequence number as a number and sqns
	 * carries the same value as a string. The changes are copied into a new JSON array in their
	 * sorted order. A type must be set, since it is written by name.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();

		json.put("type", this.getType().name());
		json.put("name", this.getName());
		json.put("displayName", this.getDisplayName());
		json.put("uid", this.getUid());
		json.put("sid", this.getSessionId());
		json.put("time", this.getTime());
		json.put("unrd", this.getUnreadCount());
		json.put("rctn", this.getReaction());
		json.put("msg", this.getMessage());
		json.put("with", this.getConvoWith());
		json.put("tok", this.getToken());
		json.put("seqn", this.getSeqNum());
		json.put("tags", this.getTags());
		json.put("read", this.getRead());
		json.put("sqns", this.getSqns());
		json.put("chng", new JSONArray(this.getChanges()));

		return json;
	}

	/**
	 * Serializes through toJsonObject, so it throws while type is still null.
	 */
	@Override
	public String toString() {
		return this.toJsonObject().toJSONString();
	}

	/**
	 * Combines the same thirteen fields that equals compares, using the usual 31-multiplier
	 * pattern, so equal items hash alike; displayName and changes take no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((recipient == null) ? 0 : recipient.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((seqNum == null) ? 0 : seqNum.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result + ((read == null) ? 0 : read.hashCode());
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((unreadCount == null) ? 0 : unreadCount.hashCode());
		result = prime * result + ((reaction == null) ? 0 : reaction.hashCode());
		return result;
	}

	/**
	 * Checks field by field and treats two nulls as equal; type is compared by identity, which is
	 * enough for enum constants.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConvoItem other = (ConvoItem) obj;
		if (recipient == null) {
			if (other.recipient != null)
				return false;
		} else if (!recipient.equals(other.recipient))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (seqNum == null) {
			if (other.seqNum != null)
				return false;
		} else if (!seqNum.equals(other.seqNum))
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (read == null) {
			if (other.read != null)
				return false;
		} else if (!read.equals(other.read))
			return false;
		if (time == null) {
			if (other.time != null)
				return false;
		} else if (!time.equals(other.time))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (type != other.type)
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (unreadCount == null) {
			if (other.unreadCount != null)
				return false;
		} else if (!unreadCount.equals(other.unreadCount))
			return false;
		if (reaction == null) {
			if (other.reaction != null)
				return false;
		} else if (!reaction.equals(other.reaction))
			return false;

		return true;
	}

	/**
	 * Returns false, rather than throwing, for an item with no type yet.
	 */
	public boolean isP2P() {
		return this.getType() != null && this.getType().isP2P();
	}

	public boolean isNway() {
		return this.getType() != null && this.getType().isNway();
	}

	/**
	 * Treats the literal strings null and undefined, in any case, as no partner. An empty
	 * recipient still passes, and a null recipient throws.
	 */
	public boolean isConvoWithValid() {
		return !this.recipient.equalsIgnoreCase("null") && !this.recipient.equalsIgnoreCase("undefined");
	}

	public boolean isEmpty() {
		// An item is empty when it equals a fresh item carrying the same tags and read lists
		ConvoItem fresh = new ConvoItem();
		fresh.setTags((List) this.tags);
		fresh.setRead((List) this.read);

		// Because equals skips displayName and changes, an item that holds only those still
		// reports empty.
		return this.equals(fresh); 
	}
}
