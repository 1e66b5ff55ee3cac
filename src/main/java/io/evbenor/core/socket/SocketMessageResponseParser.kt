/*
 * Turns one raw inbound socket message into a typed InboundMeetingEvent. The text is first decoded
 * into a ResponseModel envelope. Its type string is then matched against the
 * InboundMeetingEventType entries, and the payload object is decoded into the model class that the
 * when picks for that type. An unknown or absent type and an absent payload both raise
 * IllegalArgumentException, so callers get either a complete event or an exception. The envelope
 * and every payload are decoded with the shared json configuration from BaseApiService.
 */
package io.evbenor.core.socket

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.ResponseModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketEmptyModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketGetPageModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketKickMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Holds no per-message state apart from the shared json instance, so one parser can handle
 * messages one after another.
 */
class SocketMessageResponseParser : ISocketMessageResponseParser {

    /**
     * Any leniency set on that shared configuration applies to the envelope and to every payload
     * model decoded below.
     */
    private val jsonParser = BaseApiService.json

    override fun parseResponse(response: String): InboundMeetingEvent {
        // Malformed JSON or an envelope that does not fit ResponseModel throws a
        // SerializationException here. In kotlinx.serialization that is a subclass of
        // IllegalArgumentException, so one catch covers it and the two explicit throws below.
        val responseModel = jsonParser.decodeFromString<ResponseModel>(response)

        val type = responseModel.type
        val payload = responseModel.payload

        // A null type and an unmatched type string both end here, for example giving the message
        // "event type not supported null".
        val eventType = getEventType(type)
                ?: throw IllegalArgumentException("event type not supported $type")

        // Once eventType is known, the only way to get null back is a missing payload, because the
        // when below covers every entry. A payload whose shape does not fit the chosen model
        // throws from inside parsePayloadModel instead.
        val payLoadModel =  parsePayloadModel(eventType, payload)
                ?: throw IllegalArgumentException("payload object not supported $payload")

        return InboundMeetingEvent(
                eventType, payLoadModel
        )
    }

    /**
     * Returns null for a null type. Otherwise it returns the first enum entry, in declaration
     * order, whose type equals the string exactly (case-sensitive), or null if none matches.
     */
    private fun getEventType(type: String?): InboundMeetingEventType? {
        return if (type == null) {
            null
        } else {
            // values() builds a new array on each call, and the search is linear over all entries
            // for every inbound message.
            InboundMeetingEventType.values().find { it.type == type }
        }
    }

