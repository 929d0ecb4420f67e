/*
 * Gives an empty body for each listener callback and returns false from acceptsEmptyUpdates, so a
 * subclass overrides only the events it needs.
 */
package com.hcl.sametime.convomap;

public abstract class ConvoMapAdapter implements ConvoMapListener {

	@Override
	public void onConvoMapUpdate(ConvoMapEvent event) {
	}

	public boolean acceptsEmptyUpdates() {
		return false;
	}

	@Override
	public void initStatus(ConvoMapEvent event) {
	}

	@Override
	public void onMembersResponse(ConvoMapEvent event) {
	}

	@Override
	public void onConvoRemoved(ConvoMapEvent convoMapEvent) 
	{
	}
}
