/*
 * Accepts every transport, produce and consume request without checking RTP capabilities or
 * running ICE or DTLS as a mediasoup router does, and builds each consumer's rtpParameters from
 * the producer's.
 */
package com.jalteno.stubmeeting

import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The room node's mediasoup signalling, for room-node meetings; media itself flows through the
 * WebRTC stand-in, so this router only keeps who produces what and tells each peer what to
 * consume. Requests and their answers (envelope types as DyteMediaSoup reads them):
 * - get_router_rtp_capabilities → router_capability (RouterCapabilitiesModel);
 * - create_webrtc_transport {consuming | direction:"recv"} → create_transport
 *   (WebRtcCreateTransportModel); a receiving transport then gets a new_consumer for each
 *   producer already in the room;
 * - connect_webrtc_transport {transportId, dtlsParameters} → connect_transport {id};
 * - produce {transportId, kind, rtpParameters, appData, paused} → producer_connect {id}; every
 *   other peer with a receiving transport gets new_consumer {id, peerId, producerId, kind,
 *   rtpParameters, appData}, acked once the consumer is built, and then resume_consumer {id};
 * - close_producer {producerId} → producer_closed {id}; its consumers get close_consumer {id}.
 * A peer that leaves has its producers closed the same way.
 */
internal class Mediasoup(private val standIn: MeetingStandIn, private val roomNode: RoomNode) {
    init {
        roomNode.handlers["get_router_rtp_capabilities"] = { _, _ -> Reply("router_capability", ROUTER_CAPABILITIES) }
        roomNode.handlers["create_webrtc_transport"] = ::createTransport
        // Only the transport id is checked and the DTLS parameters are ignored, where mediasoup's
        // connect starts the DTLS handshake with them.
        roomNode.handlers["connect_webrtc_transport"] = { peer, payload ->
            val id = payload.string("transportId") ?: payload.string("id")
            if (id in peer.media.transports) Reply("connect_transport", buildJsonObject { put("id", id) })
            else Reply("error", buildJsonObject { put("message", "No transport $id") })
        }
        roomNode.handlers["produce"] = ::produce
        roomNode.handlers["close_producer"] = { peer, payload ->
            val id = payload.string("producerId")
            peer.media.producers[id]?.let { closeProducer(peer, it) }
            Reply("producer_closed", buildJsonObject { put("id", id) })
        }
        roomNode.onPeerLeft += { peer ->
            if (!peer.meeting.hive) {
                peer.media.producers.values.toList().forEach { closeProducer(peer, it) }
                peer.media.consumers.clear()
                peer.media.transports.clear()
            }
        }
    }

    private fun createTransport(peer: Peer, payload: JsonElement?): Reply {
        val consuming = (payload as? JsonObject)?.get("consuming")?.let { (it as? JsonPrimitive)?.booleanOrNull }
            ?: (payload.string("direction") == "recv")
        val id = UUID.randomUUID().toString()
        peer.media.transports[id] = consuming
        return Reply("create_transport", buildJsonObject {
            put("id", id)
            putJsonObject("iceParameters") {
                put("usernameFragment", UUID.randomUUID().toString().take(8))
                put("password", UUID.randomUUID().toString().replace("-", ""))
                put("iceLite", true)
            }
            // One loopback host candidate whose port is 40000 plus the peer's transport count,
            // bound to nothing, where mediasoup lists the addresses and ports its transport
            // listens on.
            put("iceCandidates", buildJsonArray {
                add(buildJsonObject {
                    put("foundation", "udpcandidate")
                    put("priority", 1076302079L)
                    put("ip", "127.0.0.1")
                    put("protocol", "udp")
                    put("port", 40000 + peer.media.transports.size)
                    put("type", "host")
                })
            })
            putJsonObject("dtlsParameters") {
                put("role", "auto")
                put("fingerprints", buildJsonArray {
                    add(buildJsonObject { put("algorithm", "sha-256"); put("value", standIn.fingerprint) })
                })
            }
        }) {
            if (consuming) {
                peer.meeting.joinedPeers.filter { it !== peer }
                    .forEach { other -> other.media.producers.values.forEach { consume(it, peer) } }
            }
        }
    }

