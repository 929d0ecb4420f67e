package com.hcl.sametime.convomap;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.community.ChannelListener;
import com.lotus.sametime.community.ChannelService;
import com.lotus.sametime.community.ChannelServiceListener;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STLoginId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * 
 * ConvoMap makes keeping up with conversation activity easier.
 * ConvoMap is comprised of a java.Concurrent collection retrieved from the Convo messaging service on the server.
 * The Convo service waits for updates to the collection and publishes json formatted data to ConvoMap.
 * ConvoMap sorts, filters and alerts clients of events through a listener interface.
 * <p>
 * See {@link ConvoMapListener}
 */
public class ConvoMap implements ChannelServiceListener, ChannelListener
{

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(ConvoMap.class.getName());

	// JSON KEYS SENT FROM SERVER CONVO ON SUBSCRIBE UPDATE
	/**
	 * JSON MAP OPERATION KEY - Used in JSON data from the server where the JSON object
	 * is tagged as an Update.
	 */
	static final String JSON_UPDATE = "update";
	/**
	 * JSON FULL UPDATE KEY - Used in JSON data from the server where the JSON object
	 * is tagged as a Full Update.
	 */
	static final String FULL_UPDATE = "fullUpdate";
	/**
	 * JSON FINAL PARTITION KEY - Used in JSON data to determine if the current
	 * update is the final piece of a partitioned map. May range between
	 * one and (n) number of partitions.
	 */
	static final String FINAL_PARTITION = "final";

	// JSON KEYS SENT FROM SERVER CONVO ON SUBSCRIBE UPDATE
	private static final String JSON_UPDATE_VALUE = "value";
	private static final String JSON_UPDATE_VALUE_UID = "uid";
	private static final String JSON_UPDATE_VALUE_TYPE = "type";
	private static final String JSON_UPDATE_VALUE_TIME = "time";
	private static final String JSON_UPDATE_VALUE_SID = "sid";
	private static final String JSON_UPDATE_VALUE_MSG = "msg";
	private static final String JSON_UPDATE_VALUE_WITH = "with";
	private static final String JSON_UPDATE_VALUE_NAME = "name";
	private static final String JSON_UPDATE_VALUE_DISPLAY_NAME = "displayName";
	private static final String JSON_UPDATE_VALUE_TOKEN = "tok";
	private static final String JSON_UPDATE_VALUE_SEQ = "seqn";

	// Key for: [RemoteConversationMap MessageEntry: ]
	/**
	 * KEY TO ConvoItem MessageEntry - Used in JSON updates from the server
	 * This entry gets updated when an event occurs to determine sort order.
	 */
	public static final String KEY_MESSAGE = ".msg";
	  
	/**
	 * KEY TO ConvoItem UnreadCount - Used in JSON updates from the server
	 */
	public static final String KEY_UNREAD_COUNT = ".unrd";

	/**
	 * KEY TO ConvoItem Reaction - Used in JSON updates from the server
	 */
	public static final String KEY_REACTION = ".rctn";

	/**
	 * KEY TO ConvoItem Tags - Used in JSON updates from the server
	 */
	public static final String KEY_TAGS = ".tags";

	/**
	 * KEY TO ConvoItem Read - Used in JSON updates from the server
	 */
	public static final String KEY_READ = ".read";

	/**
	 * STUnique Identifier for Convo (Collaborative Conversations) - Not the messaging service component
	 * Version 1 - Channel based client/server communication 
	 */
	public static final int CONVO_MAP_SA = 125;

	static final short TEXT_MESSAGE = 1;
	/**
	 * PARTIAL UPDATE REQ - requests the changes since the last update
	 */
	static final short GET_UPDATE_REQ       = 2;
	/**
	 * FULL UPDATE REQ - requests the full set of conversations
	 */
	static final short GET_FULL_UPDATE_REQ  = 3;
	/**
	 * UPDATE RESP
	 */
	static final short GET_UPDATE_RESP      = 4;
	/**
	 * REMOVE CONVERSATION REQ
	 */
	static final short REMOVE_REQ           = 5;
	/**
	 * MARK READ (UNREAD COUNT = 0)
	 */
	static final short MARK_READ_REQ        = 6;

	/**
	 * Request a list of members for a conversation
	 */
	static final short GET_MEMBERS_REQ      = 7;

	/**
	 * Response to a GET_MEMBERS_REQ
	 */
	static final short GET_MEMBERS_RESP     = 8;

	/**
	 * Invite members request
	 */
	static final short INVITE_MEMBERS_REQ  = 9;

	/**
	 * Invite members response
	 */
	static final short INVITE_MEMBERS_RESP = 10;

	/**
	 * UpdateTag Request
	 */
	static final short UPDATE_TAG_REQ = 11;


	/**
	 * RemoveTag Request
	 */
	static final short REMOVE_TAG_REQ = 12;

