// Stand-in for the third-party Kotlin wrapper over libwebrtc (SessionDescription, IceServer,
// CommonRtpEncodingParameters and the stats report, renamed io.evbenor.webrtc): plain values.
package io.evbenor.webrtc

enum class SessionDescriptionType { Offer, Pranswer, Answer, Rollback }

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

data class IceServer(val urls: List<String>, val username: String = "", val password: String = "")

class CommonRtpEncodingParameters {
    var active: Boolean = true
    var bitratePriority: Double = 1.0
    var scaleResolutionDownBy: Double? = null
    var ssrc: Long? = null
}

data class RtcStats(val id: String, val type: String, val timestampUs: Long, val members: Map<String, Any?>)

/** The stats of one peer connection, keyed by stats id. */
data class RtcStatsReport(val timestampUs: Long, val stats: Map<String, RtcStats>)
