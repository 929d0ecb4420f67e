package com.hcl.sametime.convomap;

/**
 * Receives the events of a {@link ConvoMap}; extend {@link ConvoMapAdapter} to override only
 * the callbacks needed.
 */
public interface ConvoMapListener {

	/**
	 * The channel to the server opened, failed to open or closed; see {@link ConvoMapEvent#isSuccess()}
	 */
	void initStatus(ConvoMapEvent event);

	/**
	 * Conversations were added or changed; {@link ConvoMapEvent#getUpdateSet()} holds copies
	 * carrying their change vectors
	 */
	void onConvoMapUpdate(ConvoMapEvent event);

	/**
	 * Conversations were removed from the map
	 */
	void onConvoRemoved(ConvoMapEvent event);

	/**
	 * The answer to a members request; the conversation id is the event's context
	 */
	void onMembersResponse(ConvoMapEvent event);
}
