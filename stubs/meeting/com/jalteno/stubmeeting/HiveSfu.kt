/*
 * Answers every SDP offer by echoing its sections back with their directions reversed and fixed
 * transport lines, without checking codecs or running ICE or DTLS as a real SFU does.
 */
package com.jalteno.stubmeeting

import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import media.RenegotiateRequest
import media.SessionDescription
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerClosingResponse
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest

/**
 * A plain stand-in for the Hive SFU, over the socket service, for hive meetings. It keeps who
 * produces what and who consumes whom, and answers each description with one built from it; no
 * media passes. A peer consumes another by CONSUME_PEER, and from then on each new producer of
 * that peer reaches it as the SFU's offer (SUBSCRIBER_OFFER) for its subscriber transport.
 *
 * The event ids and payloads are those of HiveMediaEvent (io/evbenor/core/hive/HiveSFUSocketHandler.kt,
 * 3xx after SocketServiceUtils.MediaEvent); they are kept here, in [Companion], in one place.
 */
internal class HiveSfu(private val standIn: MeetingStandIn, private val socketService: SocketService) {
    init {
        val handlers = socketService.handlers
        handlers[RENEGOTIATE_SESSION_DESCRIPTION] = { peer, payload ->
            val request = RenegotiateRequest.ADAPTER.decode(payload ?: ByteArray(0))
            val description = request.description
            if (description?.target == Target.SUBSCRIBER) peer.media.subscriberTransport = request.transport_id
            if (description?.type == "offer") {
                SocketService.Answer(SessionDescription(description.target, "answer", answer(description.sdp)).encode())
            } else null
        }
        handlers[RENEGOTIATE_ANSWER] = { _, _ -> null }
        handlers[TRANSPORT_STATE_CHANGE] = { _, _ -> null }
        handlers[CREATE_PRODUCER] = { peer, payload ->
            val request = Json.parseToJsonElement((payload ?: ByteArray(0)).decodeToString()).jsonObject
            val type = request.string("type") ?: "CAM"
            val producer = Producer(
                UUID.randomUUID().toString(), peer.id,
                // The kind is that of the offered codecs, as a real SFU reads the section: the SDK's type need not tell it.
                (request["rtpParameters"].let { it as? JsonObject }?.get("codecs") as? JsonArray)?.firstOrNull().string("mimeType")
                    ?.substringBefore('/') ?: if (type in AUDIO_TYPES) "audio" else "video",
                request["rtpParameters"] as? JsonObject ?: JsonObject(emptyMap()),
                request["appData"] as? JsonObject ?: JsonObject(emptyMap()),
                (request["paused"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
            peer.media.producers[producer.id] = producer
            subscribers(peer).forEach { consume(it, listOf(producer)); offer(it) }
            SocketService.Answer(buildJsonObject { put("producerId", producer.id) }.toString().encodeToByteArray())
        }
        handlers[TOGGLE_PRODUCER] = { peer, payload ->
            val request = ProducerToggleRequest.ADAPTER.decode(payload ?: ByteArray(0))
            peer.media.producers[request.producer_id]?.let { producer ->
                producer.paused = request.paused
                subscribers(peer).forEach { it.socket?.send(PRODUCER_TOGGLED, request.encode()) }
            }
            null
        }
        handlers[TOGGLE_CONSUMER] = { peer, payload ->
            val request = ConsumerToggleRequest.ADAPTER.decode(payload ?: ByteArray(0))
            peer.media.consumers[request.consumer_id]?.paused = request.paused
            null
        }
        handlers[CLOSE_PRODUCER] = { peer, payload ->
            val request = ProducerCloseRequest.ADAPTER.decode(payload ?: ByteArray(0))
            peer.media.producers[request.producer_id]?.let { closeProducer(peer, it) }
            SocketService.Answer(SessionDescription(Target.PUBLISHER, "answer", answer(request.description?.sdp.orEmpty())).encode())
        }
        handlers[CLOSE_CONSUMER] = { peer, payload ->
            ConsumerCloseRequest.ADAPTER.decode(payload ?: ByteArray(0)).consumer_ids.forEach { peer.media.consumers.remove(it) }
            SocketService.Answer(ConsumerClosingResponse().encode())
        }
        handlers[LEAVE_ROOM] = { peer, _ ->
            leave(peer)
            SocketService.Answer(PeerLeaveResponse(closed = true).encode())
        }
        handlers[CONSUME_PEER] = { peer, payload ->
            val request = ConsumePeerRequest.ADAPTER.decode(payload ?: ByteArray(0))
            val producing = peer.meeting.peers[request.producing_peer_id]
            if (producing == null || producing === peer) {
                SocketService.Answer(ConsumePeerResponse(status = false).encode())
            } else {
                peer.media.subscriptions += producing.id
                consume(peer, producing.media.producers.values.filter { request.producer_id == null || it.id == request.producer_id })
                SocketService.Answer(ConsumePeerResponse(status = true, description = SessionDescription(Target.SUBSCRIBER, "offer", subscriberOffer(peer))).encode())
            }
        }
        socketService.onPeerGone += { peer -> if (peer.meeting.hive) leave(peer) }
    }

    /** The peers of the meeting that consume [peer]. */
    private fun subscribers(peer: Peer) = socketService.listeners(peer.meeting).filter { it !== peer && peer.id in it.media.subscriptions }

    private fun consume(peer: Peer, producers: List<Producer>) {
        producers.filter { p -> peer.media.consumers.values.none { it.producer === p } }.forEach {
            val consumer = Consumer(UUID.randomUUID().toString(), it)
            peer.media.consumers[consumer.id] = consumer
        }
    }

    /** The SFU's offer of all that [peer] consumes, to its subscriber transport. */
    private fun offer(peer: Peer) {
        val description = SessionDescription(Target.SUBSCRIBER, "offer", subscriberOffer(peer))
        peer.socket?.send(SUBSCRIBER_OFFER, RenegotiateRequest(peer.media.subscriberTransport.orEmpty(), description).encode())
    }

    private fun closeProducer(peer: Peer, producer: Producer) {
        peer.media.producers.remove(producer.id)
        val closed = ProducerCloseRequest(producer_id = producer.id).encode()
        peer.meeting.peers.values.filter { other -> other.media.consumers.values.any { it.producer === producer } }.forEach { other ->
            other.media.consumers.values.removeAll { it.producer === producer }
            other.socket?.send(PRODUCER_CLOSED, closed)
        }
    }

    private fun leave(peer: Peer) {
        peer.media.producers.values.toList().forEach { closeProducer(peer, it) }
        peer.media.consumers.clear()
        peer.media.subscriptions.clear()
    }

    /**
     * One sending section for each consumer: the consumed producer's kind, stream (peer) and track (producer), its
     * id as the label, and a=content:slides for a screen share, as HiveTransport reads them.
     */
    private fun subscriberOffer(peer: Peer): String {
        val sections = peer.media.consumers.values.mapIndexed { mid, consumer ->
            val producer = consumer.producer
            // A new SSRC is drawn for each offer, so one consumer's track gets a different SSRC at
            // every renegotiation, where a real SFU keeps it for the life of the stream.
            val ssrc = Random.nextLong(1, 0xFFFFFFFFL)
            val msid = "${producer.peerId} ${producer.id}"
            // The codec is always opus as 111 or VP8 as 96, whatever codecs the producer offered.
            val codec = if (producer.kind == "audio") listOf("111", "a=rtpmap:111 opus/48000/2") else listOf("96", "a=rtpmap:96 VP8/90000")
            val screenShare = (producer.appData["screenShare"] as? JsonPrimitive)?.booleanOrNull ?: false
            listOf("m=${producer.kind} 9 UDP/TLS/RTP/SAVPF ${codec[0]}") + transportLines("actpass") +
                listOfNotNull("a=mid:$mid", "a=${if (consumer.paused) "inactive" else "sendonly"}", "a=msid:$msid", "a=label:${producer.id}",
                    "a=content:slides".takeIf { screenShare }, "a=rtcp-mux", codec[1],
                    "a=ssrc:$ssrc cname:${producer.peerId}", "a=ssrc:$ssrc msid:$msid")
        }
        return session(sections)
    }

    /** The SFU's answer: each offered section with its direction turned round and the SFU's transport. */
    private fun answer(offer: String): String {
        val sections = mutableListOf<MutableList<String>>()
        // Only mid, rtpmap, fmtp, rtcp-fb, rtcp-mux and sctp-port lines survive, so every offered
        // codec is echoed back unchecked and lines such as extmap and ssrc are dropped.
        for (line in offer.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                line.startsWith("m=") -> sections += mutableListOf(line)
                sections.isEmpty() -> continue
                line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") ||
                    line.startsWith("a=rtcp-fb:") || line.startsWith("a=rtcp-mux") || line.startsWith("a=sctp-port") -> sections.last() += line
                line in DIRECTIONS -> sections.last() += DIRECTIONS.getValue(line)
            }
        }
        return session(sections.map { listOf(it.first()) + transportLines("active") + it.drop(1) })
    }

    /**
     * The ICE credentials are fixed for a domain and certificate, the address is loopback on port
     * 9, and no a=candidate line is given, so ICE has no candidate to check.
     */
    private fun transportLines(setup: String) = listOf(
        "c=IN IP4 127.0.0.1", "a=ice-lite", "a=ice-ufrag:${standIn.baseDomain.hashCode().toUInt()}",
        "a=ice-pwd:${standIn.fingerprint.replace(":", "").take(24)}", "a=fingerprint:sha-256 ${standIn.fingerprint}", "a=setup:$setup",
    )

    private fun session(sections: List<List<String>>): String {
        val mids = sections.mapNotNull { s -> s.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') }
        val header = listOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE ${mids.joinToString(" ")}")
        return (header + sections.flatten()).joinToString("\r\n", postfix = "\r\n")
    }

    companion object {
        // HiveMediaEvent: requests from the peer...
        const val RENEGOTIATE_SESSION_DESCRIPTION = 301
        const val RENEGOTIATE_ANSWER = 302
        const val CREATE_PRODUCER = 303
        const val TRANSPORT_STATE_CHANGE = 304
        const val TOGGLE_CONSUMER = 305
        const val TOGGLE_PRODUCER = 306
        const val CLOSE_PRODUCER = 307
        const val CLOSE_CONSUMER = 308
        const val LEAVE_ROOM = 309
        const val CONSUME_PEER = 310

        // ...and what the SFU sends it.
        const val SUBSCRIBER_OFFER = 311
        const val PRODUCER_TOGGLED = 312
        const val PRODUCER_CLOSED = 313

        /** The producer types (CreateProducerRequest.type) that carry audio. */
        private val AUDIO_TYPES = setOf("MIC", "SCREENSHARE_AUDIO", "Audio")
        private val DIRECTIONS = mapOf(
            "a=sendonly" to "a=recvonly", "a=recvonly" to "a=sendonly", "a=sendrecv" to "a=recvonly", "a=inactive" to "a=inactive",
        )
    }
}
