package io.evbenor.core.hive

import io.evbenor.core.media.CreateProducerRequest
import io.evbenor.core.media.RenegotiateReponse
import io.evbenor.core.media.TransportState
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import media.RenegotiateRequest
import media.SessionDescription
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerClosingResponse
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest

/**
 * The Hive SFU's messages on the socket service, numbered on from SocketServiceUtils.MediaEvent's
 * (3xx). The last three come from the SFU.
 */
internal enum class HiveMediaEvent(val id: Int) {
    /** RenegotiateRequest; an offer is answered with the SFU's SessionDescription. */
    RENEGOTIATE_SESSION_DESCRIPTION(301),
    /** SessionDescription: this peer's answer. */
    RENEGOTIATE_ANSWER(302),
    /** CreateProducerRequest as JSON; answered with {"producerId"}. */
    CREATE_PRODUCER(303),
    /** TransportState as JSON. */
    TRANSPORT_STATE_CHANGE(304),
    /** ConsumerToggleRequest. */
    TOGGLE_CONSUMER(305),
    /** ProducerToggleRequest. */
    TOGGLE_PRODUCER(306),
    /** ProducerCloseRequest, with the offer that drops the producer; answered with a SessionDescription. */
    CLOSE_PRODUCER(307),
    /** ConsumerCloseRequest; answered with a ConsumerClosingResponse. */
    CLOSE_CONSUMER(308),
    /** PeerLeaveRequest; answered with a PeerLeaveResponse. */
    LEAVE_ROOM(309),
    /** ConsumePeerRequest; answered with a ConsumePeerResponse, its description the offer of the peer's tracks. */
    CONSUME_PEER(310),
    /** RenegotiateRequest: the SFU's offer to the subscriber transport. */
    SUBSCRIBER_OFFER(311),
    /** ProducerToggleRequest: a producer this peer consumes was paused or resumed. */
    PRODUCER_TOGGLED(312),
    /** ProducerCloseRequest: a producer this peer consumes was closed. */
    PRODUCER_CLOSED(313),
}

/** The Hive SFU's signalling, over the socket service. */
internal class HiveSFUSocketHandler(private val socketService: ISockratesSocketService) {
    /** Sends this peer's description; for an offer, returns the SFU's answer. */
    suspend fun renegotitateSessionDescription(request: RenegotiateRequest): RenegotiateReponse? {
        val payload = RenegotiateRequest.ADAPTER.encode(request)
        if (request.description?.type != "offer") {
            socketService.send(HiveMediaEvent.RENEGOTIATE_SESSION_DESCRIPTION.id, payload)
            return null
        }
        return socketService.requestResponse(HiveMediaEvent.RENEGOTIATE_SESSION_DESCRIPTION.id, payload)
            ?.let { RenegotiateReponse(SessionDescription.ADAPTER.decode(it)) }
    }

    suspend fun sendRenegotitateAnswer(answer: RenegotiateReponse) =
        socketService.send(HiveMediaEvent.RENEGOTIATE_ANSWER.id, SessionDescription.ADAPTER.encode(answer.description))

    /** Returns the id the SFU gave the producer; throws when it gave none. */
    suspend fun createProducer(request: CreateProducerRequest): String {
        val response = socketService.requestResponse(
            HiveMediaEvent.CREATE_PRODUCER.id, request.toJson().toString().encodeToByteArray()
        ) ?: error("No answer to the ${request.type} producer request")
        return Json.parseToJsonElement(response.decodeToString()).jsonObject["producerId"]!!.jsonPrimitive.content
    }

    suspend fun sendTransportStateChange(state: TransportState) =
        socketService.send(
            HiveMediaEvent.TRANSPORT_STATE_CHANGE.id,
            Json.encodeToString(TransportState.serializer(), state).encodeToByteArray()
        )

    suspend fun pauseConsumer(request: ConsumerToggleRequest) =
        socketService.send(HiveMediaEvent.TOGGLE_CONSUMER.id, ConsumerToggleRequest.ADAPTER.encode(request))

    suspend fun resumeConsumer(request: ConsumerToggleRequest) =
        socketService.send(HiveMediaEvent.TOGGLE_CONSUMER.id, ConsumerToggleRequest.ADAPTER.encode(request))

    suspend fun toggleProducer(request: ProducerToggleRequest) =
        socketService.send(HiveMediaEvent.TOGGLE_PRODUCER.id, ProducerToggleRequest.ADAPTER.encode(request))

    /** Returns the SFU's answer to the offer that drops the producer. */
    suspend fun closeProducer(request: ProducerCloseRequest): RenegotiateReponse? =
        socketService.requestResponse(HiveMediaEvent.CLOSE_PRODUCER.id, ProducerCloseRequest.ADAPTER.encode(request))
            ?.let { RenegotiateReponse(SessionDescription.ADAPTER.decode(it)) }

    suspend fun closeConsumer(request: ConsumerCloseRequest): ConsumerClosingResponse? =
        socketService.requestResponse(HiveMediaEvent.CLOSE_CONSUMER.id, ConsumerCloseRequest.ADAPTER.encode(request))
            ?.let { ConsumerClosingResponse.ADAPTER.decode(it) }

    suspend fun leaveRoom(data: PeerLeaveRequest): PeerLeaveResponse? =
        socketService.requestResponse(HiveMediaEvent.LEAVE_ROOM.id, PeerLeaveRequest.ADAPTER.encode(data))
            ?.let { PeerLeaveResponse.ADAPTER.decode(it) }

    suspend fun consumePeer(request: ConsumePeerRequest): ConsumePeerResponse? =
        socketService.requestResponse(HiveMediaEvent.CONSUME_PEER.id, ConsumePeerRequest.ADAPTER.encode(request))
            ?.let { ConsumePeerResponse.ADAPTER.decode(it) }
}
