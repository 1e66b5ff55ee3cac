package io.evbenor.media.utils

import io.evbenor.webrtc.CommonRtpEncodingParameters

enum class RTCRtpMediaType {
    RTCRtpMediaTypeAudio, RTCRtpMediaTypeVideo;

    companion object {
        fun fromString(type: String): RTCRtpMediaType = when (type.lowercase()) {
            "audio" -> RTCRtpMediaTypeAudio
            "video" -> RTCRtpMediaTypeVideo
            else -> throw IllegalArgumentException("Unknown media type $type")
        }

        /** The SDP and mediasoup name: "audio" or "video". */
        fun value(type: RTCRtpMediaType): String = if (type == RTCRtpMediaTypeAudio) "audio" else "video"
    }
}

enum class RtpHeaderDirection(val value: String) {
    SendRecv("sendrecv"), SendOnly("sendonly"), RecvOnly("recvonly"), Inactive("inactive");

    companion object {
        fun fromString(direction: String): RtpHeaderDirection =
            entries.firstOrNull { it.value == direction.lowercase() } ?: throw IllegalArgumentException("Unknown direction $direction")
    }
}

data class RtcpFeedback(val type: String, val parameter: String? = null)

/**
 * A codec as the router offers it (preferredPayloadType) or as negotiated on a transport
 * (payloadType). Numeric fmtp parameters are held as Int, others as String or JSON primitives.
 */
data class LocalRtpCodecParameters(
    val kind: RTCRtpMediaType,
    val mimeType: String,
    val preferredPayloadType: Int?,
    val clockRate: Int?,
    val numChannels: Int? = null,
    val parameters: MutableMap<String, Any?> = mutableMapOf(),
    val rtcpFeedback: MutableList<RtcpFeedback> = mutableListOf(),
    val payloadType: Int? = null,
)

data class RtpHeaderExtension(
    val kind: RTCRtpMediaType,
    var uri: String?,
    val preferredId: Int?,
    val preferredEncrypt: Boolean?,
    val direction: RtpHeaderDirection,
)

data class RtpCapabilities(
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtensions: List<RtpHeaderExtension>,
)

data class RtpHeaderExtensionParameters(val id: Int?, val uri: String?, val encrypt: Boolean? = false)

data class LocalRtcpParameters(val mux: Boolean?, val cname: String, val reducedSize: Boolean)

/** The encodings to send (one plain encoding when none are given), each on its own SSRC from firstSsrc. */
fun sendEncodings(encodings: List<CommonRtpEncodingParameters>?, firstSsrc: Long): List<CommonRtpEncodingParameters> =
    (encodings ?: listOf(CommonRtpEncodingParameters())).mapIndexed { index, encoding ->
        CommonRtpEncodingParameters().also {
            it.active = encoding.active
            it.bitratePriority = encoding.bitratePriority
            it.scaleResolutionDownBy = encoding.scaleResolutionDownBy
            it.ssrc = firstSsrc + index
        }
    }

/** What one producer sends or one consumer receives: the stream's mid, codecs, extensions and SSRCs. */
data class LocalRtpParameters(
    val mid: String,
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtensions: List<RtpHeaderExtensionParameters>,
    val encodings: List<CommonRtpEncodingParameters>?,
    val rtcp: LocalRtcpParameters?,
)