    private fun produce(peer: Peer, payload: JsonElement?): Reply {
        val body = payload as? JsonObject ?: return Reply("error", buildJsonObject { put("message", "No produce request") })
        val kind = body.string("kind") ?: "video"
        val appData = body["appData"].asObject()
        // Any kind and rtpParameters are taken as given, where mediasoup's produce rejects codecs
        // the router does not support.
        val producer = Producer(
            UUID.randomUUID().toString(), peer.id, kind, body["rtpParameters"].asObject(), appData,
            (body["paused"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
        peer.media.producers[producer.id] = producer
        return Reply("producer_connect", buildJsonObject { put("id", producer.id) }) {
            if (kind == "audio" && !producer.paused && peer.audioMuted) {
                peer.audioMuted = false
                roomNode.broadcast(peer.meeting, "peer_unmuted", buildJsonObject { put("peerId", peer.id) })
            }
            peer.meeting.joinedPeers.filter { it !== peer }.forEach { consume(producer, it) }
        }
    }

    /** Makes [to] a consumer of [producer], if it has a receiving transport. */
    private fun consume(producer: Producer, to: Peer) {
        if (to.media.transports.values.none { it }) return
        val consumer = Consumer(UUID.randomUUID().toString(), producer)
        to.media.consumers[consumer.id] = consumer
        val rtp = producer.rtpParameters
        val rtpParameters = buildJsonObject {
            put("codecs", JsonArray((rtp["codecs"] as? JsonArray).orEmpty().map { codec ->
                val c = codec.asObject()
                JsonObject(c + mapOf(
                    "parameters" to c["parameters"].asObject(),
                    "rtcpFeedback" to (c["rtcpFeedback"] as? JsonArray ?: JsonArray(emptyList())),
                ))
            }))
            put("headerExtensions", rtp["headerExtensions"] as? JsonArray ?: JsonArray(emptyList()))
            // The encoding has only a random SSRC, with no RTX or simulcast layers, where
            // mediasoup derives the consumer's encodings from the producer's.
            put("encodings", buildJsonArray { add(buildJsonObject { put("ssrc", Random.nextInt(1, Int.MAX_VALUE)) }) })
            putJsonObject("rtcp") {
                put("cname", rtp["rtcp"].string("cname") ?: producer.peerId)
                put("reducedSize", true)
                put("mux", true)
            }
            put("mid", (++to.media.consumerMids).toString())
        }
        val screenShare = (producer.appData["screenShare"] as? JsonPrimitive)?.booleanOrNull ?: false
        to.roomNode?.push("new_consumer", buildJsonObject {
            put("id", consumer.id)
            put("peerId", producer.peerId)
            put("producerId", producer.id)
            put("kind", producer.kind)
            put("rtpParameters", rtpParameters)
            putJsonObject("appData") { put("peerId", producer.peerId); put("screenShare", screenShare) }
        }) {
            synchronized(standIn.lock) {
                if (consumer.id in to.media.consumers && !producer.paused) {
                    to.roomNode?.push("resume_consumer", buildJsonObject { put("id", consumer.id) })
                }
            }
        }
    }

    private fun closeProducer(peer: Peer, producer: Producer) {
        peer.media.producers.remove(producer.id)
        peer.meeting.peers.values.forEach { other ->
            other.media.consumers.values.filter { it.producer === producer }.forEach {
                other.media.consumers.remove(it.id)
                other.roomNode?.push("close_consumer", buildJsonObject { put("id", it.id) })
            }
        }
    }

    /** An object as sent, or as a JSON string of one (as the SDK's onProduce has them). */
    private fun JsonElement?.asObject(): JsonObject = when (this) {
        is JsonObject -> this
        is JsonPrimitive -> runCatching { Json.parseToJsonElement(content).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        else -> JsonObject(emptyMap())
    }

    private companion object {
        /** The router's media codecs and header extensions. */
        val ROUTER_CAPABILITIES = buildJsonObject {
            // Two codecs with fixed payload types 100 and 101, and only the mid header extension.
            put("codecs", buildJsonArray {
                add(buildJsonObject {
                    put("kind", "audio"); put("mimeType", "audio/opus"); put("preferredPayloadType", 100)
                    put("clockRate", 48000); put("channels", 2)
                    put("rtcpFeedback", feedback("transport-cc" to ""))
                })
                add(buildJsonObject {
                    put("kind", "video"); put("mimeType", "video/VP8"); put("preferredPayloadType", 101)
                    put("clockRate", 90000)
                    put("rtcpFeedback", feedback("nack" to "", "nack" to "pli", "ccm" to "fir", "goog-remb" to "", "transport-cc" to ""))
                })
            })
            put("headerExtensions", buildJsonArray {
                for (kind in listOf("audio", "video")) {
                    add(buildJsonObject {
                        put("kind", kind); put("uri", "urn:ietf:params:rtp-hdrext:sdes:mid")
                        put("preferredId", 1); put("preferredEncrypt", false); put("direction", "sendrecv")
                    })
                }
            })
        }

        fun feedback(vararg entries: Pair<String, String>) = buildJsonArray {
            entries.forEach { (type, parameter) -> add(buildJsonObject { put("type", type); put("parameter", parameter) }) }
        }
    }
}
