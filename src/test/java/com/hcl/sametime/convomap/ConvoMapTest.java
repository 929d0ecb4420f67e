/*
 * Drives ConvoMap end to end against an in-process CommunityServer and asserts on the events it
 * delivers, in arrival order. Each test opens a map for "alice" and registers the shared Recorder.
 * The helpers build the common states: open only calls init, and synced also waits for a
 * successful INIT_STATUS and then, after startUpdates, the full UPDATE. serverWithTwo seeds "bob"
 * before "team", so team holds the newer message. The tests cover connecting and shutting down, a
 * server stop, full and partial sync order, partitioning, empty answers, stopping and restarting,
 * the write requests and the version checks that guard them.
 */
package com.hcl.sametime.convomap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.hcl.sametime.convomap.ConvoMapEvent.Type;
import com.hcl.sametime.convomap.stubserver.CommunityServer;
import com.lotus.sametime.core.comparch.STSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * ConvoMap against the toolkit and server stand-ins in stubs/, as a caller uses it.
 */
class ConvoMapTest {

	/**
	 * Keeps every event; waits on them, never on fixed sleeps
	 */
	static class Recorder extends ConvoMapAdapter {
		/**
		 * A blocking queue lets the test thread poll with a timeout while callbacks add from
		 * another thread, and lets tests check emptiness directly.
		 */
		final BlockingQueue<ConvoMapEvent> events = new LinkedBlockingQueue<>();
		/**
		 * Returned from acceptsEmptyUpdates. anEmptyAnswerReachesOnlyAdaptersThatAcceptIt shows
		 * that a listener answering false is not given an update whose set is empty.
		 */
		private final boolean acceptsEmpty;

		Recorder(boolean acceptsEmpty) {
			this.acceptsEmpty = acceptsEmpty;
		}

		@Override
		public boolean acceptsEmptyUpdates() {
			return acceptsEmpty;
		}

		@Override
		public void initStatus(ConvoMapEvent event) {
			events.add(event);
		}

		@Override
		public void onConvoMapUpdate(ConvoMapEvent event) {
			events.add(event);
		}

		@Override
		public void onConvoRemoved(ConvoMapEvent event) {
			events.add(event);
		}

		@Override
		public void onMembersResponse(ConvoMapEvent event) {
			events.add(event);
		}

