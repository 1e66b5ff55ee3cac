package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A mediasoup codec: in the router's capabilities, and in a producer's or consumer's RTP parameters. */
@Serializable
data class Codec(
    val kind: String? = null,
    val mimeType: String? = null,
    val payloadType: Int? = null,
    val clockRate: Int? = null,
    val channels: Int? = null,
    val rtcpFeedback: List<CodecRtcpFeedback>? = null,
    val parameters: CodecParameters? = null,
    val preferredPayloadType: Int? = null,
)

@Serializable
data class CodecRtcpFeedback(val type: String, val parameter: String? = null)

@Serializable
data class CodecParameters(
    @SerialName("x-google-start-bitrate") val xGoogleStartBitrate: Int? = null,
    val apt: Int? = null,
    @SerialName("profile-id") val profileId: Int? = null,
    @SerialName("packetization-mode") val packetizationMode: Int? = null,
    @SerialName("level-asymmetry-allowed") val levelAsymmetryAllowed: Int? = null,
    @SerialName("profile-level-id") val profileLevelId: String? = null,
)

/**
 * An RTP header extension: kind, preferredId, preferredEncrypt and direction in the router's
 * capabilities; id and encrypt in RTP parameters.
 */
@Serializable
data class HeaderExtension(
    val kind: String? = null,
    val uri: String? = null,
    val preferredId: Int? = null,
    val preferredEncrypt: Boolean? = null,
    val direction: String? = null,
    val id: Int? = null,
    val encrypt: Boolean? = null,
)
