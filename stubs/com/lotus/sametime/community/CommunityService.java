package com.lotus.sametime.community;

/**
 * Stand-in for the messaging toolkit's community service: the session's login to the server.
 */
public interface CommunityService {

	boolean isLoggedIn();

	Login getLogin();
}