		/**
		 * Takes the oldest event, waiting up to 10 seconds, and fails if none came or if its type
		 * differs; the event's text is the failure message. Events are consumed in order, so a
		 * caller must take every event that comes before the one it wants.
		 */
		ConvoMapEvent next(Type type) throws InterruptedException {
			final ConvoMapEvent event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event, "no " + type + " event");
			assertEquals(type, event.getType(), event.toString());
			return event;
		}
	}

	/**
	 * JUnit makes a new test instance per method by default, so each test gets a fresh recorder
	 * and no events carry over. This recorder declines empty updates.
	 */
	private final Recorder recorder = new Recorder(false);

	private ConvoMap open(CommunityServer server) throws Exception {
		final ConvoMap convoMap = new ConvoMap(new STSession(server, "alice"));
		convoMap.addListener(recorder);
		convoMap.init();
		return convoMap;
	}

	/**
	 * A server holding "bob", one to one, and "team", a group with a reaction, in that order
	 */
	private static CommunityServer serverWithTwo(int version, int partitionSize) {
		// The version decides which requests ConvoMap allows, and partitionSize caps how many
		// operations one update message carries.
		final CommunityServer server = new CommunityServer(version, partitionSize);
		server.messageArrives("bob", ConvoItem.Type.P2P_TEXT, "bob", "hi");
		server.messageArrives("team", ConvoItem.Type.NWAY_TEXT, "carol", "standup");
		// The reaction is set after both messages, so only team has a non-empty reaction.
		server.setReaction("team", "smile");
		return server;
	}

	private ConvoMap synced(CommunityServer server) throws Exception {
		final ConvoMap convoMap = open(server);
		assertTrue(recorder.next(Type.INIT_STATUS).isSuccess());
		convoMap.startUpdates();
		assertTrue(recorder.next(Type.UPDATE).isFullUpdate());
		return convoMap;
	}

	/**
	 * Collectors.toMap throws on a duplicate id, so this also checks that an update holds each
	 * conversation once.
	 */
	private static Map<String, ConvoItem> byId(ConvoMapEvent event) {
		return event.getUpdateSet().stream().collect(Collectors.toMap(ConvoItem::getConvoWith, Function.identity()));
	}

	private static String[] ids(ConvoItem[] items) {
		return Arrays.stream(items).map(ConvoItem::getConvoWith).toArray(String[]::new);
	}

	@Test
	void connectsWithTheServersVersionAndShutsDown() throws Exception {
		final ConvoMap convoMap = open(new CommunityServer(5, 50));
		assertTrue(recorder.next(Type.INIT_STATUS).isSuccess());
		assertTrue(convoMap.isInitialized());
		// The server writes its version as a short in the open reply, and getServerVersion reports
		// it.
		assertEquals(5, convoMap.getServerVersion());

		convoMap.shutdown();
		// Shutting down sends a second INIT_STATUS, this time unsuccessful, and leaves the map
		// uninitialized.
		assertFalse(recorder.next(Type.INIT_STATUS).isSuccess());
		assertFalse(convoMap.isInitialized());

		// A version 1 server answers the open with no data
		final ConvoMap old = open(new CommunityServer(1, 50));
		// Even with no data in the open reply, the map reports version 1.
		assertTrue(recorder.next(Type.INIT_STATUS).isSuccess());
		assertEquals(1, old.getServerVersion());
	}

	@Test
	void aStoppedServerClosesAndRefuses() throws Exception {
		final CommunityServer server = new CommunityServer();
		final ConvoMap convoMap = open(server);
		assertTrue(recorder.next(Type.INIT_STATUS).isSuccess());

		// Stopping closes every open channel, which reaches the map as a failed INIT_STATUS. The
		// server then refuses opens, so the second map's init also reports failure.
		server.stop();
		assertFalse(recorder.next(Type.INIT_STATUS).isSuccess());
		assertFalse(convoMap.isInitialized());

		final ConvoMap refused = open(server);
		assertFalse(recorder.next(Type.INIT_STATUS).isSuccess());
		assertFalse(refused.isInitialized());
	}

	@Test
	void syncsTheFullMapThenPartialUpdatesNewestFirst() throws Exception {
		// Two conversations with five key suffixes each make 10 change operations, well within one
		// partition of 50.
		final CommunityServer server = serverWithTwo(7, 50);
		final ConvoMap synced = open(server);
		recorder.next(Type.INIT_STATUS);
		synced.startUpdates();

		final ConvoMapEvent full = recorder.next(Type.UPDATE);
		assertTrue(full.isFullUpdate());
		final Map<String, ConvoItem> items = byId(full);
		assertEquals(2, items.size());
		assertEquals("hi", items.get("bob").getMessage());
		assertEquals(1, items.get("bob").getUnreadCount());
		assertEquals("smile", items.get("team").getReaction());
		// Bob's changes must be exactly .msg and .unrd; they are sorted first so their order does
		// not matter.
		assertEquals(Arrays.asList(".msg", ".unrd"), items.get("bob").getChanges().stream().sorted().collect(Collectors.toList()));
		assertTrue(items.get("team").getChanges().contains(".rctn"));
		// Team's message came later and has the higher time, so it sorts first.
		assertArrayEquals(new String[] { "team", "bob" }, ids(synced.getConversations()));

		// This message is newer than team's, so bob moves to the front, and the server's unread
		// count goes from 1 to 2.
		server.messageArrives("bob", ConvoItem.Type.P2P_TEXT, "bob", "lunch?");
		final ConvoMapEvent partial = recorder.next(Type.UPDATE);
		assertFalse(partial.isFullUpdate());
		final ConvoItem bob = byId(partial).get("bob");
		assertEquals("lunch?", bob.getMessage());
		assertEquals(2, bob.getUnreadCount());
		assertTrue(bob.getChanges().contains(".msg"));
		assertArrayEquals(new String[] { "bob", "team" }, ids(synced.getConversations()));

		// The local view
		final ConvoItem local = synced.getConversation("bob");
		assertTrue(local.isP2P() && !local.isNway() && local.isConvoWithValid() && !local.isEmpty());
		assertTrue(synced.getConversation("team").isNway());
		// toString yields JSON with the id under "with", the text under "msg" and the unread count
		// as a number under "unrd".
		final JSONObject json = JSONObject.parse(local.toString());
		assertEquals("bob", json.getString("with"));
		assertEquals("lunch?", json.getString("msg"));
		assertEquals(2L, json.getLongValue("unrd"));

		// Items alike but for their text still sort in one consistent order
		final ConvoItem[] alike = Stream.of("hi", "lunch?", "standup").map(text -> {
			final ConvoItem item = new ConvoItem();
			item.setMessage(text);
			return item;
		}).toArray(ConvoItem[]::new);
		Arrays.sort(alike);
		// Only a strict order between the first and last sorted items is checked, which holds when
		// compareTo orders items that differ only in text consistently.
		assertTrue(alike[0].compareTo(alike[2]) < 0);
	}

	@Test
	void getConversationsCopiesWhileUpdatesArrive() throws Exception {
		// 500 conversations times 5 suffixes make 2500 operations, and in partitions of 200 the
		// full update spans 13 messages. That gives the copies below a long window to overlap the
		// filling.
		final CommunityServer server = new CommunityServer(7, 200);
		for (int i = 0; i < 500; i++) {
			server.messageArrives("c" + i, ConvoItem.Type.P2P_TEXT, "c" + i, "hi");
		}
		final ConvoMap convoMap = open(server);
		recorder.next(Type.INIT_STATUS);
		convoMap.startUpdates();
		// Copies the map again and again while the update thread fills it
		final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// The loop runs until the first event arrives or ten seconds pass; no copy taken mid-fill
		// may hold a null slot.
		while (recorder.events.isEmpty() && System.nanoTime() < deadline) {
			for (final ConvoItem item : convoMap.getConversations()) {
				assertNotNull(item);
			}
		}
		assertTrue(recorder.next(Type.UPDATE).isFullUpdate());
		// By the time the full update is reported, all 500 conversations are in the map.
		assertEquals(500, convoMap.getConversations().length);
	}

	@Test
	void aPartitionedUpdateIsAppliedWhole() throws Exception {
		// With a partition size of 3, the 15 operations of three conversations arrive in 5
		// messages.
		final CommunityServer server = serverWithTwo(7, 3);
		server.messageArrives("dan", ConvoItem.Type.P2P_IMAGE, "dan", "photo");
		final ConvoMap convoMap = synced(server);
		// The first event already holds all three conversations, not the first partition's
		assertEquals(3, convoMap.getConversations().length);
		// Dan's message is the newest, so it leads.
		assertArrayEquals(new String[] { "dan", "team", "bob" }, ids(convoMap.getConversations()));
	}

	@Test
	void anEmptyAnswerReachesOnlyAdaptersThatAcceptIt() throws Exception {
		// A server with no conversations answers the full update request with no data.
		final ConvoMap convoMap = new ConvoMap(new STSession(new CommunityServer(), "alice"));
		final Recorder accepting = new Recorder(true);
		// Added after the declining recorder, so it is told last
		convoMap.addListener(recorder);
		convoMap.addListener(accepting);
		convoMap.init();
		recorder.next(Type.INIT_STATUS);
		accepting.next(Type.INIT_STATUS);
		convoMap.startUpdates();

		final ConvoMapEvent empty = accepting.next(Type.UPDATE);
		assertTrue(empty.getUpdateSet().isEmpty());
		// This is checked only after the accepting recorder got its update; since listeners are
		// told in the order added, an event for the declining one would already be queued.
		assertTrue(recorder.events.isEmpty());
	}

	@Test
	void stopUpdatesEndsTheAskingAndARestartClearsTheMap() throws Exception {
		final CommunityServer server = serverWithTwo(7, 50);
		final ConvoMap convoMap = synced(server);

		convoMap.stopUpdates();
		assertFalse(convoMap.isStarted());
		// A request already out when updates stopped may still be answered, by the first change;
		// after that none is sent
		server.messageArrives("team", ConvoItem.Type.NWAY_TEXT, "carol", "one");
		// Takes the one possible answer to the request still out, whether or not it came.
		recorder.events.poll(2, TimeUnit.SECONDS);
		server.dropConversation("bob");
		// Dropping bob would produce a remove operation, so silence for a second shows no new
		// request was sent.
		assertNull(recorder.events.poll(1, TimeUnit.SECONDS));
		// The local map still holds bob, since no update removing it was applied.
		assertNotNull(convoMap.getConversation("bob"));

		// Restarting on a populated map clears it, so what the server dropped meanwhile is gone
		convoMap.startUpdates();
		assertTrue(convoMap.isStarted());
		final ConvoMapEvent full = recorder.next(Type.UPDATE);
		assertTrue(full.isFullUpdate());
		// Only team remains, because the cleared map is rebuilt from the full update alone and bob
		// is gone from the server.
		assertArrayEquals(new String[] { "team" }, ids(convoMap.getConversations()));
	}

	@Test
	void removeDropsTheConversation() throws Exception {
		final ConvoMap convoMap = synced(serverWithTwo(7, 50));
		// The server drops bob, and the resulting update carries a remove operation for bob's
		// message key. The map reports it as a REMOVE event carrying bob.
		convoMap.remove(convoMap.getConversation("bob"));
		final ConvoMapEvent removed = recorder.next(Type.REMOVE);
		assertEquals("bob", removed.getUpdateSet().iterator().next().getConvoWith());
		assertNull(convoMap.getConversation("bob"));
		assertEquals(1, convoMap.getConversations().length);
	}

	@Test
	void markReadZeroesTheUnreadCount() throws Exception {
		final ConvoMap convoMap = synced(serverWithTwo(7, 50));
		// The server zeroes the unread count and adds the reading user, so the local item's read
		// list becomes just alice.
		convoMap.markRead("team");
		final ConvoItem team = byId(recorder.next(Type.UPDATE)).get("team");
		assertTrue(team.getChanges().contains(".unrd"));
		assertEquals(0, team.getUnreadCount());
		assertEquals(Collections.singletonList("alice"), convoMap.getConversation("team").getRead());
	}

	@Test
	void clearReactionEmptiesIt() throws Exception {
		final ConvoMap convoMap = synced(serverWithTwo(7, 50));
		// Clearing sets the reaction to the empty string rather than leaving the key out.
		convoMap.clearReaction("team");
		final ConvoItem team = byId(recorder.next(Type.UPDATE)).get("team");
		assertTrue(team.getChanges().contains(".rctn"));
		assertEquals("", team.getReaction());
	}

	@Test
	void tagsAreAddedAndRemoved() throws Exception {
		final ConvoMap convoMap = synced(serverWithTwo(7, 50));
		// Each tag change comes back as its own partial update carrying .tags.
		convoMap.addTag("team", "work");
		ConvoItem team = byId(recorder.next(Type.UPDATE)).get("team");
		assertTrue(team.getChanges().contains(".tags"));
		assertEquals(Collections.singletonList("work"), team.getTags());

		convoMap.removeTag("team", "work");
		team = byId(recorder.next(Type.UPDATE)).get("team");
		assertTrue(team.getChanges().contains(".tags"));
		assertTrue(team.getTags().isEmpty());
	}

	private List<Object> memberIds(ConvoMapEvent event) {
		// Each member arrives as a JSON object, and only its id field is compared.
		return event.getMemberList().stream().map(member -> ((JSONObject) member).getString("id")).collect(Collectors.toList());
	}

	@Test
	void membersAreListedInvitedAndRemoved() throws Exception {
		final ConvoMap convoMap = synced(serverWithTwo(7, 50));
		convoMap.getMembers("team");
		ConvoMapEvent members = recorder.next(Type.MEMBERS);
		assertEquals("team", members.getContext());
		assertEquals(Collections.singletonList("carol"), memberIds(members));
		// No limit was given, so the server sends no member total and getRequestId reports -1.
		assertEquals(-1, members.getRequestId());

		convoMap.inviteMembers("team", "join us", new String[] { "dave", "erin" });
		// Inviting gets no answer, so the next event is this members request. With a limit of 2,
		// only carol and dave come back, in the order they joined.
		convoMap.getMembers("team", 2);
		members = recorder.next(Type.MEMBERS);
		assertEquals(Arrays.asList("carol", "dave"), memberIds(members));
		// With a limit the server sends the member total
		assertEquals(3, members.getRequestId());

		convoMap.removeMembers("team", new String[] { "dave" });
		convoMap.getMembers("team");
		// Removing dave leaves carol and erin in their insertion order.
		assertEquals(Arrays.asList("carol", "erin"), memberIds(recorder.next(Type.MEMBERS)));
	}

	@Test
	void requestsNeedTheServersVersion() throws Exception {
		final ConvoMap unopened = new ConvoMap(new STSession(new CommunityServer(), "alice"));
		// An unopened map has no server version, so the request throws before anything is sent.
		assertThrows(UnsupportedOperationException.class, () -> unopened.getMembers("team"));

		final ConvoMap v1 = synced(serverWithTwo(1, 50));
		assertThrows(UnsupportedOperationException.class, () -> v1.addTag("team", "work"));
		assertThrows(UnsupportedOperationException.class, () -> v1.getMembers("team"));
		assertThrows(UnsupportedOperationException.class, () -> v1.removeMembers("team", new String[] { "carol" }));
		// At version 1, tagging, member requests and clearing reactions all throw; version 5 still
		// refuses clearReaction.
		assertThrows(UnsupportedOperationException.class, () -> v1.clearReaction("team"));

		// Before version 7 the members come as one JSON array
		final ConvoMap v5 = synced(serverWithTwo(5, 50));
		assertThrows(UnsupportedOperationException.class, () -> v5.clearReaction("team"));
		v5.getMembers("team");
		// The single-array form parses to the same member ids.
		assertEquals(Collections.singletonList("carol"), memberIds(recorder.next(Type.MEMBERS)));
	}
}
