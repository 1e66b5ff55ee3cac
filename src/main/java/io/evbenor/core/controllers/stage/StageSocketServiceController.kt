/*
 * Drives the local participant's stage state through a socket service and mirrors stage changes
 * from the server. setupEvents subscribes one StageSocketEventListener to the stage room events,
 * and that listener hands each event to handleStageSocketEvent. onRoomJoined seeds the self status
 * from the join payload and, for hosts, loads the pending requests. Outgoing actions check
 * permissions and the current status, send a room event, and only on a send that does not throw do
 * they move the self status through updateSelfStageStatusAndEmit. The shared state is
 * self.stageStatus and the stageRequests list, which is rebuilt whole from server payloads.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.utils.ReadHeavyMutableList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.PeerStatusUpdate
import socket.room.StageType

/**
 * Host-only operations (grant, deny, kick, request listing) are gated by canAcceptRequests.
 * meetingType decides whether webinar or livestream side effects such as media shutdown and
 * internal events are applied.
 */
internal class StageSocketServiceController(
    val self: DyteSelfParticipant,
    private val socketService: ISockratesSocketService,
    scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: IDyteCommonMediaUtils,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val meetingType: DyteMeetingType,
) :
    BaseStageController(self, scope) {

    private val logger = DyteLogger

    /**
     * Holds the joined participants behind the current server stage requests. It is only replaced
     * as a whole by refreshAccessRequests and is read through accessRequests.
     */
    private val stageRequests = ReadHeavyMutableList<DyteJoinedMeetingParticipant>()

    /**
     * A getter, so each read sees the current host permission, unlike the one-time subscription
     * decision in setupEvents.
     */
    private val canAcceptRequests: Boolean
        get() = self.permissions.host.canAcceptStageRequests

    /**
     * Built with this controller so the listener can route received room events back into
     * handleStageSocketEvent.
     */
    private val socketEventListener = StageSocketEventListener(scope, this)

    override fun setupEvents() {
        logger.info("DyteStage::using socket-service stage")

        socketService.subscribe(
            SocketServiceUtils.RoomEvent.PEER_STAGE_STATUS_UPDATE.id,
            socketEventListener
        )
        // The GET_STAGE_REQUESTS subscription is decided once, here. A participant who only
        // becomes a host later still relies on the permission check inside handleStageSocketEvent,
        // but has no subscription for that event from this method.
        if (canAcceptRequests) {
            socketService.subscribe(
                SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id,
                socketEventListener
            )
        }

        socketService.subscribe(SocketServiceUtils.RoomEvent.GET_STAGE_PEERS.id, socketEventListener)
        socketService.subscribe(SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id, socketEventListener)
        socketService.subscribe(SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id, socketEventListener)
    }

    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        logger.info("DyteStage::onRoomJoined::")

        // forceUpdate makes the listeners fire even when the join payload's status equals the
        // status already held, so UI state is set after every room join.
        updateSelfStageStatusAndEmit(StageStatus.fromWebsocketStageStatus(webSocketJoinRoomModel.stageStatus), forceUpdate = true)

        if (canAcceptRequests) {
            // runBlocking on the scope's context blocks the calling thread until the request list
            // has been fetched and applied, so accessRequests is populated when onRoomJoined
            // returns.
            runBlocking(scope.coroutineContext) {
                val stageRequestsPayload = try {
                    socketService.requestResponse(
                        SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id,
                        null
                    )
                } catch (e: Exception) {
                    logger.warn("DyteStage::onRoomJoined::failed to get stage requests -> ${e.message}")
                    // A failed request returns before refreshAccessRequests, leaving any previous
                    // request list unchanged.
                    return@runBlocking
                }
                // A null payload and an undecodable payload both become an empty response. That
                // empty response still reaches refreshAccessRequests and clears the list.
                val response = stageRequestsPayload?.let {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(it)
                    } catch (decodeException: Exception) {
                        logger.warn("DyteStage::onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(
                            stage_requests = emptyList()
                        )
                    }
                } ?: GetStageRequestsResponse(
                    stage_requests = emptyList()
                )
                refreshAccessRequests(response.stage_requests)

                // Tested after filtering to joined participants, so requests from peers not found
                // in joinedParticipants do not trigger the pending event.
                if (accessRequests.isNotEmpty()) {
                    emitEvent(
                        AccessRequestsPending(this@StageSocketServiceController)
                    )
                }
            }
        }
    }

    /**
     * Checks run in order: stage enabled, self status exactly OFF_STAGE, then stage access
     * permission. NOT_ALLOWED stops here. ALLOWED skips the server and moves straight to
     * ACCEPTED_TO_JOIN_STAGE. Any other permission value sends REQUEST_STAGE_ACCESS.
     */
    override suspend fun requestAccess() {

        logger.info("DyteStage::requestAccess::")
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("DyteStage::requestAccess::stage is disabled")
            return
        }

        val stageStatus = self.stageStatus
        if (stageStatus != StageStatus.OFF_STAGE) {
            logger.warn("DyteStage::requestAccess::stage status is already $stageStatus")
            return
        }

        if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.NOT_ALLOWED) {
            logger.warn("DyteStage::requestAccess::self not allowed to send stage request")
            return
        } else if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) {
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
            return
        }

        try {
            // The status changes to REQUESTED_TO_JOIN_STAGE only after send returns. A thrown
            // exception leaves the status at OFF_STAGE.
            socketService.send(SocketServiceUtils.RoomEvent.REQUEST_STAGE_ACCESS.id, null)
            updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
        } catch (e: Exception) {
            logger.error("DyteStage::requestAccess::socket request failed ${e.message}")
        }
    }

    /**
     * The peer is looked up by peer id among the pending requests, but the server message carries
     * that peer's user id. Nothing is removed locally; the list changes when the server next sends
     * GET_STAGE_REQUESTS.
     */
    override suspend fun denyAccess(id: String) {

        logger.info("DyteStage::denyAccess::$id")
        if (!canAcceptRequests) {
            logger.error("DyteStage::unauthorized_rejectRequest")
            return
        }

        val requestedPeer = accessRequests.find { it.id == id }
        if (requestedPeer == null) {
            logger.error("DyteStage::denyAccess::stage request for peerId $id not found")
            return
        }
        val requestedUserId = requestedPeer.userId

        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id,
                DenyStageAccessRequest(
                    user_ids = listOf(requestedUserId)
                ).encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::denyAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Denies every user in the current request list in one message. With no pending requests, the
     * message is still sent with an empty user_ids list.
     */
    override suspend fun denyAccessAll() {
        logger.info("DyteStage::denyAccessAll::")
        if (!canAcceptRequests) {
            logger.error("DyteStage::unauthorized_rejectRequest")
            return
        }
        val userIds = accessRequests.map { it.userId }

        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id,
                DenyStageAccessRequest(
                    user_ids = userIds
                ).encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::denyAccessAll::socket request failed ${e.message}")
        }
    }

    /**
     * Unlike denyAccess, the target is looked up among all joined participants rather than the
     * pending requests. A joined peer without a request can therefore be granted, and the grant is
     * sent by user id.
     */
    override suspend fun grantAccess(id: String) {

        logger.info("DyteStage::grantAccess::$id")
        if (!canAcceptRequests) {
            logger.error("DyteStage::unauthorized_acceptRequest")
            return
        }

        val participantJoined =
            participantController.joinedParticipants.find(ParticipantToGrantAccess(id))
        if (participantJoined == null) {
            logger.error("DyteStage::grantAccess::participant with peerId $id not found")
            return
        }

        val userId = participantJoined.userId

        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id,
                GrantStageAccessRequest(
                    user_ids = listOf(userId)
                ).encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::grantAccess::socket request failed ${e.message}")
        }
    }

    /**
     * Grants every user currently in accessRequests in one message. Local state changes only when
     * server events arrive afterwards.
     */
    override suspend fun grantAccessAll() {
        logger.info("DyteStage::grantAccessAll::")
        if (!canAcceptRequests) {
            logger.error("DyteStage::unauthorized_acceptRequest")
            return
        }

        val userIds = accessRequests.map { it.userId }

        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id,
                GrantStageAccessRequest(
                    user_ids = userIds
                ).encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::grantAccessAll::socket request failed ${e.message}")
        }
    }

    /**
     * Joining is allowed either by ALLOWED permission or by an earlier grant that set
     * ACCEPTED_TO_JOIN_STAGE. For example, a CAN_REQUEST participant still at
     * REQUESTED_TO_JOIN_STAGE is turned away.
     */
    override suspend fun join() {
        logger.info("DyteStage::join::")
        if (self.stageStatus == StageStatus.ON_STAGE) {
            logger.warn("DyteStage::join::self already ON_STAGE")
            return
        }

        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.ALLOWED) {

            if (self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
                logger.warn("DyteStage::join::self not allowed to join stage")
                return
            }
        }

        try {
            socketService.send(SocketServiceUtils.RoomEvent.JOIN_STAGE.id, null)
            // Status and the meeting-type internal event follow the send, so a thrown send leaves
            // both unchanged.
            updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)

            if (meetingType == DyteMeetingType.WEBINAR) {
                internalEventsEmitter.emitEvent(WebinarJoined)
            } else if (meetingType == DyteMeetingType.LIVESTREAM) {
                internalEventsEmitter.emitEvent(LivestreamJoined)
            }
        } catch (e: Exception) {
            logger.error("DyteStage::join::socket request failed ${e.message}")
        }
    }

    /**
     * Only ON_STAGE or ACCEPTED_TO_JOIN_STAGE can leave. An accepted participant who never joined
     * can decline this way.
     */
    override suspend fun leave() {
        logger.info("DyteStage::leave::")

        if (self.stageStatus != StageStatus.ON_STAGE && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            logger.warn("DyteStage::leave::self is currently ${self.stageStatus}")
            return
        }

        // Media is shut down, or LivestreamLeaving emitted, before the LEAVE_STAGE message is
        // sent. This happens even if that send later throws and the status stays unchanged.
        if (meetingType == DyteMeetingType.WEBINAR) {
            logger.info("DyteStage::leave::webinar_stage")
            disableMediaProduction()
        } else if (meetingType == DyteMeetingType.LIVESTREAM) {
            logger.info("DyteStage::leave::livestream_stage")
            internalEventsEmitter.emitEvent(LivestreamLeaving)
        }

        val leaveStageRequest = LeaveStageRequest(user_ids = listOf(self.userId)).encode()

        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.LEAVE_STAGE.id,
                leaveStageRequest
            )
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            logger.error("DyteStage::leave::socket request failed ${e.message}")
        }
    }

    /**
     * Kicking yourself is routed to leave(). For another peer, only ON_STAGE or
     * ACCEPTED_TO_JOIN_STAGE targets are accepted, and no local status is changed. The peer's new
     * status arrives later as a PEER_STAGE_STATUS_UPDATE.
     */
    override suspend fun kick(id: String) {
        if (!canAcceptRequests) {
            logger.warn("DyteStage::kick::self not allowed to kick a participant")
            return
        }

        if (id == self.id) {
            leave()
            return
        }

        val participantToKick = participantController.joinedParticipants.find(ParticipantToKick(id))
        if (participantToKick == null) {
            logger.error("DyteStage::kick::participant $id not found")
            return
        }

        if (participantToKick.stageStatus != StageStatus.ON_STAGE && participantToKick.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            logger.error("DyteStage::kick::participant $id is currently ${participantToKick.stageStatus}")
            return
        }

        try {
            val leaveStageRequest = LeaveStageRequest(user_ids = listOf(participantToKick.userId))

            socketService.send(
                SocketServiceUtils.RoomEvent.LEAVE_STAGE.id,
                leaveStageRequest.encode()
            )
        } catch (e: Exception) {
            logger.error("DyteStage::kick::socket request failed ${e.message}")
        }
    }

    /**
     * Only a CAN_REQUEST participant whose status is REQUESTED_TO_JOIN_STAGE may cancel. On a
     * successful send, the status returns to OFF_STAGE without waiting for the server.
     */
    override suspend fun cancelRequestAccess() {

        logger.info("DyteStage::cancelRequestAccess::")
        if (!self.permissions.miscellaneous.stageEnabled) {
            logger.error("DyteStage::cancelRequestAccess::stage is disabled")
            return
        }

        if (self.permissions.miscellaneous.stageAccess != DyteMediaPermission.CAN_REQUEST) {
            logger.warn("DyteStage::cancelRequestAccess::self cannot send or cancel stage request")
            return
        }

        if (self.stageStatus != StageStatus.REQUESTED_TO_JOIN_STAGE) {
            logger.warn("DyteStage::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE")
            return
        }

        try {
            socketService.send(SocketServiceUtils.RoomEvent.CANCEL_STAGE_REQUEST.id, null)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            logger.error("DyteStage::cancelRequestAccess::socket request failed ${e.message}")
        }
    }

    override val accessRequests: List<DyteJoinedMeetingParticipant>
        get() = stageRequests.toSafeList()

    /**
     * Viewers are filtered from joined participants only for webinars. Every other meeting type
     * yields an empty list.
     */
    override val viewers: List<DyteJoinedMeetingParticipant>
        get() {

            return if (meetingType == DyteMeetingType.WEBINAR) {
                participantController.joinedParticipants.filter(ViewerFilter)
            } else {
                emptyList()
            }
        }

    /**
     * Dispatches received room events by id. Event ids not matched by a branch are ignored.
     */
    internal fun handleStageSocketEvent(event: Int, payload: ByteArray?) {
        when (event) {
            SocketServiceUtils.RoomEvent.PEER_STAGE_STATUS_UPDATE.id -> {

                logger.info("DyteStage::handleStageSocketEvent::peer stage status update")

                // A status update without a payload is dropped.
                val update = payload ?: return

                val peerStatusUpdate = try {
                    PeerStatusUpdate.ADAPTER.decode(update)
                } catch (exception: Exception) {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate")
                    return
                }
                val stageStatusApi = peerStatusUpdate.stage_type ?: run {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }
                val stageStatus = stageStatusApi.toDyteStageStatus()
                if (stageStatus == null) {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }

                // Updates about this device's own peer id go through the self path, which handles
                // grid refresh, media shutdown and self events. All other peers go through
                // participantController.
                val peerId = peerStatusUpdate.peer_id

                if (peerId == self.id) {
                    handleSelfStageStatusUpdate(stageStatus)
                } else {
                    // A null result means participantController did not apply the update, so
                    // nothing is emitted. The result carries the previous status used for the
                    // transition checks below.
                    val result =
                        participantController.updatePeerStageStatus(peerId, stageStatus) ?: return
                    val oldStageStatus = result.oldStageStatus
                    when (stageStatus) {
                        StageStatus.ON_STAGE -> {

                            runBlocking {
                                refreshGridParticipantsIfViewModeActive()
                            }

                            emitEvent(
                                PeerOnStage(result)
                            )
                        }

                        StageStatus.OFF_STAGE -> {
                            // PeerOffStage fires only for a peer that was actually on stage. For
                            // example, a REQUESTED_TO_JOIN_STAGE peer who is denied moves to
                            // OFF_STAGE silently.
                            if (oldStageStatus == StageStatus.ON_STAGE) {

                                runBlocking {
                                    refreshGridParticipantsIfViewModeActive()
                                }

                                emitEvent(
                                    PeerOffStage(result)
                                )
                            }
                        }

                        StageStatus.REQUESTED_TO_JOIN_STAGE -> {

                            // Only a fresh OFF_STAGE to REQUESTED_TO_JOIN_STAGE transition is
                            // reported, and only to hosts.
                            if (oldStageStatus == StageStatus.OFF_STAGE && canAcceptRequests) {
                                emitEvent(
                                    PeerRequestedStage(result)
                                )
                            }
                        }

                        else -> {}
                    }
                }
            }

            SocketServiceUtils.RoomEvent.GET_STAGE_REQUESTS.id -> {

                // Checked again at handling time, so a participant who has lost the host
                // permission ignores request lists even though it subscribed.
                if (canAcceptRequests) {

                    logger.info("DyteStage::handleStageSocketEvent::stage requests updated")
                    // A null or undecodable payload clears the list, and onStageRequestsUpdated
                    // then reports an empty list.
                    val activeStageRequests = payload?.let {
                        try {
                            GetStageRequestsResponse.ADAPTER.decode(it)
                        } catch (decodeException: Exception) {
                            logger.warn("DyteStage::handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                            GetStageRequestsResponse(
                                stage_requests = emptyList()
                            )
                        }
                    } ?: GetStageRequestsResponse(
                        stage_requests = emptyList()
                    )
                    refreshAccessRequests(activeStageRequests.stage_requests)

                    emitEvent {
                        it.onStageRequestsUpdated(accessRequests)
                    }
                }
            }

            SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id -> {
                // Participants with ALLOWED access ignore grant events, since they manage their
                // own stage status without requests.
                if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) {
                    return
                }
                updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                emitEvent(
                    StageAccessGranted
                )
            }

            // A denial sends a requesting participant back to OFF_STAGE, unless they have ALLOWED
            // access.
            SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess == DyteMediaPermission.ALLOWED) {
                    return
                }
                updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
            }
        }
    }

    /**
     * Without forceUpdate, setting the status already held is a no-op with no events. Otherwise
     * the field is written first, so the stage listeners, the self listeners and
     * participantController.triggerOnUpdate all observe the new value.
     */
    private fun updateSelfStageStatusAndEmit(
        stageStatus: StageStatus,
        forceUpdate: Boolean = false
    ) {
        if (self.stageStatus == stageStatus && !forceUpdate) {
            return
        }

        self._stageStatus = stageStatus

        emitEvent {
            it.onStageStatusUpdated(stageStatus)
        }

        selfController.emitEvent {
            it.onStageStatusUpdated(stageStatus)
        }

        participantController.triggerOnUpdate()
    }

    @Throws(InterruptedException::class)
    private fun handleSelfStageStatusUpdate(updatedStageStatus: StageStatus) {
        // Captured before updateSelfStageStatusAndEmit overwrites the status, because the
        // transition events below depend on the old value.
        val alreadyInStatus = self.stageStatus == updatedStageStatus

        updateSelfStageStatusAndEmit(updatedStageStatus)

        if (updatedStageStatus == StageStatus.ON_STAGE) {

            // The grid refresh runs even when already ON_STAGE. Only the SelfOnStage event is
            // limited to real transitions.
            runBlocking {
                refreshGridParticipantsIfViewModeActive()
            }

            if (!alreadyInStatus) {
                emitEvent(
                    SelfOnStage
                )
            }
        } else if (updatedStageStatus == StageStatus.OFF_STAGE) {
            // For webinars, media is disabled only on an actual transition to OFF_STAGE, while the
            // grid refresh runs on every OFF_STAGE update.
            if (meetingType == DyteMeetingType.WEBINAR) {
                if (!alreadyInStatus) {
                    disableMediaProduction()
                }

                runBlocking {
                    refreshGridParticipantsIfViewModeActive()
                }

                if (!alreadyInStatus) {
                    emitEvent(
                        SelfOffStageWebinar
                    )
                }
            } else if (meetingType == DyteMeetingType.LIVESTREAM) {
                // The internal livestream event is emitted on every OFF_STAGE update. The public
                // SelfOffStageLivestream event is emitted only on a transition.
                internalEventsEmitter.emitEvent(SelfOffStageLivestreamInternal)

                if (!alreadyInStatus) {
                    emitEvent(
                        SelfOffStageLivestream
                    )
                }
            }
        }
    }

    /**
     * Clears first, then keeps only requests whose peer is found among joined participants. For
     * example, 3 server requests with one unknown peer leave 2 entries. An empty input empties the
     * list.
     */
    private fun refreshAccessRequests(updatedStageRequests: List<StageRequest>) {
        stageRequests.clear()
        updatedStageRequests.forEach {
            val stageRequest =
                participantController.joinedParticipants.find(RequestingPeer(it)) ?: return@forEach
            stageRequests.add(stageRequest)
        }
    }

    /**
     * Refreshes the grid only when participantController reports page 0.
     */
    private suspend fun refreshGridParticipantsIfViewModeActive() {

        if (participantController.currentPageNumber == 0) {
            participantController.refreshGridParticipantsHive()
        }
    }

    /**
     * Announces MediaProductionDisabled first, then turns off the self audio, video and
     * screenshare, and finally stops the media tracks through mediaUtils.
     */
    private fun disableMediaProduction() {
        internalEventsEmitter.emitEvent(MediaProductionDisabled)

        selfController.self.disableAudio()
        selfController.self.disableVideo()
        selfController.self.disableScreenshare()

        mediaUtils.stopAudio()
        mediaUtils.stopVideo()
        mediaUtils.cleanupScreenshare()
    }

    companion object {
        /**
         * Maps the wire stage type to the local status. The three named types map one to one, and
         * any other value, including unknown ones, becomes OFF_STAGE.
         */
        private fun StageType.toDyteStageStatus(): StageStatus {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
