/*
 * All fields default to null, so absent keys decode to null and callers must check each one.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import kotlinx.serialization.Serializable

/** mediasoup's RTP parameters of one producer or consumer. */
@Serializable
data class ConsumerRtpParameters(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
    val encodings: List<Encodings>? = null,
    val rtcp: Rtcp? = null,
    val mid: String? = null,
)

/**
 * One encoding, identified by its SSRC.
 */
@Serializable
data class Encodings(val ssrc: Int? = null)

/**
 * RTCP settings: the canonical name and the reduced-size and mux flags.
 */
@Serializable
data class Rtcp(val cname: String? = null, val reducedSize: Boolean? = null, val mux: Boolean? = null)