    /**
     * Only the event type picks the target model; the payload's own content plays no part in that
     * choice. A null object short-circuits to null before any decoding.
     */
    private fun parsePayloadModel(eventType: InboundMeetingEventType, jsonObject: JsonObject?): BasePayloadModel? {
        return if (jsonObject == null) {
            null
        } else {
            // The when is used as an expression with no else branch, so it must be exhaustive.
            // Adding an InboundMeetingEventType entry will not compile until that entry is mapped
            // here.
            when (eventType) {
                // Some inbound events decode into classes from the outbound payload package,
                // reusing those shapes for the server's replies.
                InboundMeetingEventType.WEB_SOCKET_ROOM_STATE ->
                    jsonParser.decodeFromJsonElement<WebSocketRoomStateModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ROUTER_CAPABILITY ->
                    jsonParser.decodeFromJsonElement<RouterCapabilitiesModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_CREATE_TRANSPORT ->
                    jsonParser.decodeFromJsonElement<WebRtcCreateTransportModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_JOIN_ROOM ->
                    jsonParser.decodeFromJsonElement<WebSocketJoinRoomModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_JOINED ->
                    jsonParser.decodeFromJsonElement<WebSocketMeetingPeerUser>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS ->
                    jsonParser.decodeFromJsonElement<WebSocketSelectedPeersModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER ->
                    jsonParser.decodeFromJsonElement<WebSocketConsumerModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT ->
                    jsonParser.decodeFromJsonElement<WebSocketConnectTransportModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT ->
                    jsonParser.decodeFromJsonElement<WebSocketProducerConnectModel>(jsonObject)
                // Muted and unmuted share one model, so only eventType in the resulting
                // InboundMeetingEvent tells them apart.
                InboundMeetingEventType.WEB_SOCKET_PEER_MUTED ->
                    jsonParser.decodeFromJsonElement<WebSocketPeerMuteModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED ->
                    jsonParser.decodeFromJsonElement<WebSocketPeerMuteModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED ->
                    jsonParser.decodeFromJsonElement<WebSocketProducerClosedModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER ->
                    jsonParser.decodeFromJsonElement<WebSocketConsumerResumedModel>(jsonObject)
                // Close-consumer and pause-consumer payloads both decode into the consumer-closed
                // model, and the event type alone separates them.
                InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER ->
                    jsonParser.decodeFromJsonElement<WebSocketConsumerClosedModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER ->
                    jsonParser.decodeFromJsonElement<WebSocketConsumerClosedModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_LEFT ->
                    jsonParser.decodeFromJsonElement<WebSocketPeerLeftModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE ->
                    jsonParser.decodeFromJsonElement<WebSocketChatMessage>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES ->
                    jsonParser.decodeFromJsonElement<WebSocketChatMessagesModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ON_POLLS ->
                    jsonParser.decodeFromJsonElement<WebSocketPollsModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ON_POLL ->
                    jsonParser.decodeFromJsonElement<WebSocketPollModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED ->
                    jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerAdded>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED ->
                    jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerClosed>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_GET_PAGE ->
                    jsonParser.decodeFromJsonElement<WebSocketGetPageModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER ->
                    jsonParser.decodeFromJsonElement<WebSocketActiveSpeakerModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_PINNED ->
                    jsonParser.decodeFromJsonElement<WebSocketPeerPinnedModel>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED ->
                    jsonParser.decodeFromJsonElement<WebSocketPluginEnabled>(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED ->
                    jsonParser.decodeFromJsonElement<WebSocketPluginDisabled>(jsonObject)
                // Plugin events and plugin data are not decoded field by field. The raw JsonObject
                // is handed to the constructor, so keys of any shape reach the consumer unchanged.
                InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
                InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA ->
                    WebSocketPluginEvent(jsonObject)
                // All six of these stage and presenting events share one stage-peer model. Callers
                // must use eventType to know which of them happened.
                InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE,
                InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
                InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
                InboundMeetingEventType.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
                InboundMeetingEventType.WEB_SOCKET_PEER_STARTED_PRESENTING,
                InboundMeetingEventType.WEB_SOCKET_PEER_STOPPED_PRESENTING ->
                    jsonParser.decodeFromJsonElement<WebSocketWebinarStagePeer>(jsonObject)
                // Unlike the other stage events, a newly added request-to-join peer gets its own
                // model.
                InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED ->
                    jsonParser.decodeFromJsonElement<WebSocketWebinarRequestToJoinPeerAdded>(jsonObject)
                // Room and peer messages also wrap the raw object rather than decoding it, keeping
                // arbitrary message content intact.
                InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
                InboundMeetingEventType.WEB_SOCKET_PEER_MESSAGE ->
                    WebSocketRoomMessage(jsonObject)
                InboundMeetingEventType.WEB_SOCKET_KICKED ->
                    jsonParser.decodeFromJsonElement<WebSocketKickMessage>(jsonObject)
                // These events carry nothing the client reads, yet each is still decoded into
                // WebSocketEmptyModel. The payload must therefore be present as an object: a
                // message with no payload at all is rejected with the "payload object not
                // supported" exception before this point.
                InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
                InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
                InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER,
                InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED,
                InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED,
                InboundMeetingEventType.WEB_SOCKET_LIVESTREAM_STARTED,
                InboundMeetingEventType.WEB_SOCKET_LIVESTREAM_STOPPED,
                InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
                InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
                InboundMeetingEventType.WEB_SOCKET_REMOVED_FROM_STAGE,
                InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
                InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING,
                InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING,
                InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_ACCEPTED,
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_REJECTED ->
                    jsonParser.decodeFromJsonElement<WebSocketEmptyModel>(jsonObject)
            }
        }
    }

}