	/**
     * RemoveMember Request
     */
	static final short REMOVE_MEMBERS_REQ   = 13;

	/**
	 * Clear reaction request
	 */
	static final short CLEAR_REACTION_REQ   = 14;

	private final CommunityService   commSvc;
	private final ChannelService     channelSvc;
	private Channel                  channel      = null;
	private Map<String, ConvoItem> innerMap     = new ConcurrentHashMap<>();
	/**
	 * Set while the channel to the server is open
	 */
	protected boolean                     isInitialized       = false;
	/**
	 * Defines the actual version of ConvoMapSA running on the server
	 */
	protected short                       serverConvoMapProtocolVersion = -1;
	/**
	 * Defines the version of ConvoMap on the client
	 */
	protected short                       clientConvoMapProtocolVersion = 7;
	/**
	 * Set by startUpdates() and reset by stopUpdates().
	 * While set, each update response triggers a request for the next update.
	 */
	private volatile boolean autoUpdate = false;

	/**
	 * Collection of Listeners to ConvoMap updates and events
	 */
	protected CopyOnWriteArraySet<ConvoMapListener> listeners = new CopyOnWriteArraySet<>();
	private final ConvoMapEvent EMPTY_UPDATE;

	// Allows us to pass around a single empty set
	private final Set<ConvoItem> EMPTY_SET = new HashSet<ConvoItem>(0);

	/**
	 * Used in a timer to get partial/full updates while backing off requests
	 */
	private static final long UPDATE_DELAY_MS = 200l;

	// Collect partitioned updates and apply them together on the final partition
	private static final boolean COALESCE_PARTITIONS = Boolean.parseBoolean(
		System.getProperty("convoMapCoalescePartitions", "true")
	);

	private ScheduledExecutorService
		timer = null;
	// Set when this instance made its own timer, which shutdown() then releases
	private boolean ownTimer = false;

	private Queue<JSONObject> queueOfPartitions = new ConcurrentLinkedQueue<>();

	public ConvoMap(
		  final STSession stSession
		, ScheduledExecutorService scheduledExecutorService
	) {
		EMPTY_UPDATE = new ConvoMapEvent(ConvoMapEvent.Type.UPDATE, this, EMPTY_SET, true);
		this.stSession = stSession;
		if (Objects.isNull(scheduledExecutorService)) {
			timer = Executors.newSingleThreadScheduledExecutor();
			ownTimer = true;
		}
		else {
			timer = scheduledExecutorService;
		}

		channelSvc = (ChannelService)stSession.getCompApi(
			"com.lotus.sametime.community.STBase"
		);
		// In order to receive ChannelServiceEvents, a call must be made to addChannelServiceListener()
		channelSvc.addChannelServiceListener(this);

		commSvc = (CommunityService)stSession.getCompApi(
			"com.lotus.sametime.community.STBase"
		);
		if( commSvc.isLoggedIn() ) {
			STUserInstance userInstance = commSvc.getLogin().getMyUserInstance();
			String myUserId = userInstance.getId().getId();
			STLoginId loginId = userInstance.getLoginId();
			short loginType = userInstance.getLoginType();
			String displayName = userInstance.getDisplayName();
			if( logger.isLoggable(Level.FINE)) {
				logger.fine(
					"BIND: userId["+myUserId+"] loginId["+loginId+"] loginType["+loginType+"] displayName["+displayName+"]"
				);
			}
		}
		else {
			logger.warning( "STSession not logged in" );
		}
	}

	public ConvoMap( final STSession session ) {
		this(session, null);
	}

	// A handle to the users STSession, for adding listeners
	private final STSession stSession;
	/**
	 * @return reference to this clients STSession
	 */
	public STSession getStSession()
	{
		return stSession;
	}

