package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.GridInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.utils.ReadHeavyMutableList
import io.evbenor.webrtc.VideoStreamTrack
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The room's participants: who is joined (self too, from the room join on), the grid page shown
 * (in webinars and livestreams only those on stage), who is pinned, who shares a screen and who
 * waits to be let in. Room-node events and the media engines report changes here, and it tells
 * the participant, per-participant and waitlist listeners.
 */
internal class ParticipantController(
    private val controllerContainer: IControllerContainer,
    private val hostController: IHostController,
    private val gridInfo: GridInfo,
    internal val scope: CoroutineScope,
) : EventEmitter<DyteParticipantEventsListener>(), InternalEvents {
    private val joined = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()
    val joinedParticipants: List<DyteJoinedMeetingParticipant> get() = joined.toSafeList()

    @Volatile
    var activeParticipants: List<DyteJoinedMeetingParticipant> = emptyList()
        private set

    @Volatile
    var pinnedParticipant: DyteJoinedMeetingParticipant? = null
        private set

    private val screenShares = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()
    val screenshareParticipants: List<DyteJoinedMeetingParticipant> get() = screenShares.toSafeList()

    @Volatile
    var currentPageNumber: Int = 0
        private set

    private val waitlisted = ReadHeavyMutableList<DyteWaitlistedParticipant>()
    val waitlistedParticipants: List<DyteWaitlistedParticipant> get() = waitlisted.toSafeList()
    val waitlistEventListeners = EventEmitter<DyteWaitlistEventsListener>()

    val roomNodeController: HiveController? get() = controllerContainer.roomNodeController
    val videoUtils: IDyteVideoUtils get() = controllerContainer.platformUtilsProvider.videoUtils

    private val roomNodeListener = object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) = handleRoomNodeEvent(event)
    }

    /** Listens to the room node for the roster, mutes, pins and the waitlist. */
    fun setupEvents() {
        listOf(
            InboundMeetingEventType.WEB_SOCKET_ROOM_STATE,
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED,
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT,
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED,
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED,
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED,
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_ACCEPTED,
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_REJECTED,
        ).forEach { controllerContainer.roomNodeSocketService.addMessageEventListener(it, roomNodeListener) }
    }

    private fun handleRoomNodeEvent(event: InboundMeetingEvent) {
        val payload = event.payload
        val selfId = controllerContainer.selfController.self.id
        when (event.eventType) {
            InboundMeetingEventType.WEB_SOCKET_ROOM_STATE -> {
                // The peers in the room now: those missing from it have left meanwhile.
                val peers = (payload as WebSocketRoomStateModel).peers.filter { it.id != selfId }
                joinedParticipants.filter { p -> p !is DyteSelfParticipant && peers.none { it.id == p.id } }
                    .forEach { onPeerLeft(it.id) }
                peers.forEach { onPeerJoined(it.toParticipant()) }
            }
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> (payload as WebSocketMeetingPeerUser)
                .takeIf { it.id != selfId }?.let { onPeerJoined(it.toParticipant()) }
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> onPeerLeft((payload as WebSocketPeerLeftModel).id)
            // Self's own mute is SelfController's.
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> (payload as WebSocketPeerMuteModel)
                .takeIf { it.peerId != selfId }?.let { onPeerAudioMuted(it) }
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> (payload as WebSocketPeerMuteModel)
                .takeIf { it.peerId != selfId }?.let { onPeerAudioUnmuted(it) }
            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> onPeerPinned((payload as WebSocketPeerPinnedModel).peerId)
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> (payload as WebSocketWaitlistPeerAdded).let {
                val participant = DyteWaitlistedParticipant(it.id, it.userId, it.displayName, it.picture, hostController)
                waitlisted.add(participant)
                waitlistEventListeners.emitEvent { l -> l.onWaitListParticipantJoined(participant) }
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> removeWaitlisted(
                (payload as WebSocketWaitlistPeerClosed).id,
                DyteWaitlistEventsListener::onWaitListParticipantClosed,
            )
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_ACCEPTED -> {
                controllerContainer.selfController.self._waitListStatus = WaitListStatus.ACCEPTED
                controllerContainer.internalEventEmitter.emitEvent { it.onWaitlistEntryAccepted() }
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_REJECTED -> {
                controllerContainer.selfController.self._waitListStatus = WaitListStatus.REJECTED
                controllerContainer.internalEventEmitter.emitEvent { it.onWaitlistEntryRejected() }
            }
            else -> {}
        }
    }

    private fun WebSocketMeetingPeerUser.toParticipant() = DyteJoinedMeetingParticipant(
        id, userId, displayName, picture, false, null, ParticipantFlags(false, false, false), null,
        this@ParticipantController, hostController,
    ).also {
        it._stageStatus = StageStatus.fromWebsocketStageStatus(stageStatus)
        it._audioEnabled = !audioMuted
    }

    /** Self joins the roster when it joins the room. */
    /** Self joins the roster, with the peers the join's answer names as already in the room. */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        val self = controllerContainer.selfController.self
        onPeerJoined(self)
        webSocketJoinRoomModel.peers.filter { it.id != self.id }.forEach { onPeerJoined(it.toParticipant()) }
    }

    /** Adds a peer to the roster; a peer already in it is kept as it is. */
    internal fun onPeerJoined(participant: DyteJoinedMeetingParticipant) {
        if (joined.any(PeerIdMatcher(participant.id))) return
        joined.add(participant)
        emitEvent { it.onParticipantJoin(participant) }
        refreshActive()
    }

    /** Drops a peer from the roster, ending its screen share and pin first. */
    internal fun onPeerLeft(peerId: String) {
        val peerToRemove = Ref.ObjectRef<DyteJoinedMeetingParticipant>()
        peerToRemove.element = joined.find(PeerIdMatcher(peerId)) ?: return
        joined.remove(peerToRemove.element)
        onPeerScreenSharedEnded(peerToRemove.element)
        if (pinnedParticipant === peerToRemove.element) onPeerPinned(null)
        emitEvent(PeerLeaveNotifier(peerToRemove))
        refreshActive()
    }

    /** A null or unknown peer id unpins whoever is pinned. */
    private fun onPeerPinned(peerId: String?) {
        val oldPinned = pinnedParticipant
        val newPinned = peerId?.let { joined.find(PeerIdMatcher(it)) }
        if (oldPinned === newPinned) return
        pinnedParticipant = newPinned
        oldPinned?.let { p -> emitEvent { it.onParticipantUnpinned(p) } }
        newPinned?.let {
            emitEvent(ParticipantPinnedNotifier(it))
            it.emitUpdate(PinUpdateNotifier)
        }
    }

    /** Removes a waiting peer and tells the waitlist listeners how it left. */
    internal fun removeWaitlisted(
        id: String,
        event: DyteWaitlistEventsListener.(DyteWaitlistedParticipant) -> Unit,
    ) {
        val participant = waitlisted.find { it.id == id } ?: return
        waitlisted.remove(participant)
        waitlistEventListeners.emitEvent { it.event(participant) }
    }

    fun onAudioUpdate(participant: DyteMeetingParticipant) {
        emitEvent { it.onAudioUpdate(participant.audioEnabled, participant) }
    }

    fun onVideoUpdate(participant: DyteMeetingParticipant) {
        emitEvent { it.onVideoUpdate(participant.videoEnabled, participant) }
        (participant as? DyteJoinedMeetingParticipant)?.emitUpdate { it.onVideoUpdate(participant.videoEnabled) }
    }

    fun onPeerAudioMuted(model: WebSocketPeerMuteModel) = setAudioEnabled(model.peerId, false)

    fun onPeerAudioUnmuted(model: WebSocketPeerMuteModel) = setAudioEnabled(model.peerId, true)

    private fun setAudioEnabled(peerId: String, enabled: Boolean) {
        val participant = joined.find(PeerIdMatcher(peerId)) ?: return
        participant._audioEnabled = enabled
        onAudioUpdate(participant)
    }

    /** Hive reports a peer's camera pause or resume with the peer id as the model's id. */
    fun onPeerVideoMuted(model: WebSocketConsumerClosedModel) {
        joined.find(PeerIdMatcher(model.id))?.let { onParticipantVideoMuted(it) }
    }

    fun onPeerVideoUnmuted(model: WebSocketConsumerResumedModel) {
        val participant = joined.find(PeerIdMatcher(model.id)) ?: return
        participant._videoEnabled = true
        onVideoUpdate(participant)
    }

    fun onParticipantVideoMuted(participant: DyteJoinedMeetingParticipant) {
        participant._videoEnabled = false
        onVideoUpdate(participant)
    }

    fun onParticipantVideoUnmuted(participant: DyteJoinedMeetingParticipant, videoTrack: VideoStreamTrack) {
        participant._videoTrack = videoTrack
        participant._videoEnabled = true
        onVideoUpdate(participant)
    }

    /** Called again when a share's track resumes, so the views pick up the track. */
    fun onPeerScreenShareStarted(participant: DyteJoinedMeetingParticipant) {
        if (!screenShares.contains(participant)) screenShares.add(participant)
        emitEvent { it.onScreenShareStarted(participant) }
        onScreenSharesUpdated()
    }

    /** Does nothing for a participant that shares no screen. */
    fun onPeerScreenSharedEnded(participant: DyteJoinedMeetingParticipant) {
        if (!screenShares.remove(participant)) return
        emitEvent { it.onScreenShareEnded(participant) }
        onScreenSharesUpdated()
    }

    private fun onScreenSharesUpdated() {
        emitEvent { it.onScreenSharesUpdated() }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnScreenShareUpdate(screenshareParticipants))
    }

    /** Null when the peer is not in the room. */
    fun updatePeerStageStatus(peerId: String, stageStatus: StageStatus): PeerStageStatusUpdate? {
        val participant = joined.find(PeerIdMatcher(peerId)) ?: return null
        val oldStageStatus = participant.stageStatus
        participant._stageStatus = stageStatus
        return PeerStageStatusUpdate(participant, oldStageStatus)
    }

    fun triggerOnUpdate() {
        emitEvent { it.onUpdate(controllerContainer.participants) }
    }

    /** Shows page [pageNumber] of the grid; activeParticipants holds it on return. */
    fun setPage(pageNumber: Int) {
        currentPageNumber = pageNumber
        refreshActive()
    }

    private fun refreshActive() {
        val (added, removed) = updateActive() ?: return
        if (roomNodeController != null) scope.launch { processNewPageParticipants(added, removed) }
    }

    /**
     * Recomputes the page. In hive meetings the page's peers are activated on the hive node, and
     * those that left it deactivated, before this returns.
     */
    suspend fun refreshGridParticipantsHive() {
        val (added, removed) = updateActive() ?: return
        if (roomNodeController != null) processNewPageParticipants(added, removed)
    }

    /** Null when the page is unchanged; else the peers (self aside) that came onto it and left it. */
    private fun updateActive(): Pair<List<DyteJoinedMeetingParticipant>, List<DyteJoinedMeetingParticipant>>? {
        val meetingType = controllerContainer.metaController.meetingType
        val shown = if (meetingType == DyteMeetingType.WEBINAR || meetingType == DyteMeetingType.LIVESTREAM) {
            joinedParticipants.filter { it.stageStatus == StageStatus.ON_STAGE }
        } else {
            joinedParticipants
        }
        val pageSize = gridInfo.maxVideoCount.coerceAtLeast(1)
        val oldActive = activeParticipants
        val newActive = shown.drop(currentPageNumber * pageSize).take(pageSize)
        if (newActive == oldActive) return null
        activeParticipants = newActive
        emitEvent { it.onActiveParticipantsChanged(newActive) }
        return Pair(
            (newActive - oldActive.toSet()).filter { it !is DyteSelfParticipant },
            (oldActive - newActive.toSet()).filter { it !is DyteSelfParticipant },
        )
    }

    /** Self is the same object in the roster, so its new id shows there too. */
    fun handleSelfPeerIdChange(currentPeerId: String, newPeerId: String) {
        DyteLogger.info("ParticipantController::handleSelfPeerIdChange::$currentPeerId -> $newPeerId")
        controllerContainer.selfController.self.id = newPeerId
    }
}

/** A peer's stage status change: the participant, already holding the new status, and the old one. */
internal class PeerStageStatusUpdate(
    val participant: DyteJoinedMeetingParticipant,
    val oldStageStatus: StageStatus,
)
