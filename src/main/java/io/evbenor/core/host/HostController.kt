/*
 * Each host action gives send a name for logging, a flag from self's host permissions and a
 * suspending request; send drops refused calls and runs the rest on serialScope. Room-node actions
 * go through toRoomNode, so pin("p1") sends {"peerId":"p1"}, unpin sends {"peerId":null} and
 * mute-all sends a null body.
 */
package io.evbenor.core.host

import io.evbenor.core.controllers.BaseController
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import socket.room.Peer

/**
 * Kicks go over the socket service, where SelfController hears KICK and KICK_ALL; mute-all, pins
 * and the waitlist go to the room node, whose events carry their outcome.
 */
internal class HostController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IHostController {
    /**
     * A getter, so each call reads self's permissions as they stand then, not as they were at
     * construction.
     */
    private val host get() = controllerContainer.selfController.self.permissions.host

    override fun kick(peerId: String) = send("kick", host.canKickParticipant) {
        controllerContainer.sockratesSocketService.send(
            SocketServiceUtils.RoomEvent.KICK.id,
            Peer(peer_id = peerId).encode(),
        )
    }

    /**
     * Gated by the same kick flag as kick; KICK_ALL carries no peer and a null payload.
     */
    override fun kickAll() = send("kickAll", host.canKickParticipant) {
        controllerContainer.sockratesSocketService.send(SocketServiceUtils.RoomEvent.KICK_ALL.id, null)
    }

    override fun muteAllAudio() = send("muteAllAudio", host.canMuteAudio) {
        toRoomNode(OutboundMeetingEventType.MUTE_ALL_AUDIO)
    }

    override fun muteAllVideo() = send("muteAllVideo", host.canMuteVideo) {
        toRoomNode(OutboundMeetingEventType.MUTE_ALL_VIDEO)
    }

    override fun pin(peerId: String) = send("pin", host.canPinParticipant) {
        toRoomNode(OutboundMeetingEventType.PIN_PEER, JsonPrimitive(peerId))
    }

    /**
     * Unpin reuses PIN_PEER; a JsonNull peer id, not a missing body, marks it.
     */
    override fun unpin() = send("unpin", host.canPinParticipant) {
        toRoomNode(OutboundMeetingEventType.PIN_PEER, JsonNull)
    }

    override fun acceptWaitlistedRequest(peerId: String) = send("acceptWaitlisted", host.canAcceptRequests) {
        toRoomNode(OutboundMeetingEventType.ACCEPT_WAITING_REQUEST, JsonPrimitive(peerId))
        // Local removal runs only if the room-node send returned; if that send threw, send's catch
        // skips this and the peer stays in the local waitlist.
        controllerContainer.participantController.removeWaitlisted(
            peerId,
            DyteWaitlistEventsListener::onWaitListParticipantAccepted,
        )
    }

    override fun rejectWaitlistedRequest(peerId: String) = send("rejectWaitlisted", host.canAcceptRequests) {
        toRoomNode(OutboundMeetingEventType.REJECT_WAITING_REQUEST, JsonPrimitive(peerId))
        controllerContainer.participantController.removeWaitlisted(
            peerId,
            DyteWaitlistEventsListener::onWaitListParticipantRejected,
        )
    }

    /** A refused or failed request is logged, and nothing changes. */
    private fun send(action: String, permitted: Boolean, request: suspend () -> Unit) {
        // Checked before launching, so a refused call queues nothing and its caller sees only a
        // warning, no exception.
        if (!permitted) {
            DyteLogger.warn("HostController::$action::self is not permitted")
            return
        }
        serialScope.launch {
            // The caller has already returned, so a failure is only logged here rather than
            // reaching it.
            try {
                request()
            } catch (e: Exception) {
                DyteLogger.error("HostController::$action::failed", e)
            }
        }
    }

    private suspend fun toRoomNode(type: OutboundMeetingEventType, peerId: JsonElement? = null) {
        controllerContainer.roomNodeSocketService.sendMessage(
            type,
            peerId?.let { JsonObject(mapOf("peerId" to it)) },
        )
    }
}