	/**
	 * 
	 * By instantiating and calling init() the client now has a fully bound connection to the server
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException
	{
		final int CHANNEL_TYPE = 81;
		channel = channelSvc.createChannel(
				  CONVO_MAP_SA
				, CHANNEL_TYPE
				, clientConvoMapProtocolVersion
				, EncLevel.ENC_LEVEL_NONE
				, null
				, null
			);
		// Add the listener
		channel.addChannelListener( this );

		channel.open();
	}

	/**
	 * Once called, your instance of this ConvoMap is dead.<br>
	 * To use a new instance construct a new ConvoMap from the client then call init()
	 */
	public void shutdown(){
		if( channel != null )
		{
			channel.close( 0, null );
		}
		// Release what this instance holds, so a dead instance is neither told nor kept running
		channelSvc.removeChannelServiceListener( this );
		if( ownTimer )
		{
			timer.shutdown();
		}
		// Prevent requests over a closed channel
		isInitialized = false;
	}
	public boolean isInitialized(){
		return isInitialized;
	}
	// Set when updates restart on a populated map; the next empty full update is not passed on
	private boolean filterFirstFullEmpty = false;
	/**
	 * Start receiving and await event messages from the server asynchronously.<br>
	 * The client may use an overloaded method of constructing a MessageListener or
	 * by using a ConvoMapAdapter
	 * <p>
	 * If the client has been running but called stopUpdates, this will clear the local
	 * mapping and tell the server to perform a full update
	 */
	public synchronized void startUpdates(){
		// A restart on a populated map, whether updates were on or stopped, clears the local map
		// first and requests a full update.
		if( !innerMap.isEmpty() )
		{
			autoUpdate = true;
			filterFirstFullEmpty = true;
			if( logger.isLoggable( Level.FINE ) )
			{
				logger.fine( "filterFirstFullEmpty=true" );
			}
			innerMap.clear();
			getFullUpdate();
		}
		else
		{
			// On an empty map, as at the first start, a full update is requested.
			autoUpdate = true;
			getFullUpdate();
		}
		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "startUpdates" );
		}
	}
	public synchronized boolean isStarted(){
		return autoUpdate;
	}
	/**
	 * Stop receiving updates that trigger a partial update request.<br>
	 * <p>
	 * Receiving ConvoMapEvent.INIT_STATUS types will still fire when event occurs
	 * on the underlying communications from the server.
	 */
	public synchronized void stopUpdates(){
		autoUpdate = false;
		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "stopUpdates" );
		}
	}

    /* ******************
     *    Listeners     *
     ********************/
	/**
	 * Add a {@link ConvoMapListener} to produced conversation ingested here.
	 * @param listener
	 */
	public void addListener(ConvoMapListener listener){
		listeners.add( listener );
	}
	/**
	 * Remove a {@link ConvoMapListener}
	 * @param listener
	 */
	public void removeListener( ConvoMapListener listener ){
		listeners.remove( listener );
	}
	/**
	 * Return the conversation with the given id from the local map, or null.
	 * This request isn't a 'request' but returns immediately.
	 */
	public ConvoItem getConversation(final String convoId){
		return innerMap.get( convoId );
	}

	/**
	 * Return a sorted array of copies of the conversations associated with the user
	 */
	public ConvoItem[] getConversations(){

		// Copies of the values, sized by the concurrent map itself, so the update thread adding,
		// removing or changing entries meanwhile leaves no overflow, null slots or shifting order.
		final ConvoItem[] result = innerMap.values().stream().map( ConvoItem::new ).toArray( ConvoItem[]::new );

		if( result.length > 0)
		{
			Arrays.sort( result );
		}

		return result;
    }
	private void requires(
		  final String feature
		, final int requiredVersion
	) throws UnsupportedOperationException {
		// Throws before anything is sent, so calling a feature the server's protocol version lacks
		// fails fast; until the channel opens the version is -1 and every feature check fails.
		if( getServerVersion() < requiredVersion )
			throw new UnsupportedOperationException(
				"Server convomapSA is v["+getServerVersion()+"] feature["+feature+"] requires v["+requiredVersion+"]"
			);
	}
	private void doTag(
		  final short msgType
		, final String convoId
		, final String tag
	) {

		requires("tagging", 4);

		try ( final NdrOutputStream out=new NdrOutputStream() ) {
            out.writeUTF(convoId);
            out.writeUTF(tag);
            channel.sendMsg(msgType,out.toByteArray(),false);
		} catch ( IOException e ) {
			logger.log(Level.WARNING,"Error in doTag:" +e.getMessage(),e);
		}

	}
	public void addTag(
		  final String convoId
		, final String tag
	) throws UnsupportedOperationException {
		doTag(UPDATE_TAG_REQ,convoId,tag);
	}
	public void removeTag(
		  final String convoId
		, final String tag
	) throws UnsupportedOperationException {
		doTag(REMOVE_TAG_REQ,convoId,tag);
	}
	public void getMembers(
		final String convoId
	) throws UnsupportedOperationException	{

		requires("getMembers", 2);

		try ( final NdrOutputStream out=new NdrOutputStream() ) {
			out.writeUTF(convoId);
			// GET_MEMBERS_REQ
			channel.sendMsg(GET_MEMBERS_REQ,out.toByteArray(),false);
		} catch ( IOException e ) {
			logger.log(Level.WARNING,"Error in getMembers:" +e.getMessage(),e);
		}

	}

	/**
	 * Request the members of a conversation, passing a limit to the server
	 * @param convoId
	 * @param limit
	 * @throws UnsupportedOperationException
	 */
	public void getMembers(final String convoId,final int limit) throws UnsupportedOperationException
	{

		requires("getMembers", 2);

		try ( final NdrOutputStream out=new NdrOutputStream() ) {
			out.writeUTF(convoId);
			out.writeInt(limit);
			// GET_MEMBERS_REQ
			channel.sendMsg(GET_MEMBERS_REQ,out.toByteArray(),false);
		} catch ( IOException e ) {
			logger.log(Level.WARNING,"Error in getMembers:" +e.getMessage(),e);
		}

	}

	/**
	 * Ask the server to invite members to a conversation
	 * @param convoId
	 * @param message
	 * @param members
	 */
	public void inviteMembers(
		  final String convoId
		, final String message
		, final String[] members
	) throws UnsupportedOperationException {

		requires("inviteMembers", 2);

		try ( final NdrOutputStream out=new NdrOutputStream() ) {
			out.writeUTF(convoId);
			out.writeUTF(message);

			if (
				members!=null
					&& members.length>0
			) {
				// The member count is written as a short, so more than 32767 members would wrap to
				// a wrong count.
				out.writeShort((short)members.length);
	            for (String member: members) {
	            	out.writeUTF(member);
	            }
			} else {
				out.writeShort((short)0);
			}

			channel.sendMsg(INVITE_MEMBERS_REQ,out.toByteArray(),false);

		} catch ( IOException e ) {
			logger.log(Level.WARNING,"Error in inviteMembers:" +e.getMessage(),e);
		}

	}

	public void removeMembers(
		  final String   convoId
		, final String[] members
	) throws UnsupportedOperationException {

		requires("removeMembers", 5);

		try ( final NdrOutputStream out=new NdrOutputStream() ) {
			out.writeUTF(convoId);

			if (
				members!=null
					&& members.length>0
			) {
				out.writeShort((short)members.length);
	            for (String member: members) {
	            	out.writeUTF(member);
	            }
			} else {
				out.writeShort((short)0);
			}

			channel.sendMsg(REMOVE_MEMBERS_REQ,out.toByteArray(),false);

		} catch ( IOException e ) {
			logger.log(Level.WARNING,"Error in removeMembers:" +e.getMessage(),e);
		}
	}

	public void remove(
		final String convoId
	) {
		// The id is sent as raw UTF-8 bytes, not NDR-encoded like the other requests; a null id
		// throws NullPointerException here.
		channel.sendMsg(
			REMOVE_REQ
			, convoId.getBytes(StandardCharsets.UTF_8)
			, false
		);
	}
	
	public void remove(
		final ConvoItem item
	) {
		remove( item.getConvoWith() );
	}
	
	/**
	 * Send request to make the unread count go to zero
	 * @param convoId
	 */
	public void markRead(
		final String convoId
	) {
		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "resetUnreadCount - for convoId["+convoId+"]" );
		}
		if( channel == null )
		{
			logger.warning( "markRead - ERROR - channel is NULL" );
		}
		if( convoId == null )
		{
			logger.warning( "markRead - ERROR - convoWith is NULL" );
		}
		// A null channel or id is logged and nothing is sent.
		if (channel!=null&&convoId!=null) {
			channel.sendMsg(
				MARK_READ_REQ
				, convoId.getBytes(StandardCharsets.UTF_8)
				, false
			);
		}
		if( convoId != null && !innerMap.containsKey(convoId) && logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "resetUnreadCount - sent MarkRead: inner map does not contain ["+convoId+"]" );
		}
	}

	/**
	 * Send request to reset the reaction
	 * @param convoId
	 */
	public void clearReaction(
		final String convoId
	) {
		// Clearing a reaction needs protocol version 7 on the server.
		requires("clearReaction", 7);

		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "resetClearReaction - for convoId["+convoId+"]" );
		}
		if( channel == null )
		{
			logger.warning( "clearReaction - ERROR - channel is NULL" );
		}
		if( convoId == null )
		{
			logger.warning( "clearReaction - ERROR - convoWith is NULL" );
		}
		if (channel!=null&&convoId!=null) {
			channel.sendMsg(
				CLEAR_REACTION_REQ
					, convoId.getBytes(StandardCharsets.UTF_8)
					, false
			);
		}
		if( convoId != null && !innerMap.containsKey(convoId) && logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "resetClearReaction - sent ClearReaction: inner map does not contain ["+convoId+"]" );
		}
	}

    /* ******************
     * Manual Requests  *
     ********************/
	protected void getUpdate(){
		// Requests are delayed by UPDATE_DELAY_MS so that a steady stream of responses does not
		// flood the server.
		Callable<Channel> task = new Callable<Channel>(){
			@Override
			public Channel call() throws Exception
			{
				// Request the changes since the last update
				if( isInitialized() ) {
					channel.sendMsg(GET_UPDATE_REQ, null, false);
				}
				else {
					logger.finest("Can not request PARTIAL_UPDATE isInitialized: false" );
				}
				return channel;
			}
		};
		timer.schedule(task,UPDATE_DELAY_MS,TimeUnit.MILLISECONDS);
	}
	protected void getFullUpdate(){
		Callable<Channel> task = new Callable<Channel>(){
			@Override
			public Channel call() throws Exception {
				// contract: You're connected and I'm refreshing you with the full set
				if (
					isInitialized()
				) {
					channel.sendMsg(GET_FULL_UPDATE_REQ, null, false);
				} else {
					logger.finest("Can not request FULL_UPDATE isInitialized: false" );
				}
				return channel;
			}
		};
		timer.schedule(task,UPDATE_DELAY_MS,TimeUnit.MILLISECONDS);
	}

    /* ******************
     *   Channel I/O    *
     ********************/
	
	private void fireEventConvoMapEvent(
		final ConvoMapEvent event
	) {

		ConvoMapEvent.Type type = event.getType();

		for( final ConvoMapListener cml : listeners ){

			switch( type )
			{
				case INIT_STATUS:
					cml.initStatus( event );
					break;
					
				case UPDATE:
					if( event.getUpdateSet().isEmpty() ) {

						// Swallows exactly one empty full update after a restart on a populated
						// map, then the flag is cleared; returning here also skips the remaining
						// listeners for this event.
						if(
							filterFirstFullEmpty
								&& event.isFullUpdate()
						) {

							filterFirstFullEmpty = false;
							if( logger.isLoggable( Level.FINE ) ) {
								logger.fine( "FILTERED FIRST FULL-EMPTY" );
							}
							return;
						}

						// Empty updates only go to adapters that ask for them
						if(
							cml instanceof ConvoMapAdapter
								&&
							(
								(ConvoMapAdapter) cml
							).acceptsEmptyUpdates()
						) {
							cml.onConvoMapUpdate( event );
						}
					} else {
						cml.onConvoMapUpdate( event );
					}
					break;
					
				case REMOVE:
					cml.onConvoRemoved( event );
					break;
					
				case MEMBERS:
					cml.onMembersResponse( event );
					break;

				case TAGS:
					cml.onConvoMapUpdate( event );
					break;

				case READ:
					cml.onConvoMapUpdate( event );
					break;

				default:
					break;
			}
		}
	}

    /* ******************
     * Channel Listener *
     ********************/
	public void channelReceived( ChannelEvent event )
	{
		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "channelReceived["+EventParser.parseChannelEvent( event )+"]" );
		}
	}
	public void channelOpened( ChannelEvent event )
	{
		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "channelOpened["+EventParser.parseChannelEvent( event )+"]" );
		}
		
		// The channel is open
		isInitialized = true;
		try
		{
			final byte[] data = event.getData();
			// An open event with no data means the server speaks version 1; a read error also
			// falls back to version 1.
			if( data != null && data.length > 0 )
			{
				// Parse binary into NdrInputStream
				try ( final NdrInputStream in=new NdrInputStream(data) ) {
					
					serverConvoMapProtocolVersion = in.readShort();
				}
			}
			else
			{
				serverConvoMapProtocolVersion = 1;
			}

		}
		catch( Throwable t )
		{
			logger.log( Level.WARNING, "Error in channelOpened:" + t.getMessage(), t );
			// Version 1 for ConvoMapSA
			serverConvoMapProtocolVersion = 1;
		}

		if( channel == null )
		{
			channel = event.getChannel();
		}

		if( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "channelOpened serverProtocolVersion["+serverConvoMapProtocolVersion+"]" );
		}

		// Construct and fire for INIT_STATUS
		fireEventConvoMapEvent(
			new ConvoMapEvent( ConvoMapEvent.Type.INIT_STATUS
				, this
				, isInitialized
				, event.getReason()
			)
		);
	}

	public void channelOpenFailed( ChannelEvent event )
	{
		logger.warning("channelOpenFailed["+EventParser.parseChannelEvent(event)+"]");

		isInitialized = false;
		fireEventConvoMapEvent(
			new ConvoMapEvent(
				  ConvoMapEvent.Type.INIT_STATUS
				, this
				, isInitialized
				, event.getReason()
			)
		);
	}

	public void channelClosed( ChannelEvent event )
	{
		logger.finest( "channelClosed["+EventParser.parseChannelEvent( event )+"]" );

		isInitialized = false;

		fireEventConvoMapEvent(
			new ConvoMapEvent(
				  ConvoMapEvent.Type.INIT_STATUS
				, this
				, isInitialized
				, event.getReason()
			)
		);
	}

    /* ******************
     * Internal Parsing *
     ********************/
	private String jtos( JSONObject json, String key ) {
		// Missing keys become the empty string; a non-string value throws ClassCastException.
		String str = (String) json.get( key );
		if( str == null )
		{
			str = "";
		}
		return str;
	}

	private Boolean isFullUpate = null;

	/**
	 * Applies a JSON update from the server to the local map and notifies the listeners.
	 * While auto-update is on, the next update is requested afterwards.
	 * @param event
	 */
	private void onGetUpdateResponse( final ChannelEvent event ) {
		if( logger.isLoggable(Level.FINEST) ) {
			logger.finest("onGetUpdateResponse");
		}

		APPLY_UPDATE:
		try {
			final byte[] data = event.getData();
			if (
				data != null
					&& data.length > 0
			) {
				// Parse binary into NdrInputStream
				try ( final NdrInputStream in = new NdrInputStream(data)			) {
					String sValue = in.readUTF();

					if (
						sValue != null
							&& !sValue.isEmpty()
					) {
						HashSet<ConvoItem> removed = null;
						HashSet<ConvoItem> changed = null;
						Map<String, ConvoItem> partitionUpdate = null;
						JSONArray updateArray = null;
						final JSONObject jsonObj = JSONObject.parse(sValue);

						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("CLIENT UPDATE: size[" + sValue.getBytes("UTF8").length + "]");
							logger.finest("CLIENT UPDATE: jsonString[" + sValue + "]");
							logger.finest("CLIENT UPDATE: jsonObj[" + jsonObj.toJSONString() + "]");
						}

						String key;
						JSONObject value;

						updateArray = (JSONArray) jsonObj.get(JSON_UPDATE);
						final Boolean finalPartition = (Boolean) jsonObj.get(FINAL_PARTITION);
						Boolean fullUpdate = (Boolean) jsonObj.get(FULL_UPDATE);
						if( logger.isLoggable(Level.FINE)) {
							logger.fine(
								"finalPartition[" +finalPartition +"] fullUpdate[" +fullUpdate+"]"
							);
						}
						// A missing flag from a server at version 3 or above means a partial
						// update; older servers leave the previous value in place.
						if( fullUpdate != null ){
							isFullUpate = fullUpdate;
						}
						else if(
								getServerVersion() >= 3
						){
							// Set to NOT a fullUpdate
							isFullUpate = false;
						}

						if(
							COALESCE_PARTITIONS
								&& finalPartition!=null
						) {
							if (
								!finalPartition
							){
								queueOfPartitions.add(jsonObj);
								// Breaks out of the labelled try, so the finally block still runs
								// and asks for the next update while the partial partition waits
								// in the queue.
								break APPLY_UPDATE; // Keep the partition until the final one arrives
							}
							else{
								// Create a new COALESCED array from all Partition updates
								final JSONArray tempUpdateArray = new JSONArray();
								// Earlier partitions are added in arrival order and the final
								// partition's entries go last, so for the same key a later change
								// overwrites an earlier one when applied below.
								queueOfPartitions.forEach(partition ->{
									tempUpdateArray.addAll( (JSONArray) partition.get(JSON_UPDATE) );
								});
								// Finally add update partition
								tempUpdateArray.addAll(updateArray);
								// And set it to the final array for acting below
								updateArray = tempUpdateArray;
								// Empties the queue so the next partitioned update starts fresh;
								// if the final partition never arrives, the earlier partitions
								// stay queued.
								queueOfPartitions.clear();
							}
						}
						Iterator<Object> iterator = updateArray.iterator();
						ConvoItem currConvo;
						ConvoItem convoCopy;
						while (iterator.hasNext()) {

							value = (JSONObject) iterator.next();
							final String op = (String) value.get("op");
							key = (String) value.get("key");

							if (op.equals("remove")) {
								if (removed == null) {
									removed = new HashSet<>();
								}
								if (key.endsWith(KEY_MESSAGE)) {
									// Takes the text before the first ".msg" as the conversation
									// id; the suffix is quoted, as split reads a regex.
									String convoWithId = key.split(Pattern.quote(KEY_MESSAGE))[0];
									currConvo = innerMap.remove(convoWithId);
									if (currConvo != null) {
										removed.add(currConvo);
									}
								}
							} else if (op.equals("change")) {

								if (partitionUpdate == null) {
									partitionUpdate = new ConcurrentHashMap<>();
								}

								if (changed == null) {
									changed = new HashSet<>();
								}

								if (key.endsWith(KEY_TAGS)) {

									currConvo = entryFromKey(partitionUpdate, key, KEY_TAGS);
									convoCopy = new ConvoItem(currConvo);
									currConvo.setTags(
										((JSONArray) value.get("value"))
										.toJavaList(String.class)
									);

									if (!currConvo.equals(convoCopy)) {
										changed.add(currConvo);
										if (currConvo.isEmpty()) {
											if( logger.isLoggable(Level.FINE) ) {
												logger.fine("ERROR ConvoMap change A: TAGS key[" + key + "] suffix[" + KEY_TAGS + "]");
											}
										}
									}
								} else if (key.endsWith(KEY_READ)) {

									currConvo =  entryFromKey(partitionUpdate, key, KEY_READ);
									convoCopy = new ConvoItem(currConvo);
									currConvo.setRead(
										((JSONArray) value.get("value"))
										.toJavaList(String.class)
									);

									if (!currConvo.equals(convoCopy)) {
										changed.add(currConvo);
										if (currConvo.isEmpty()) {
											if( logger.isLoggable(Level.FINE) ) {
												logger.fine("ERROR ConvoMap change A: TAGS key[" + key + "] suffix[" + KEY_READ + "]");
											}
										}
									}
								} else if (key.endsWith(KEY_UNREAD_COUNT)) {

									currConvo =  entryFromKey(partitionUpdate, key, KEY_UNREAD_COUNT);
									// The unread count arrives as a string; any change to it is
									// reported, even when the value is the same.
									currConvo.setUnreadCount(Long.parseLong((String) value.get("value")));
									changed.add(currConvo);
									if (currConvo.isEmpty()) {
										if( logger.isLoggable(Level.FINE) ) {
											logger.fine("ERROR ConvoMap change B: TAGS key[" + key + "] suffix[" + KEY_UNREAD_COUNT + "]");
										}
									}
								} else if (key.endsWith(KEY_REACTION)) {

									currConvo =  entryFromKey(partitionUpdate, key, KEY_REACTION);
									convoCopy = new ConvoItem(currConvo);
									currConvo.setReaction((String) value.getOrDefault("value", ""));
									if (!currConvo.equals(convoCopy)) {
										changed.add(currConvo);
										if (currConvo.isEmpty()) {
											if( logger.isLoggable(Level.FINE) ) {
												logger.fine("ERROR ConvoMap change C: TAGS key[" + key + "] suffix[" + KEY_REACTION + "]");
											}
										}
									}
								} else if (key.endsWith(KEY_MESSAGE)) {
									currConvo = entryFromKey(partitionUpdate, key, KEY_MESSAGE);
									convoCopy = new ConvoItem(currConvo);
									value = (JSONObject) value.get("value");
									currConvo.setConvoWith(jtos(value, JSON_UPDATE_VALUE_WITH));
									currConvo.setMessage(jtos(value, JSON_UPDATE_VALUE_MSG));
									currConvo.setSessionId(jtos(value, JSON_UPDATE_VALUE_SID));
									currConvo.setTime(
											(Long) value.get(JSON_UPDATE_VALUE_TIME)
									);
									// valueOf throws IllegalArgumentException when the type string
									// is empty or unknown, and that exception is not caught by the
									// IOException handler.
									currConvo.setType(
											ConvoItem.Type
													.valueOf(
															jtos(value, JSON_UPDATE_VALUE_TYPE)
													)
									);
									currConvo.setUid(jtos(value, JSON_UPDATE_VALUE_UID));
									currConvo.setName(jtos(value, JSON_UPDATE_VALUE_NAME));
									currConvo.setDisplayName(jtos(value, JSON_UPDATE_VALUE_DISPLAY_NAME));
									currConvo.setToken(jtos(value, JSON_UPDATE_VALUE_TOKEN));
									// The sequence number is read through toString, so it is
									// accepted whether the JSON holds it as a number or a string;
									// a missing value throws NullPointerException.
									currConvo.setSeqNum(Long.parseLong(value.get(JSON_UPDATE_VALUE_SEQ).toString()));

									if (!currConvo.equals(convoCopy)) {
										changed.add(currConvo);
										if (currConvo.isEmpty()) {
											logger.log(Level.WARNING, "ERROR ConvoMap change D: TAGS key[" + key + "] suffix[" + KEY_MESSAGE + "]");
										}
									}
								} else {
									logger.log(Level.WARNING, "unknown or unhandled key in JSON[" + key + "]");
								}
							}
						}

						if (changed != null) {
							fireEventConvoMapEvent(new ConvoMapEvent(
								ConvoMapEvent.Type.UPDATE
								, this
								, deepCopy(
										partitionUpdate
										, changed
									)
								, isFullUpate
							));

							// Reset until the next update states full or partial
							isFullUpate = null;
						}

						if (removed != null) {
							fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.REMOVE
									, this
									, deepCopy(
										partitionUpdate
										, removed
									)
									, false
							));
						}
					}
					else {
						// Log given that this is expected server behavior
						if( logger.isLoggable( Level.FINE ) ) {
							logger.fine("Got data, converted to string but it's null or empty ["+sValue+"]" );
						}
						fireEventConvoMapEvent(EMPTY_UPDATE);
					}
				}
			}
			else {
				fireEventConvoMapEvent(EMPTY_UPDATE);
			}
		}
		catch (IOException e) {
			// Reading the update from the server failed
			logger.log(Level.WARNING, "WARNING - last updated was not json [" + e.getMessage() + "]", e);
		}
		finally {
			// Ask for the next update while auto-update is on
			if( autoUpdate ) {
				getUpdate();
			}
		}

	} // END UPDATE REQUEST

	/**
	 * Parses a members response and passes it to the listeners.
	 * @param event
	 */
    private void onGetMembersResponse(
    	final ChannelEvent event
    ) {
      byte[] data = event.getData();
      if( data != null && data.length > 0 ) {
        // Parse binary into NdrInputStream
		  try ( final NdrInputStream in = new NdrInputStream(data) ) {
			  final String convoWith = in.readUTF();
			  JSONArray members;

			  // From version 7 the member list is a count followed by one JSON object per member;
			  // earlier servers send one JSON array string.
			  if( getServerVersion() >= 7 ) {
				  // From V7 each member arrives as its own JSON object
				  final int count = in.readInt();
				  members = new JSONArray();
				  for (int k = 0; k < count; k++ ) {
					  members.add(
						  JSONObject.parse(
							  in.readUTF()
						  )
					  );
				  }
			  } else {
				  members = JSONArray.parse(
					  in.readUTF()
				  );
			  }

			  // extract pagination, we are 100% backwards capable of unknown pagination style
			  int pagination = -1;
			  // Pagination is optional trailing data; when fewer than four bytes remain it stays
			  // -1.
			  if( in.available() >= 4 ) {
				pagination = in.readInt();
			  }

			  if( logger.isLoggable( Level.FINE ) ) {
				logger.fine("GET MEMBERS RESPONSE: ");
			  }

			  ConvoMapEvent convoMapEvent = new ConvoMapEvent(ConvoMapEvent.Type.MEMBERS, this, members, pagination);
			  convoMapEvent.setContext(convoWith);
			  fireEventConvoMapEvent(convoMapEvent);
		  }
		  catch (IOException e) {
			logger.log( Level.WARNING, "WARNING - onGetMembersResponse [" + e.getMessage() + "]", e );
		  }
	  }
	  else {
        logger.warning( "Got member response but no data" );
      }
	}

	/**
	 * @param local
	 * @param current
	 */
	private void computeUpdateVector(
		ConvoItem local
		, ConvoItem current
	) {

		if(
			Objects.isNull(local)
				||
			Objects.isNull(current)
		) {
			return;
		}

		// Each field that differs from the snapshot is recorded on the copy, so listeners can see
		// which parts of a conversation changed in this update.
		if( !(local.getSeqNum().equals(current.getSeqNum()))) {
			current.addChange(KEY_MESSAGE);
		}
		if( !(local.getUnreadCount() == current.getUnreadCount()) ) {
			current.addChange(KEY_UNREAD_COUNT);
		}
		if( !(local.getReaction().equals(current.getReaction())) ) {
			current.addChange(KEY_REACTION);
		}
		if( !(local.getTags().equals(current.getTags())) ) {
			current.addChange(KEY_TAGS);
		}
		if( !(local.getRead().equals(current.getRead())) ) {
			current.addChange(KEY_READ);
		}
	}

	private Set<ConvoItem> deepCopy(
		Map<String, ConvoItem> partitionUpdate
		, HashSet<ConvoItem> changed
	){

		// A TreeSet keeps the copies in ConvoItem's natural order, and items that compare as equal
		// collapse to one.
		Set<ConvoItem> copies = new TreeSet<ConvoItem>();

		changed.forEach( item -> {

			final ConvoItem copy = new ConvoItem(item);

			// Removals are passed a null map when the update had no changes, so removed items
			// carry no change vector.
			if( partitionUpdate!=null) {
				computeUpdateVector(
					partitionUpdate.get(item.getConvoWith())
					,copy
				);
			}

			copies.add(copy);

		});

		return copies;
	}
	/**
	 * This directs a modification to the conversation map,

	 * @param partitionUpdate
	 * @param key
	 * @param suffix
	 * @return the actual ConvoItem we will use to add changes
	 */
	private ConvoItem entryFromKey(
		Map<String, ConvoItem> partitionUpdate
		, String key
		, String suffix
	){

		// Strips every occurrence of the suffix, not just the trailing one; for example "abc.msg"
		// gives "abc".
		String convoWithID = key.replace(suffix,"");

		// Creates the local entry on first sight of a conversation, so a change for an unknown id
		// adds it to the map rather than failing; the new item stays in the map even if later
		// fields are missing.
		ConvoItem current = innerMap.computeIfAbsent(convoWithID, id -> new ConvoItem());

		// Keep a copy of the item as it was before this update
		partitionUpdate.computeIfAbsent(convoWithID, id -> new ConvoItem(current));

		return current;
	}

    /* ******************
     * Channel Listener *
     ********************/
	public void channelMsgReceived(ChannelEvent event) {
		// Specify the type of message to react to
		switch( event.getMessageType() ) {
			case ConvoMap.GET_UPDATE_RESP:
				onGetUpdateResponse(event);
				break;
			
			case ConvoMap.GET_MEMBERS_RESP:
				onGetMembersResponse( event );
				break;
		}
	}

	/**
	 * The protocol version with which the server is operating
	 * @return int
	 */
	public int getServerVersion()
	{
		return serverConvoMapProtocolVersion;
	}
}
