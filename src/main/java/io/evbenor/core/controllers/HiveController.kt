package io.evbenor.core.controllers

import io.evbenor.core.hive.HiveMediaEvent
import io.evbenor.core.media.DyteHive
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.webrtc.SessionDescription
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import media.RenegotiateRequest
import media.edge.ConsumePeerRequest
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest
import okio.ByteString.Companion.encodeUtf8
import socket.room.BroadcastMessage

/**
 * A hive meeting's room: self's media on the SFU, the peers whose media self receives (the page's,
 * as the participant controller activates them), the SFU's offers and producer changes for them,
 * and the room's broadcast messages.
 */
internal class HiveController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    private val hive get() = controllerContainer.sfuUtils as DyteHive
    private val socketService get() = controllerContainer.sockratesSocketService
    private val activePeers = ConcurrentHashMap.newKeySet<String>()

    private val sfuListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, messageId: String, payload: ByteArray?) {
            payload ?: return
            launchLogged("onSfuEvent::$event") { onSfuEvent(event, payload) }
        }
    }

    init {
        listOf(HiveMediaEvent.SUBSCRIBER_OFFER, HiveMediaEvent.PRODUCER_TOGGLED, HiveMediaEvent.PRODUCER_CLOSED)
            .forEach { socketService.subscribe(it.id, sfuListener) }
    }

    /**
     * Sets up the transports (those still connected are kept), produces self's media and receives
     * the active peers' again, in the background. Called once self is in the room, and again when
     * a socket comes back to it.
     */
    fun connectMedia() {
        launchLogged("connectMedia") {
            hive.setupTransports(null)
            hive.produceMedia()
            activePeers.toList().forEach { activatePeer(it) }
        }
    }

    /** Asks the SFU for the peer's tracks and receives them; a failure is logged. */
    suspend fun activatePeer(peerId: String) {
        activePeers.add(peerId)
        val transport = hive._recvTransport?.takeUnless { it.closed } ?: return
        try {
            val response = hive.getSfuSocketHandler().consumePeer(ConsumePeerRequest(producing_peer_id = peerId))
            response?.description?.let { hive.negotiate(transport, it.toWebRtc()) }
            hive.consumePeer(peerId)
        } catch (e: Exception) {
            DyteLogger.error("HiveController::activatePeer::$peerId", e)
        }
    }

    suspend fun deactivatePeer(peerId: String) {
        activePeers.remove(peerId)
        try {
            hive.cleanupConsumers(peerId)
        } catch (e: Exception) {
            DyteLogger.error("HiveController::deactivatePeer::$peerId", e)
        }
    }

    /** Sends the room a message of this type. */
    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        socketService.send(
            SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id,
            BroadcastMessage(type, payload.toString().encodeUtf8()).encode()
        )
    }

    /** Sends these peers a message of this type; the server hands each the payload alone. */
    suspend fun broadcastMessageToPeers(type: String, peerIds: List<String>, payload: JsonObject) {
        val addressed = buildJsonObject {
            putJsonArray("peerIds") { peerIds.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
            put("payload", payload)
        }
        socketService.send(
            SocketServiceUtils.RoomEvent.BROADCAST_TO_PEERS.id,
            BroadcastMessage(type, addressed.toString().encodeUtf8()).encode()
        )
    }

    private suspend fun onSfuEvent(event: Int, payload: ByteArray) {
        val hive = hive
        when (event) {
            HiveMediaEvent.SUBSCRIBER_OFFER.id -> {
                val offer = RenegotiateRequest.ADAPTER.decode(payload).description ?: return
                val transport = hive._recvTransport?.takeUnless { it.closed } ?: return
                hive.negotiate(transport, offer.toWebRtc())
                activePeers.toList().forEach { hive.consumePeer(it) }
            }
            HiveMediaEvent.PRODUCER_TOGGLED.id -> {
                val toggle = ProducerToggleRequest.ADAPTER.decode(payload)
                val consumerId = hive.producerIdToConsumerIdMap[toggle.producer_id] ?: return
                if (toggle.paused) hive.handlePauseConsumer(consumerId) else hive.handleResumeConsumer(consumerId)
            }
            HiveMediaEvent.PRODUCER_CLOSED.id -> {
                val closed = ProducerCloseRequest.ADAPTER.decode(payload)
                val consumerId = hive.producerIdToConsumerIdMap[closed.producer_id] ?: return
                hive.closeConsumer(consumerId, true)
            }
        }
    }

    private fun launchLogged(name: String, block: suspend () -> Unit) = serialScope.launch {
        try {
            block()
        } catch (e: Exception) {
            DyteLogger.error("HiveController::$name", e)
        }
    }

    private fun media.SessionDescription.toWebRtc() =
        SessionDescription(hive.stringToSessionDescriptionType(type)!!, sdp)
}
