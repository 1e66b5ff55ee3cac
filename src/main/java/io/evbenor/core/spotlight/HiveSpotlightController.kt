/*
 * Bridges spotlight state to the socket service. Outgoing spotlights become JSON with the self
 * user id and current tab, sent as "spotlight" messages to the whole room or to chosen peers.
 * Incoming socket events reach one listener, are relaunched on the controller's scope, and are
 * routed by event id. Spotlight broadcasts go to the inherited assertion handler, while peer joins
 * make the current spotlighter resend its tab to the newcomer. No subscription exists until init
 * runs.
 */
package io.evbenor.core.spotlight

import io.evbenor.core.controllers.HiveController
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.utils.JsonUtils
import io.evbenor.media.utils.sdp.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import media.edge.PeerJoinBroadcastResponse
import socket.room.BroadcastMessage

internal class HiveSpotlightController(
    controllerContainer: IControllerContainer,
    scope: CoroutineScope
) : SpotlightController(controllerContainer, scope) {

    /**
     * One listener serves every subscribed event; events without a payload are dropped, and each
     * other event is handled in its own coroutine on the given scope.
     */
    private val socketEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            scope.launch {
                payload?.let {
                    handleSocketEvent(event, it)
                }
            }
        }
    }

    override fun init() {
        // selfCanSpotLight is read once here, so a later change neither adds nor removes the
        // peer-join subscription.
        super.init()
        setUpActiveTabSocketListeners(selfCanSpotLight)
    }

    private fun setUpActiveTabSocketListeners(selfCanSpotLight: Boolean) {
        controllerContainer.sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id,
            socketEventListener
        )
        controllerContainer.sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.BROADCAST_TO_PEERS.id,
            socketEventListener
        )

        // Only a participant able to spotlight listens for joins, since only it may resend its
        // tab.
        if (selfCanSpotLight) {
            controllerContainer.sockratesSocketService.subscribe(
                SocketServiceUtils.MediaEvent.PEER_JOINED_BROADCAST.id,
                socketEventListener
            )
        }
    }

    /**
     * Payload shape is {"userId": ..., "currentTab": <tab object>}; the cast throws unless the
     * room node controller is a HiveController.
     */
    override suspend fun spotlightActiveTabInternal(id: String, tabType: ActiveTabType) {
        buildJsonObject {
            put("userId", selfParticipant.userId)
            put(
                "currentTab",
                SpotlightController.getCurrentTabJsonObject(id, tabType)
            )
        }.also {
            (controllerContainer.roomNodeController as HiveController)
                .broadcastMessage("spotlight", it)
        }
    }

    internal suspend fun handleSocketEvent(event: Int, payload: ByteArray) {
        // Room-wide and peer-targeted broadcasts are decoded the same way; any other event id is
        // ignored.
        if (event == SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id ||
            event == SocketServiceUtils.RoomEvent.BROADCAST_TO_PEERS.id
        ) {
            handleSpotlightBroadcastMessage(payload)
        } else if (event == SocketServiceUtils.MediaEvent.PEER_JOINED_BROADCAST.id) {
            handlePeerJoinedBroadcast(payload)
        }
    }

    private fun handleSpotlightBroadcastMessage(payload: ByteArray) {
        // A payload that fails protobuf decoding is dropped without logging.
        val broadcastMessage = try {
            BroadcastMessage.ADAPTER.decode(payload)
        } catch (exception: Exception) {
            return
        }
        // Broadcasts of any other type are ignored.
        if (broadcastMessage.type == "spotlight") {
            val spotlightAssertion = try {
                JsonUtils
                    .decodeFromByteString(json, broadcastMessage.payload)
                    .jsonObject
            } catch (e: Exception) {
                // Malformed JSON is logged together with the whole message and then discarded.
                logger.warn(
                    "SpotlightController::invalid spotlight assertion received::${e.message}",
                    mapOf("room_message" to broadcastMessage.toString())
                )
                return
            }
            handleSpotlightAssertion(spotlightAssertion)
        }
    }

    private suspend fun handlePeerJoinedBroadcast(payload: ByteArray) {
        // Joins are ignored until self has joined the room.
        if (!controllerContainer.selfController.self.roomJoined) {
            return
        }
        val peerJoinedBroadcastResponse = try {
            PeerJoinBroadcastResponse.ADAPTER.decode(payload)
        } catch (ex: Exception) {
            return
        }

        val participant =
            peerJoinedBroadcastResponse.participant ?: return

        // With no spotlit tab there is nothing to resend.
        val activeTab = spotlitActiveTab.value ?: return

        // Only the user whose tab is spotlit replies, and never to its own peer; for example, if
        // user U spotlit tab "t1" and peer P joins, P receives "t1" from U directly.
        if (participant.peer_id != selfParticipant.id &&
            activeTab.userId == selfParticipant.userId
        ) {
            spotlightActiveTabToPeer(
                participant.peer_id,
                activeTab.id,
                activeTab.type
            )
        }
    }

    override suspend fun spotlightActiveTabToPeerInternal(
        peerId: String,
        tabId: String,
        tabType: ActiveTabType
    ) {
        // Same payload as the room-wide version, but delivered only to the single given peer id.
        buildJsonObject {
            put("userId", selfParticipant.userId)
            put(
                "currentTab",
                SpotlightController.getCurrentTabJsonObject(tabId, tabType)
            )
        }.also {
            (controllerContainer.roomNodeController as HiveController)
                .broadcastMessageToPeers("spotlight", listOf(peerId), it)
        }
    }
}
