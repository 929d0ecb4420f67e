/*
 * Turns Sametime events, invitations and users into single-line log text. Each parse method copies
 * chosen getters into an insertion-ordered map and passes it to mapToStr, which renders every
 * entry as key:[value] between spaces. Integer codes for IM ids, IM data types, user status and
 * meeting types are turned into constant names through four static tables filled once at class
 * load. getBestValue falls back to the plain decimal number when a code is not in its table.
 */
package com.hcl.sametime.convomap;

import com.lotus.sametime.chat.invitation.Invitation;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.loginattribute.LoginAttributeEvent;
import com.lotus.sametime.storage.StorageEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class EventParser {

	/**
	 * Filled in the static block below and only read by the getters after that.
	 */
	static Map<Integer, String> imIdMap = new HashMap<Integer, String>();

	static Map<Integer, String> imTypeMap = new HashMap<Integer, String>();

	static Map<Integer, String> statMap = new HashMap<Integer, String>();

	static Map<Integer, String> invMap = new HashMap<Integer, String>();

	static {

		invMap.put(9, "ST_AUDIOBRIDGE_MEETING");
		invMap.put(0, "ST_CHAT_MEETING");
		invMap.put(1, "ST_AUDIO_MEETING");
		invMap.put(2, "ST_VIDEO_MEETING");
		invMap.put(4, "ST_SHARE_MEETING");
		// Key 1 is put a second time here, so a lookup of 1 returns ST_AUDIO_CALL rather than
		// ST_AUDIO_MEETING.
		invMap.put(1, "ST_AUDIO_CALL");
		invMap.put(3, "ST_COLLABORATION_MEETING");

		statMap.put(32, "ST_USER_STATUS_ACTIVE");
		statMap.put(544, "ST_USER_STATUS_ACTIVE_MOBILE");
		statMap.put(96, "ST_USER_STATUS_AWAY");
		statMap.put(128, "ST_USER_STATUS_DND");
		statMap.put(16384, "ST_USER_STATUS_DONTCARE");
		statMap.put(8, "ST_USER_STATUS_IN_MEETING");
		statMap.put(512, "ST_USER_STATUS_MOBILE");
		statMap.put(64, "ST_USER_STATUS_NOT_USING");
		statMap.put(0, "ST_USER_STATUS_OFFLINE");
		statMap.put(4097, "ST_USER_STATUS_UNAVAILABLE");
		statMap.put(-32768, "ST_USER_STATUS_UNKNOWN");

		imIdMap.put(1, "IM_OPENED");
		imIdMap.put(2, "IM_OPEN_FAILED");
		imIdMap.put(3, "IM_CLOSED");
		imIdMap.put(4, "IM_TEXT_RECEIVED");
		imIdMap.put(5, "IM_DATA_RECEIVED");
		imIdMap.put(6, "IM_RECEIVED");
		imIdMap.put(7, "IM_SEND_TEXT_FAILED");
		imIdMap.put(8, "IM_SEND_DATA_FAILED");

		imTypeMap.put(1, "IM_TYPE_CHAT");
		imTypeMap.put(3, "IM_TYPE_INSTANT_APPSHARE");
		imTypeMap.put(15, "IM_TYPE_NOTIFY_ABOUT_EXTERNAL_USER");
		imTypeMap.put(9060, "STS_IM_TYPE_TELEPHONY_PLUG_IN");
		imTypeMap.put(27191, "IM_TYPE_RICH_TEXT");
	}

	/**
	 * Formats as eight upper-case hex digits after 0x: 255 gives 0x000000FF and -1 gives
	 * 0xFFFFFFFF, since the int's bits print unsigned.
	 */
	static String hex(int i) {
		return String.format("0x%08X", i);
	}

	/**
	 * For example, getImId(4) yields IM_TEXT_RECEIVED, while an unlisted 99 yields the string 99.
	 */
	public static String getBestValue(Map<Integer, String> map, int key) {
		String out = map.get(key);
		if (out == null) {
			return Integer.toString(key);
		}
		return out;
	}

	public static String getImId(int value) {
		return getBestValue(imIdMap, value);
	}

	public static String getImType(int value) {
		return getBestValue(imTypeMap, value);
	}

	public static String getStatus(int value) {
		return getBestValue(statMap, value);
	}

	public static String getInvType(int value) {
		return getBestValue(invMap, value);
	}

	/**
	 * Each entry becomes a space, key, colon, bracketed value and space, so id=IM_OPENED then
	 * text=hi renders as " id:[IM_OPENED]  text:[hi] ", with two spaces between entries; null
	 * values print as null.
	 */
	private static String mapToStr(LinkedHashMap<String, Object> map) {
		StringBuffer out = new StringBuffer();
		Set<Entry<String, Object>> entrySet = map.entrySet();

		for (Entry<String, Object> entry : entrySet) {
			out.append(" ");
			out.append(entry.getKey());
			out.append(":");
			out.append("[");
			out.append(entry.getValue());
			out.append("]");
			out.append(" ");
		}
		return out.toString();
	}

	public static String parseInvitation(Invitation invite) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("message", invite.getInviteMessage());
		// Invitation type 2 is shown as PLACES_INVITE; any other type stays as its raw number.
		map.put("type", (2 == invite.getType()) ? "PLACES_INVITE"
				: invite.getType());
		map.put("isAutoJoin", invite.isAutoJoin());
		map.put("inviter.getDisplayName", invite.getInviter().getDisplayName());
		map.put("inviter.getNickName", invite.getInviter().getNickName());
		map.put("inviter.isExternalUser", invite.getInviter().isExternalUser());
		map.put("meeting.getDisplayName", invite.getMeetingInfo().getDisplayName());
		map.put("meeting.uniqName", invite.getMeetingInfo().getName());
		// The password is a secret, so the log text only shows that one is set
		map.put("meeting.getPassword", (invite.getMeetingInfo().getPassword() == null) ? null : "****");
		map.put("meeting.getPlaceName", invite.getMeetingInfo().getPlaceName());
		// The meeting type value goes through the invitation table, so unknown codes appear as
		// decimals.
		map.put("meeting.getType", getInvType(invite.getMeetingInfo().getType().getValue()));
		map.put("meeting.is1on1", invite.getMeetingInfo().is1on1());

		return mapToStr(map);
	}

	public static String parseIm(ImEvent event) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("id", getImId(event.getId()));
		map.put("text", event.getText());
		map.put("dataType", getImType(event.getDataType()));
		map.put("dataSubType", event.getDataSubType());
		byte[] evtData = event.getData();
		// Raw payload bytes are decoded with the platform default charset; absent data logs as an
		// empty string.
		map.put("data", (evtData != null) ? new String(evtData) : "");
		map.put("reason", event.getReason());
		map.put("source", event.getSource().getClass().getName());
		map.put("consumed", event.isConsumed());
		map.put("encrypted", event.isEncrypted());

		Im im = event.getIm();
		map.put("im.getType", im.getType());
		map.put("im.sessionId", im.getSessionId());
		map.put("im.isOpen", im.isOpen());
		map.put("im.getEncLevel", im.getEncLevel());
		map.put("im.getPartnerDetails", im.getPartnerDetails());
		map.put("im.getPartner", im.getPartner());
		map.put("im.getToUser", im.getToUser());

		// Status fields are added only when the accepting side reports a status, so the number of
		// entries varies between lines.
		STUserStatus status = im.getAcceptingSideStatus();
		if (status != null) {
			map.put("im.getStatusDescription", status.getStatusDescription());
			map.put("im.statusType", getStatus(status.getStatusType()));
		}

		return mapToStr(map);
	}

	/**
	 * Declared to return Object, but the value is the String from mapToStr.
	 */
	public static Object parseStorageEvent(StorageEvent event) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("getFailedAttrKeys", event.getFailedAttrKeys());
		map.put("getId", event.getId());
		map.put("getRequestId", event.getRequestId());
		map.put("getRequestResult", event.getRequestResult());
		map.put("getSTUser", event.getSTUser());
		map.put("getUnchangedList", event.getUnchangedList());
		// Arrays.toString renders the array's elements; appending the array directly would print
		// only its identity.
		map.put("getUpdatedKeys", Arrays.toString(event.getUpdatedKeys()));
		map.put("getAttrList", event.getAttrList());

		return mapToStr(map);
	}

	public static Object parseChannelEvent(ChannelEvent event) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		Channel chnl = event.getChannel();

		// Channel numbers are logged in hex rather than decimal.
		map.put("getServiceType", hex(chnl.getServiceType()));
		map.put("getProtocolType", hex(chnl.getProtocolType()));
		map.put("getProtocolVersion", hex(chnl.getProtocolVersion()));
		map.put("getRemoteInfo", chnl.getRemoteInfo());

		return mapToStr(map);
	}

	public static Object parseLoginEvent(LoginAttributeEvent event) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("getId", event.getId());
		map.put("getReason", event.getReason());
		map.put("getRequestId", event.getRequestId());
		map.put("getStatus", event.getStatus());

		return mapToStr(map);
	}

	public static String parseSTUser(STUser partner) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("getDisplayName", partner.getDisplayName());
		map.put("getName", partner.getName());
		map.put("getDesc", partner.getDesc());
		// Logs both the raw id string and the id object's own toString.
		map.put("getId.getId", partner.getId().getId());
		map.put("getId", partner.getId().toString());
		map.put("getNickName", partner.getNickName());

		return mapToStr(map);
	}
}
