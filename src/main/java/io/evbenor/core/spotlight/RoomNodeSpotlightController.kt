package io.evbenor.core.spotlight

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class RoomNodeSpotlightController(
    controllerContainer: IControllerContainer,
    scope: CoroutineScope
) : SpotlightController(controllerContainer, scope) {

    //initialize socket listeners
    override fun init() {
        super.init()
        setUpActiveTabSocketListeners(selfCanSpotLight)
    }

    /**
     * Setup websocket event listeners based on whether self can spotlight
     */
    private fun setUpActiveTabSocketListeners(selfCanSpotLight: Boolean) {
        //spotlight assertion received from server
        controllerContainer.roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE, socketEventListener
        )

        //spotlight assertion sent directly to self by a peer
        controllerContainer.roomNodeSocketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_MESSAGE, socketEventListener
        )


        if (selfCanSpotLight) {
            //if self can spotlight, when peer joins self will emit spotlight for latest active tab
            controllerContainer.roomNodeSocketService.addMessageEventListener(
                InboundMeetingEventType.WEB_SOCKET_PEER_JOINED, socketEventListener
            )
        }
    }

    /**
     *  Perform spotlight action on the passed active tab by emitting room message
     */
    override suspend fun spotlightActiveTabInternal(id: String, tabType: ActiveTabType) {
        val spotlightRequest = buildJsonObject {
            put("roomMessageType", MESSAGE_TYPE_SPOTLIGHT)
            put("userId", selfParticipant.userId)
            put("currentTab", getCurrentTabJsonObject(id, tabType))
        }

        controllerContainer.roomNodeSocketService.sendMessage(
            OutboundMeetingEventType.ROOM_MESSAGE, spotlightRequest
        )
    }

    /**
     *  Perform spotlight to peer action on passed active tab by emitting PEER_MESSAGE
     */
    override suspend fun spotlightActiveTabToPeerInternal(
        peerId: String, tabId: String, tabType: ActiveTabType
    ) {
        val peerSpotlightRequest = buildJsonObject {
            put("roomMessageType", MESSAGE_TYPE_SPOTLIGHT)
            put("userId", selfParticipant.userId)
            put("currentTab", getCurrentTabJsonObject(tabId, tabType))
            put("peerId", peerId)
        }

        controllerContainer.roomNodeSocketService.sendMessage(
            OutboundMeetingEventType.PEER_MESSAGE, peerSpotlightRequest
        )
    }


    private val socketEventListener = object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
            scope.launch {
                handleSocketEvent(event)
            }

        }
    }

    /**
     *  Handle web socket messages
     */
    private suspend fun handleSocketEvent(event: InboundMeetingEvent) {
        //if event is messageevent, trying to figure out if its spotlight assertion or not
        when (event.eventType) {
            //spotlight assertion messages
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
            InboundMeetingEventType.WEB_SOCKET_PEER_MESSAGE -> handleSpotlightBroadcastMessage(
                event.payload as WebSocketRoomMessage
            )
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> handlePeerJoinedEvent(event.payload as WebSocketMeetingPeerUser)
            else -> {}
        }
    }

    /**
     * @internal
     * Handles messages published to the room node. The method checks whether its a spotlight assertion
     * or not. If its spotlight assertion then spotlight action is done on the tab specified in the assertion.
     */
    private fun handleSpotlightBroadcastMessage(webSocketRoomMessage: WebSocketRoomMessage) {
        val payloadJson: JsonObject
        try {
            payloadJson = webSocketRoomMessage.payload.jsonObject
            val messageType = payloadJson["roomMessageType"]?.jsonPrimitive?.content ?: return
            //if message payload is of type spotlight, then we do spotlight action
            if (messageType != MESSAGE_TYPE_SPOTLIGHT) return
        } catch (ex: Exception) {
            //ignore other messages
            return
        }
        handleSpotlightAssertion(payloadJson)
    }

    /**
     * @internal
     * Handles new peer joined socket event and if self peer is the stage peer then it
     * will spotlight the latest active tab.
     */
    private suspend fun handlePeerJoinedEvent(webSocketMeetingPeerUser: WebSocketMeetingPeerUser) {
        //self is not loaded yet, ignore this peer joined event
        if (!controllerContainer.selfController.self.roomJoined) return

        // check if any ActiveTab is spotlit or not
        spotlitActiveTab.value?.let {
            //don't spotlight to self and
            // spotlight to new peer only if it has same user id as the active stage peer
            if (webSocketMeetingPeerUser.id != selfParticipant.id && it.userId == selfParticipant.userId) {
                spotlightActiveTabToPeer(webSocketMeetingPeerUser.id, it.id, it.type)
            }
        }
    }
}
