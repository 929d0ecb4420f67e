package com.hcl.sametime.convomap.stubserver;

import static com.hcl.sametime.convomap.ConvoMap.KEY_MESSAGE;
import static com.hcl.sametime.convomap.ConvoMap.KEY_REACTION;
import static com.hcl.sametime.convomap.ConvoMap.KEY_READ;
import static com.hcl.sametime.convomap.ConvoMap.KEY_TAGS;
import static com.hcl.sametime.convomap.ConvoMap.KEY_UNREAD_COUNT;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the community server and its conversation service (service type 125), in-process.
 * Sessions log in to it (see STSession) and it answers their channels on the conversation
 * service's wire, computing every answer from the conversations it keeps and, per channel, the
 * keys that changed since that channel's last update. Activity happens on it through
 * messageArrives, setReaction and dropConversation.
 */
public class CommunityServer {
	// Message types of the conversation service's wire
	private static final short UPDATE_REQ = 2;
	private static final short FULL_UPDATE_REQ = 3;
	private static final short UPDATE_RESP = 4;
	private static final short REMOVE_REQ = 5;
	private static final short MARK_READ_REQ = 6;
	private static final short MEMBERS_REQ = 7;
	private static final short MEMBERS_RESP = 8;
	private static final short INVITE_MEMBERS_REQ = 9;
	private static final short ADD_TAG_REQ = 11;
	private static final short REMOVE_TAG_REQ = 12;
	private static final short REMOVE_MEMBERS_REQ = 13;
	private static final short CLEAR_REACTION_REQ = 14;

	/**
	 * The reason given when the server refuses an open or closes a channel
	 */
	private static final int REASON_SERVER_DOWN = 1;

	private static final String[] SUFFIXES = { KEY_MESSAGE, KEY_UNREAD_COUNT, KEY_REACTION, KEY_TAGS, KEY_READ };

	private final short version;
	private final int partitionSize;
	private final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private final Map<Channel, Client> clients = new HashMap<>();
	private boolean running = true;
	private long lastTime = 0;

	private static class Conversation {
		final String sessionId = UUID.randomUUID().toString();
		ConvoItem.Type type;
		String sender;
		String text;
		String token;
		long time;
		long seqn;
		long unread;
		String reaction = "";
		final Set<String> tags = new LinkedHashSet<>();
		final Set<String> read = new LinkedHashSet<>();
		final Set<String> members = new LinkedHashSet<>();
	}

	/**
	 * What the server holds for one open channel
	 */
	private static class Client {
		final String userId;
		final Set<String> changed = new LinkedHashSet<>();
		final Queue<byte[]> partitions = new ArrayDeque<>();
		// A partial update request is held here until something changes
		boolean waiting = false;

		Client(String userId) {
			this.userId = userId;
		}
	}

	public CommunityServer() {
		this(7, 50);
	}

	/**
	 * @param version the conversation service's protocol version, sent in answer to an open
	 * @param partitionSize the most operations one update carries; a longer one goes in partitions
	 */
	public CommunityServer(int version, int partitionSize) {
		this.version = (short) version;
		this.partitionSize = partitionSize;
	}

	/**
	 * Closes every open channel and refuses opens from now on
	 */
	public synchronized void stop() {
		running = false;
		clients.keySet().forEach(channel -> channel.closed(REASON_SERVER_DOWN));
		clients.clear();
	}

	/**
	 * A message arrives in the conversation, which is made if the server does not hold it
	 */
	public synchronized void messageArrives(String id, ConvoItem.Type type, String sender, String text) {
		final Conversation convo = conversations.computeIfAbsent(id, key -> new Conversation());
		convo.type = type;
		convo.sender = sender;
		convo.text = text;
		convo.token = UUID.randomUUID().toString();
		// Times only go up, so messages keep their order however quickly they come
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		convo.time = lastTime;
		convo.seqn++;
		convo.unread++;
		convo.read.clear();
		convo.members.add(sender);
		changed(id, KEY_MESSAGE, KEY_UNREAD_COUNT, KEY_READ);
	}

	public synchronized void setReaction(String id, String reaction) {
		final Conversation convo = conversations.get(id);
		if (convo != null) {
			convo.reaction = reaction;
			changed(id, KEY_REACTION);
		}
	}

	public synchronized void dropConversation(String id) {
		if (conversations.remove(id) != null) {
			changed(id, KEY_MESSAGE);
		}
	}

