/*
 * Builds a CommunityServer holding two conversations and opens a ConvoMap for "alice" on a
 * single-thread scheduler. A listener prints each event it receives. Three latches keep the steps
 * in order: init must report the open before startUpdates runs, and the full sync must arrive
 * before a new message is posted, so that the message comes back as a partial update. Only then is
 * the map listed and everything shut down.
 */
package com.hcl.sametime.convomap.example;

import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.hcl.sametime.convomap.ConvoMapAdapter;
import com.hcl.sametime.convomap.ConvoMapEvent;
import com.hcl.sametime.convomap.stubserver.CommunityServer;
import com.lotus.sametime.core.comparch.STSession;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Syncs a user's conversations from the server stand-in in stubs/ and prints what arrives.
 */
public class ConvoMapExample {

	public static void main(String[] args) throws Exception {
		final CommunityServer server = new CommunityServer();
		server.messageArrives("bob", ConvoItem.Type.P2P_TEXT, "bob", "Lunch at noon?");
		server.messageArrives("team", ConvoItem.Type.NWAY_TEXT, "carol", "Build is green");
		server.setReaction("team", "thumbsup");

		final STSession session = new STSession(server, "alice");
		// The executor is handed to the ConvoMap and is shut down last, after the map has shut
		// down and the server has stopped.
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		final ConvoMap convoMap = new ConvoMap(session, executor);

		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch fullUpdate = new CountDownLatch(1);
		final CountDownLatch partialUpdate = new CountDownLatch(1);
		convoMap.addListener(new ConvoMapAdapter() {
			@Override
			public void initStatus(ConvoMapEvent event) {
				System.out.println(event);
				opened.countDown();
			}

			@Override
			public void onConvoMapUpdate(ConvoMapEvent event) {
				System.out.println(event);
				event.getUpdateSet().forEach(item -> System.out.println("  " + item.getConvoWith() + " " + item.getChanges()));
				(event.isFullUpdate() ? fullUpdate : partialUpdate).countDown();
			}
		});

		convoMap.init();
		// Each await gives up after 10 seconds and its result is ignored, so a missing event only
		// lets the run continue early rather than fail.
		opened.await(10, TimeUnit.SECONDS);
		convoMap.startUpdates();
		fullUpdate.await(10, TimeUnit.SECONDS);
		// Once synced, the next message arrives as a partial update
		server.messageArrives("bob", ConvoItem.Type.P2P_TEXT, "bob", "Or one?");
		partialUpdate.await(10, TimeUnit.SECONDS);

		System.out.println("Conversations, newest first:");
		for (ConvoItem item : convoMap.getConversations()) {
			System.out.println("  " + item);
		}

		convoMap.shutdown();
		server.stop();
		executor.shutdownNow();
	}
}
