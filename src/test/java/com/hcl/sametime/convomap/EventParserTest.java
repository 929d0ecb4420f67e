/*
 * Checks the log text EventParser builds for a user, invitations, IM events, and storage, channel
 * and login-attribute events, plus the code look-ups. Each renders its fields as " name:[value] "
 * pairs in a fixed order, so the assertions match prefixes, suffixes or whole strings. Codes the
 * look-ups know render as constant names, and others as their decimal number.
 */
package com.hcl.sametime.convomap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.sametime.convomap.stubserver.CommunityServer;
import com.lotus.sametime.chat.invitation.Invitation;
import com.lotus.sametime.chat.invitation.MeetingInfo;
import com.lotus.sametime.chat.invitation.MeetingType;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.loginattribute.LoginAttributeEvent;
import com.lotus.sametime.storage.StorageEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class EventParserTest {

	/**
	 * The same user serves as inviter and as both parties of the IM; its id, names and description
	 * each show up in the rendered text.
	 */
	private final STUser bob = new STUser(new STId("uid-bob"), "Bob Smith", "Bob", "bobby", "sales", true);

	@Test
	void rendersEachKindOfEvent() {
		assertEquals(" getDisplayName:[Bob]  getName:[Bob Smith]  getDesc:[sales]  getId.getId:[uid-bob] "
				+ " getId:[uid-bob]  getNickName:[bobby] ", EventParser.parseSTUser(bob));

		// Type 2 is named, other invitation types stay numbers
		final MeetingInfo meeting = new MeetingInfo(new MeetingType(4), "m-1", "Weekly", "s3cret", "place", false);
		// The prefix and suffix checks skip the fields in between, so only the two ends of the
		// field order are pinned here.
		final String places = EventParser.parseInvitation(new Invitation(2, "join", true, bob, meeting));
		assertTrue(places.startsWith(" message:[join]  type:[PLACES_INVITE]  isAutoJoin:[true]  inviter.getDisplayName:[Bob] "), places);
		assertTrue(places.endsWith(" meeting.getPlaceName:[place]  meeting.getType:[ST_SHARE_MEETING]  meeting.is1on1:[false] "), places);
		// The meeting password stays out of the log text
		assertFalse(places.contains("s3cret"), places);
		// An invitation type with no name renders as its plain number.
		assertTrue(EventParser.parseInvitation(new Invitation(5, "join", true, bob, meeting)).contains(" type:[5] "));

		final Im im = new Im(1, "s-9", true, EncLevel.ENC_LEVEL_NONE, "details", bob, bob, new STUserStatus(96, "lunch"));
		// The byte data renders as UTF-8 text, and the event's source, this test instance, renders
		// by its class name.
		final String text = EventParser.parseIm(new ImEvent(this, im, 4, "hello", 27191, 3, "raw".getBytes(StandardCharsets.UTF_8), 0, false, true));
		assertTrue(text.startsWith(" id:[IM_TEXT_RECEIVED]  text:[hello]  dataType:[IM_TYPE_RICH_TEXT]  dataSubType:[3]  data:[raw] "), text);
		assertTrue(text.contains(" source:[" + getClass().getName() + "] "), text);
		assertTrue(text.endsWith(" im.getStatusDescription:[lunch]  im.statusType:[ST_USER_STATUS_AWAY] "), text);
		// No data and no accepting-side status: data is empty and the status is left out
		final Im bare = new Im(1, "s-9", false, EncLevel.ENC_LEVEL_NONE, "details", bob, bob, null);
		// Both codes here are unknown to the look-ups, so id and dataType render as numbers.
		final String bareText = EventParser.parseIm(new ImEvent(this, bare, 99, "", 77, 0, null, 0, false, false));
		assertTrue(bareText.startsWith(" id:[99]  text:[]  dataType:[77]  dataSubType:[0]  data:[] "), bareText);
		assertFalse(bareText.contains("im.getStatusDescription"), bareText);

		// The list and int-array fields render in bracketed list form inside the value brackets,
		// as in [[1, 2]].
		final String storage = EventParser.parseStorageEvent(new StorageEvent(3, 8, 0, bob, Collections.emptyList(),
				new int[] { 1, 2 }, Collections.singletonList(5), Collections.emptyList())).toString();
		assertTrue(storage.startsWith(" getFailedAttrKeys:[[]]  getId:[3]  getRequestId:[8]  getRequestResult:[0] "), storage);
		assertTrue(storage.endsWith(" getUnchangedList:[[5]]  getUpdatedKeys:[[1, 2]]  getAttrList:[[]] "), storage);

		final STBase community = (STBase) new STSession(new CommunityServer(), "alice")
				.getCompApi(STBase.class.getName());
		// The channel is made through the session's STBase component, and its service type,
		// protocol type and version render as eight-digit hex.
		final ChannelEvent channelEvent = new ChannelEvent(community.createChannel(125, 81, 7, EncLevel.ENC_LEVEL_NONE, null, null), (short) 4, 0, null);
		assertEquals(" getServiceType:[0x0000007D]  getProtocolType:[0x00000051]  getProtocolVersion:[0x00000007]  getRemoteInfo:[] ",
				EventParser.parseChannelEvent(channelEvent));

		// The four login-attribute fields render as plain numbers in the order id, reason, request
		// id, status.
		assertEquals(" getId:[1]  getReason:[2]  getRequestId:[3]  getStatus:[4] ",
				EventParser.parseLoginEvent(new LoginAttributeEvent(1, 2, 3, 4)));

		// The look-ups name known codes and give the number of others
		assertEquals(Arrays.asList("IM_OPENED", "IM_TYPE_CHAT", "ST_USER_STATUS_OFFLINE", "ST_AUDIO_CALL", "42"),
				Arrays.asList(EventParser.getImId(1), EventParser.getImType(1), EventParser.getStatus(0), EventParser.getInvType(1),
						EventParser.getStatus(42)));
	}
}