	public synchronized void open(Channel channel, String userId) {
		if (!running || channel.getServiceType() != ConvoMap.CONVO_MAP_SA) {
			channel.openFailed(REASON_SERVER_DOWN);
			return;
		}
		clients.put(channel, new Client(userId));
		// A version 1 service answers with no data
		byte[] data = null;
		if (version > 1) {
			try (final NdrOutputStream out = new NdrOutputStream()) {
				out.writeShort(version);
				data = out.toByteArray();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		channel.opened("conversation service v" + version, data);
	}

	public synchronized void closed(Channel channel) {
		clients.remove(channel);
	}

	public synchronized void received(Channel channel, short type, byte[] data) {
		final Client client = clients.get(channel);
		if (client == null) {
			return;
		}
		try {
			if (type == FULL_UPDATE_REQ) {
				final List<String> keys = new ArrayList<>();
				conversations.keySet().forEach(id -> {
					for (String suffix : SUFFIXES) {
						keys.add(id + suffix);
					}
				});
				sendUpdate(channel, client, keys, true);
				return;
			}
			if (type == UPDATE_REQ) {
				if (!client.partitions.isEmpty()) {
					channel.received(UPDATE_RESP, client.partitions.poll());
				}
				else if (!client.changed.isEmpty()) {
					sendUpdate(channel, client, client.changed, false);
				}
				else {
					client.waiting = true;
				}
				return;
			}
			// The rest name a conversation: raw UTF-8 alone, or an NDR string followed by more
			final boolean raw = type == REMOVE_REQ || type == MARK_READ_REQ || type == CLEAR_REACTION_REQ;
			final NdrInputStream in = new NdrInputStream(data);
			final String id = raw ? new String(data, StandardCharsets.UTF_8) : in.readUTF();
			final Conversation convo = conversations.get(id);
			if (convo == null) {
				return;
			}
			switch (type) {
				case REMOVE_REQ:
					dropConversation(id);
					break;
				case MARK_READ_REQ:
					convo.unread = 0;
					convo.read.add(client.userId);
					changed(id, KEY_UNREAD_COUNT, KEY_READ);
					break;
				case CLEAR_REACTION_REQ:
					setReaction(id, "");
					break;
				case ADD_TAG_REQ:
					convo.tags.add(in.readUTF());
					changed(id, KEY_TAGS);
					break;
				case REMOVE_TAG_REQ:
					convo.tags.remove(in.readUTF());
					changed(id, KEY_TAGS);
					break;
				case MEMBERS_REQ:
					sendMembers(channel, id, convo, in.available() >= 4 ? in.readInt() : -1);
					break;
				case INVITE_MEMBERS_REQ:
					// The invitation's message is for the invited, not the member list
					in.readUTF();
					convo.members.addAll(readMembers(in));
					break;
				case REMOVE_MEMBERS_REQ:
					convo.members.removeAll(readMembers(in));
					break;
				default:
					break;
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static List<String> readMembers(NdrInputStream in) throws IOException {
		final List<String> members = new ArrayList<>();
		for (int n = in.readShort(); n > 0; n--) {
			members.add(in.readUTF());
		}
		return members;
	}

	/**
	 * Notes the changed keys for every channel, and answers a channel whose request was held
	 */
	private void changed(String id, String... suffixes) {
		clients.forEach((channel, client) -> {
			for (String suffix : suffixes) {
				client.changed.add(id + suffix);
			}
			if (client.waiting) {
				client.waiting = false;
				sendUpdate(channel, client, client.changed, false);
			}
		});
	}

	/**
	 * Sends the keys' current values, or a remove for the message key of a conversation that is
	 * gone; an update longer than the partition size goes in partitions, the first now and each
	 * other in answer to a partial update request
	 */
	private void sendUpdate(Channel channel, Client client, Collection<String> keys, boolean fullUpdate) {
		final JSONArray ops = new JSONArray();
		for (String key : keys) {
			final int dot = key.lastIndexOf('.');
			final String id = key.substring(0, dot);
			final Conversation convo = conversations.get(id);
			if (convo != null) {
				ops.add(JSONObject.of("op", "change", "key", key, "value", value(id, convo, key.substring(dot))));
			}
			else if (key.endsWith(KEY_MESSAGE)) {
				ops.add(JSONObject.of("op", "remove", "key", key));
			}
		}
		client.changed.clear();
		client.partitions.clear();
		if (ops.isEmpty()) {
			channel.received(UPDATE_RESP, null);
			return;
		}
		for (int start = 0; start < ops.size(); start += partitionSize) {
			final int end = Math.min(start + partitionSize, ops.size());
			final JSONObject update = JSONObject.of("update", new JSONArray(ops.subList(start, end)), "fullUpdate", fullUpdate, "final", end == ops.size());
			try (final NdrOutputStream out = new NdrOutputStream()) {
				out.writeUTF(update.toJSONString());
				client.partitions.add(out.toByteArray());
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		channel.received(UPDATE_RESP, client.partitions.poll());
	}

	private static Object value(String id, Conversation convo, String suffix) {
		switch (suffix) {
			case KEY_MESSAGE:
				final JSONObject message = new JSONObject();
				message.put("uid", convo.sender);
				message.put("type", convo.type.name());
				message.put("time", convo.time);
				message.put("sid", convo.sessionId);
				message.put("msg", convo.text);
				message.put("with", id);
				message.put("name", convo.sender);
				message.put("displayName", convo.sender);
				message.put("tok", convo.token);
				message.put("seqn", convo.seqn);
				return message;
			case KEY_UNREAD_COUNT:
				return String.valueOf(convo.unread);
			case KEY_REACTION:
				return convo.reaction;
			case KEY_TAGS:
				return new JSONArray(convo.tags);
			default:
				return new JSONArray(convo.read);
		}
	}

	/**
	 * The members in the form of the service's version; with a limit, at most that many and then
	 * the member total
	 */
	private void sendMembers(Channel channel, String id, Conversation convo, int limit) throws IOException {
		final JSONArray members = new JSONArray();
		convo.members.stream().limit(limit < 0 ? Long.MAX_VALUE : limit).forEach(member -> members.add(JSONObject.of("id", member)));
		try (final NdrOutputStream out = new NdrOutputStream()) {
			out.writeUTF(id);
			if (version >= 7) {
				out.writeInt(members.size());
				for (Object member : members) {
					out.writeUTF(((JSONObject) member).toJSONString());
				}
			}
			else {
				out.writeUTF(members.toJSONString());
			}
			if (limit >= 0) {
				out.writeInt(convo.members.size());
			}
			channel.received(MEMBERS_RESP, out.toByteArray());
		}
	}
}
