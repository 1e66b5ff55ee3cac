/*
 * Ties the meeting together in a fixed order. init resolves the meeting and the participant, picks
 * an API client, and learns from the room node data whether media goes over hive; buildParts then
 * constructs every part, and joinRoom, leaveRoom and release follow. Parts reach shared services
 * through this IControllerContainer, and several share the single-threaded serialScope. Internal
 * events from the sockets drive media: connectMedia rejoins under a new peer id when needed and
 * starts media, and disconnectMedia tears media down.
 */
package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import io.evbenor.core.Utils
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.DyteChatFactory
import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.controllers.polls.PollsSocketServiceController
import io.evbenor.core.controllers.stage.StageSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.host.HostController
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.media.DyteHive
import io.evbenor.core.media.DyteMediaSoup
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.media.getUserMedia
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.DyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.spotlight.HiveSpotlightController
import io.evbenor.core.spotlight.RoomNodeSpotlightController
import io.evbenor.core.utils.PeerIdGenerator
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CloseableCoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The meeting's hub. It builds every part once init has learnt who the participant is and which
 * media server the meeting uses, and it runs init, join, leave and release in that order.
 *
 * The listener holders exist from the start, so listeners may be added before init: each is a
 * plain emitter until the part that emits those events is built, which then takes its listeners
 * over and stands in its place.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal class Controller(override val platformUtilsProvider: IDytePlatformUtilsProvider) : IControllerContainer {
    /**
     * A dedicated single thread named DyteController; release cancels the scope and closes its
     * dispatcher, so nothing can run on it afterwards.
     */
    internal val serialScope = CoroutineScope(newSingleThreadContext("DyteController"))

    override val featureFlagService = FeatureFlagService()
    /**
     * Bus for internal events; buildParts adds self, participants, stage and mediaEvents as its
     * listeners.
     */
    override val internalEventEmitter = EventEmitter<InternalEvents>()
    override val eventController = EventController(this)
    internal val _eventController: IEventController get() = eventController
    internal val socketController = SocketController(this)
    /**
     * A MutableSharedFlow with no replay, so a collector sees only the states emitted after it
     * subscribes.
     */
    internal val sockratesSocketServiceConnectionState = MutableSharedFlow<WebSocketConnectionState>()

    /**
     * These holders are vars because buildParts replaces each one with the controller that emits
     * its events, after copying the listeners added so far.
     */
    internal var selfEventListeners = EventEmitter<DyteSelfEventsListener>()
    internal var participantEventListener = EventEmitter<DyteParticipantEventsListener>()
    internal var pluginsEventsListener = EventEmitter<DytePluginEventsListener>()
    internal var waitlistEventsListener = EventEmitter<DyteWaitlistEventsListener>()
    internal var stageEventListeners = EventEmitter<DyteStageEventListener>()
    internal var chatEventListeners = EventEmitter<DyteChatEventsListener>()
    internal var pollsEventListener = EventEmitter<DytePollEventsListener>()
    /**
     * A val, unlike the others: it is handed to RecordingController at construction instead of
     * being replaced.
     */
    internal val recordingEventListeners = EventEmitter<DyteRecordingEventsListener>()
    /**
     * Passed as it is into DyteChatFactory, together with any listeners added before init.
     */
    internal var chatChannelEventListeners: EventEmitter<DyteChatChannelEventsListener>? =
        EventEmitter()

    private lateinit var baseDomain: String
    private lateinit var meetingSessionInfo: MeetingSessionInfo
    private val callStats = CallStats()
    /**
     * Set from the room node data in doInit; it chooses between hive and mediasoup parts in
     * buildParts and in startMedia.
     */
    internal var useHive = false

    /**
     * These parts exist only after buildParts has reached them; leaveRoom and release test
     * isInitialized for the ones they touch.
     */
    override lateinit var metaController: MetaController
    override lateinit var apiClient: IApiClient
    override lateinit var selfController: SelfController
    override lateinit var participantController: ParticipantController
    override lateinit var roomNodeSocketService: RoomNodeSocketService
    override lateinit var sockratesSocketService: SockratesSocketService
    override lateinit var permissionController: PermissionController
    override lateinit var mediaSoupController: MediaSoupController
    override lateinit var liveStreamController: LiveStreamController
    override lateinit var pluginsController: PluginsController
    override lateinit var participants: DyteRoomParticipants
    override val socketMessageResponseParser: ISocketMessageResponseParser = SocketMessageResponseParser()
    override val sfuUtils: IDyteSFUUtils get() = _sfuUtils
    /**
     * Set only in a hive meeting; startMedia dereferences it with !! whenever useHive is true.
     */
    override var roomNodeController: HiveController? = null
    internal lateinit var _sfuUtils: IDyteSFUUtils
    internal lateinit var chatController: BaseChatController
    private lateinit var stageController: StageSocketServiceController
    private lateinit var pollsController: BasePollsController
    private lateinit var recordingController: RecordingController

    /**
     * The public features are assigned in buildParts; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var self: DyteSelfParticipant
    lateinit var chat: DyteChat
    lateinit var recording: DyteRecording
    lateinit var polls: DytePoll
    lateinit var meta: DyteMeta
    lateinit var plugins: DytePlugins
    lateinit var liveStream: DyteLiveStream
    lateinit var stage: DyteStage

    /**
     * Entry point for v1 meeting info, which is converted to MeetingInfo and handed to doInit.
     */
    suspend fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        // An absent room name becomes an empty string; doInit then fails with an invalid-token
        // error if the info has no meeting id either.
        val meetingInfo = MeetingInfo(
            dyteMeetingInfo.authToken,
            dyteMeetingInfo.roomName ?: "",
            MeetingConfig(dyteMeetingInfo.enableAudio, dyteMeetingInfo.enableVideo),
        )
        // The v1 failure callback takes no error, so it is wrapped in one that drops the
        // DyteError.
        doInit(meetingInfo, dyteMeetingInfo.baseUrl, onSuccess, onFailure?.let { failed -> { _: DyteError -> failed() } })
    }

    suspend fun init(
        dyteMeetingInfoV2: DyteMeetingInfoV2,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((DyteError) -> Unit)? = null,
    ) {
        // A v2 token names its meeting; the meeting's id stands as its room name.
        val meetingInfo = MeetingInfo(
            dyteMeetingInfoV2.authToken,
            Utils.decodeAuthToken(dyteMeetingInfoV2.authToken) ?: "",
            MeetingConfig(dyteMeetingInfoV2.enableAudio, dyteMeetingInfoV2.enableVideo),
        )
        doInit(meetingInfo, dyteMeetingInfoV2.baseUrl, onInitCompleted, onInitFailed)
    }

    private suspend fun doInit(
        meetingInfo: MeetingInfo,
        baseDomain: String,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        // Raised before any step that can fail.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomInitStarted)
        this.baseDomain = baseDomain
        // The meta controller is built first, because createApiClient reads the auth token, peer
        // id, room name and meeting id from it.
        metaController = MetaController(meetingInfo, this, PeerIdGenerator(), serialScope)
        metaController.init()
        // With neither a room name nor a meeting id there is nothing to join: the failure is
        // reported and no network call is made.
        if (meetingInfo.roomName.isEmpty() && meetingInfo.meetingId == null) {
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(Exception(MeetingErrorCodes.Invalid_Auth_Token.description)))
            notifyInvalidAuthToken(onInitFailed)
            return
        }
        try {
            // The first client is built with an empty organisation id, which is enough to ask for
            // the participant's details.
            apiClient = createApiClient("")
            val participantInfo = apiClient.getParticipantInfo()
            metaController.setParticipantInfo(participantInfo)
            // v1 routes are built from the organisation, which the participant's details name.
            if (!metaController.isV2AuthToken()) {
                (apiClient as? ApiClient)?.client?.close()
                // The first client is closed before it is replaced, which frees what it holds, as
                // release does for the last one.
                apiClient = createApiClient(participantInfo.organizationId)
            }
            // The room node data decides the media server; useHive must be set before buildParts,
            // which branches on it.
            meetingSessionInfo = apiClient.getRoomNodeData()
            useHive = meetingSessionInfo.useHiveMedia
            metaController.setIsHive(useHive)
            metaController.setDesignToken(participantInfo.presetInfo.ui)
            // Any exception from fetching or building lands in the catch below; parts built before
            // the failure stay assigned.
            buildParts(participantInfo)
        } catch (e: Exception) {
            DyteLogger.error("Controller::init::failed", e)
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(e))
            // The error carries the exception's message when there is one, and otherwise the
            // init-failed description.
            notifyInitFailedWithPair(onInitFailed, e to DyteError(MeetingErrorCodes.Meeting_Init_Failed.code, e.message ?: MeetingErrorCodes.Meeting_Init_Failed.description))
            return
        }
        // Initialised is set only after every part has been built.
        metaController._meetingState = DyteMeetingState.Initialised
        eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
        eventController.triggerEvent(DyteEventType.OnMetaUpdate)
        notifyDoInitCompleted(onInitCompleted)
    }

    /**
     * Reads every identity value from metaController, so it can only be called once metaController
     * exists.
     */
    private fun createApiClient(orgId: String) = ApiClient(
        baseDomain,
        metaController.getAuthToken(),
        metaController.getPeerId(),
        metaController.getRoomName(),
        metaController.getMeetingId(),
        orgId,
        metaController.isV2AuthToken(),
    )

    private suspend fun buildParts(participantInfo: ParticipantInfo) {
        // The platform utilities are initialised first, because the permission, self and media
        // set-up below use them.
        platformUtilsProvider.init(this)
        permissionController = PermissionController(platformUtilsProvider)
        val hostController = HostController(this)
        participantController = ParticipantController(this, hostController, participantInfo.presetInfo.gridInfo, serialScope)
        participants = DyteRoomParticipants(participantController, hostController)
        // copy takes over the listeners registered before init; then the holder points at the
        // controller, so later additions go straight to it.
        participantController.copy(participantEventListener)
        participantEventListener = participantController
        // The waitlist holder is swapped in the same way, for the participant controller's
        // waitlist emitter.
        participantController.waitlistEventListeners.copy(waitlistEventsListener)
        waitlistEventsListener = participantController.waitlistEventListeners

        // The room node carries the room in both kinds of meeting; only a room-node meeting's
        // media goes over it.
        roomNodeSocketService = RoomNodeSocketService(this)
        // The socket is configured from the session info before it connects, and it must be
        // connected for getRoomUuid below.
        roomNodeSocketService.init(meetingSessionInfo)
        roomNodeSocketService.connect()
        // The room UUID is fetched first because the socket service, the meta controller and chat
        // all need it.
        val roomUuid = getRoomUuid()
        metaController.setRoomUuid(roomUuid)
        sockratesSocketService = SockratesSocketService(
            "wss://socket.$baseDomain/ws", roomUuid, metaController.getAuthToken(), metaController.getPeerId(),
        )
        // The socket service's connection state changes are forwarded through this controller.
        sockratesSocketService.addConnectionStateListener(SocketConnectionStateForwarder(this))

        // The mediasoup controller is built in both kinds of meeting, but only a room-node meeting
        // hands it to self.
        mediaSoupController = MediaSoupController(this)
        // The SFU utilities pick the media path, hive over the socket service or mediasoup over
        // the room node, and both share callStats.
        _sfuUtils = if (useHive) {
            roomNodeController = HiveController(this)
            DyteHive(participants, this, HiveSFUSocketHandler(sockratesSocketService), callStats)
        } else {
            DyteMediaSoup(callStats, participants, roomNodeSocketService)
        }

        selfController = SelfController(
            permissionController,
            internalEventEmitter,
            metaController.getPeerId(),
            useHive,
            if (useHive) null else mediaSoupController,
            roomNodeSocketService,
            platformUtilsProvider.mediaUtils,
            participantInfo,
            participantController,
            metaController,
            hostController,
            sockratesSocketService,
            serialScope,
            platformUtilsProvider.videoUtils,
            eventController,
            DyteTracer(),
            getUserMedia(),
        )
        // The SFU utilities are set on self after construction rather than passed in.
        selfController.sfuUtils = _sfuUtils
        self = selfController.self
        selfController.copy(selfEventListeners)
        selfEventListeners = selfController
        // Self and participants join the internal bus only after their events are set up.
        internalEventEmitter.addListener(selfController)
        participantController.setupEvents()
        internalEventEmitter.addListener(participantController)

        stageController = StageSocketServiceController(
            self,
            sockratesSocketService,
            serialScope,
            participantController,
            selfController,
            platformUtilsProvider.mediaUtils,
            internalEventEmitter,
            metaController.getMeetingType(),
        )
        // Stage events are set up, then the early listeners are copied, then the stage controller
        // joins the internal bus.
        stageController.setupEvents()
        stageController.copy(stageEventListeners)
        stageEventListeners = stageController
        internalEventEmitter.addListener(stageController)
        stage = DyteStage(stageController, serialScope)

        val permissions = participantInfo.presetInfo.permissions
        // The factory gets both sockets and the chat channel listeners; the string given to create
        // picks the socket service in a hive meeting and the room node otherwise.
        chat = DyteChatFactory(
            metaController.getPeerId(),
            participantInfo.id,
            participantInfo.name,
            self,
            permissions.privateChat,
            permissions.chatChannel,
            permissions.chatMessage,
            roomNodeSocketService,
            sockratesSocketService,
            apiClient.getApiBaseUrl(),
            platformUtilsProvider,
            socketMessageResponseParser,
            metaController.getMeetingType(),
            roomUuid,
            chatChannelEventListeners,
        ).create(if (useHive) "socket-service" else "room-node")
        chatController = chat.chatController
        // The chat controller takes over the early chat listeners, like the other emitters.
        chatController.copy(chatEventListeners)
        chatEventListeners = chatController

        pollsController = PollsSocketServiceController(permissions.polls, sockratesSocketService)
        pollsController.setupEvents()
        pollsController.copy(pollsEventListener)
        pollsEventListener = pollsController
        polls = DytePoll(pollsController, serialScope)

        meta = DyteMeta(metaController)
        // Spotlight follows the media path too: hive or room node.
        metaController.setSpotlightController(
            if (useHive) HiveSpotlightController(this, serialScope) else RoomNodeSpotlightController(this, serialScope)
        )

        // Recording gets its listener holder at construction instead of copying it.
        recordingController = RecordingController(this, recordingEventListeners)
        recordingController.init()
        recording = DyteRecording(recordingController)
        liveStreamController = LiveStreamController(this)
        liveStreamController.init()
        liveStream = DyteLiveStream(liveStreamController)
        initVideoAudioPlugins(participantInfo)

        // Socket handling is set up after every part it may address has been built.
        socketController.init(useHive)
        // mediaEvents joins the internal bus last, after self, participants and stage.
        internalEventEmitter.addListener(mediaEvents)
        initMediaUtils()
        initVideoAudioUtils()
        // The socket service connects only now, after its connection-state forwarder and the
        // listeners above are in place.
        sockratesSocketService.connect()
        // Chat messages and polls are loaded after the socket service has been told to connect.
        chatController.loadChatMessages()
        pollsController.loadPolls()
    }

    /** The room's UUID, which the room node gives with the room's state. */
    suspend fun getRoomUuid(): String =
        roomNodeSocketService.sendMessageParsed<WebSocketRoomStateModel>(OutboundMeetingEventType.GET_ROOM_STATE, null)
            .roomUUID ?: metaController.getMeetingId()

    /** Media follows the sockets: it starts once a socket connects while the room is joined. */
    private val mediaEvents = object : InternalEvents {
        // Media restarts only in a joined room; a connect before joining is ignored, since
        // joinRoom starts media itself.
        override fun connectMedia() {
            // On the serial scope the rejoin finishes before startMedia, so the room knows self's
            // new peer id before media starts.
            if (selfController._roomJoined) serialScope.launch { rejoinUnderNewPeerId(); startMedia() }
        }

        // A reconnection's teardown: self's mic and camera stay as they are, for connectMedia to produce again.
        override fun disconnectMedia() {
            // Tears down on the serial scope in this order: consumers, then producers, then the
            // transport.
            serialScope.launch {
                _sfuUtils.cleanupConsumers()
                _sfuUtils.cleanupProducers()
                _sfuUtils.cleanupTransport()
            }
        }

        override fun onWaitlistEntryAccepted() {
            // An admitted participant joins through the same joinRoom path, on the serial scope.
            serialScope.launch { joinRoom() }
        }

        // Off a livestream's stage self produces nothing, as the stage turns it off off a webinar's.
        override fun onLivestreamStageLeaving() = onSelfOffLivestreamStage()

        override fun onSelfOffLivestreamStage() {
            // Audio, video and screenshare are all disabled, so self produces nothing.
            self.disableAudio()
            self.disableVideo()
            self.disableScreenshare()
        }
    }

    /** The peer id under which self joined the room. */
    private var joinedPeerId: String? = null

    /**
     * A reconnection comes back under a new peer id, which the room does not know: self joins it
     * again under that id, so that the others and newcomers get it back. A hive meeting's reconnection
     * leaves the room-node socket as it is, so it moves that socket to the new id first.
     */
    private suspend fun rejoinUnderNewPeerId() {
        val peerId = metaController.getPeerId()
        // There is nothing to do before the first join or when the peer id has not changed; for
        // example, joined as p1 and still p1.
        if (joinedPeerId == null || joinedPeerId == peerId) return
        try {
            // Runs disconnect, refreshUrl with the new id, then connect, so the room-node socket
            // comes back under the new id.
            if (useHive) roomNodeSocketService.run { disconnect(); refreshUrl(peerId); connect() }
            // The roster takes those who joined meanwhile; the stage's onRoomJoined would block this thread.
            participantController.onRoomJoined(sendJoinRoom())
            // Recorded only after a successful rejoin, so a failed rejoin is tried again at the
            // next connectMedia.
            joinedPeerId = peerId
        } catch (e: Exception) {
            // A failure is only logged; connectMedia still calls startMedia afterwards.
            DyteLogger.error("Controller::rejoinUnderNewPeerId::failed", e)
        }
    }

    /**
     * The join message carries self's display name, user id and picture; the parsed answer says
     * whether self was waitlisted and when the meeting started.
     */
    private suspend fun sendJoinRoom() = roomNodeSocketService.sendMessageParsed<WebSocketJoinRoomModel>(
        OutboundMeetingEventType.JOIN_ROOM,
        buildJsonObject {
            put("displayName", self.name)
            put("userId", self.userId)
            put("picture", self.picture)
        },
    )

    private suspend fun startMedia() {
        // In a hive meeting buildParts sets roomNodeController, so the !! holds once init has
        // succeeded.
        if (useHive) roomNodeController!!.connectMedia() else mediaSoupController.connectMedia()
    }

    suspend fun joinRoom(onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        val onRoomJoined = JoinRoomJoinedCallback(onSuccess, this)
        // As in init, the failure callback that takes no error is wrapped to drop the DyteError.
        val onRoomJoinFailed = JoinRoomFailedCallback(onFailure?.let { failed -> { _: DyteError -> failed() } })
        eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        try {
            val joinModel = sendJoinRoom()
            // A waitlisted join stops here: no peer id is recorded and no media starts.
            if (joinModel.waitlisted) {
                // The host lets the participant in, or not; onWaitlistEntryAccepted joins again.
                self._waitListStatus = WaitListStatus.WAITING
                selfController.emitEvent { it.onWaitListStatusUpdate(WaitListStatus.WAITING) }
                // The socket service room is joined even while waiting.
                socketController.joinRoomSockratesSocketService()
                return
            }
            // Remembers the peer id used to join; rejoinUnderNewPeerId compares against it after a
            // reconnection.
            joinedPeerId = metaController.getPeerId()
            joinModel.startedAt?.let { metaController.setMeetingStartedTimestamp(it) }
            // Internal listeners hear the join model before the socket service room is joined and
            // before media starts.
            internalEventEmitter.emitEvent { it.onRoomJoined(joinModel) }
            socketController.joinRoomSockratesSocketService()
            metaController._meetingState = DyteMeetingState.Joined
            startMedia()
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoined(self))
            onRoomJoined()
        } catch (e: Exception) {
            DyteLogger.error("Controller::joinRoom::failed", e)
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
            // Any failure, whether in sending, parsing or starting media, reports
            // Join_Room_Failed; the exception itself goes to the log and to the failed event.
            onRoomJoinFailed(DyteError(MeetingErrorCodes.Join_Room_Failed))
        }
    }

    suspend fun leaveRoom() {
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)
        // Each step is guarded, so leaveRoom can run even when init stopped part way; the SFU
        // leaves the call before the sockets close.
        if (this::_sfuUtils.isInitialized) _sfuUtils.leaveCall()
        if (this::roomNodeSocketService.isInitialized) roomNodeSocketService.disconnect()
        if (this::sockratesSocketService.isInitialized) sockratesSocketService.disconnect()
        // With _roomJoined false, connectMedia no longer restarts media.
        if (this::selfController.isInitialized) selfController._roomJoined = false
        if (this::metaController.isInitialized) metaController._meetingState = DyteMeetingState.Left
        callStats.sendDisconnectEvent()
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)
    }

    suspend fun release(onReleaseSuccess: (() -> Unit)? = null, onReleaseFailed: ((DyteError) -> Unit)? = null) {
        try {
            // Leaves first if still joined; otherwise only the sockets are closed, since there is
            // no call to leave.
            if (this::selfController.isInitialized && selfController._roomJoined) leaveRoom()
            else {
                if (this::roomNodeSocketService.isInitialized) roomNodeSocketService.disconnect()
                if (this::sockratesSocketService.isInitialized) sockratesSocketService.disconnect()
            }
            // Media utilities are disposed only once selfController exists.
            if (this::selfController.isInitialized) platformUtilsProvider.mediaUtils.dispose()
            // socketController is built with the controller, so its release needs no guard.
            socketController.release()
            // Each open HTTP client holds a thread of Dispatchers.IO, which has 64.
            if (this::apiClient.isInitialized) (apiClient as? ApiClient)?.client?.close()
            callStats.stopPingStats()
            // Success is reported on the main thread before the serial scope is cancelled.
            withContext(Dispatchers.Main) { onReleaseSuccess?.invoke() }
            // Cancelling the scope and closing its single-thread dispatcher ends that thread, so
            // no work can run on serialScope after this.
            serialScope.cancel()
            (serialScope.coroutineContext[ContinuationInterceptor] as? CloseableCoroutineDispatcher)?.close()
        } catch (e: Exception) {
            DyteLogger.error("Controller::release::failed", e)
            // Failure is reported as Unknown_Error on a new main scope.
            MainScope().launch { onReleaseFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error)) }
        }
    }

    fun sendCallJoinBeginCallStatEvent() {
        // Authenticates call stats with the current peer id; metaController must already exist,
        // which doInit ensures early on.
        callStats.authenticate(AuthPayload(metaController.getPeerId()))
    }
}
