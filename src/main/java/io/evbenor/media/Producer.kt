package io.evbenor.media

import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver

/** A stream sent on a transport; localID is its SSRC. */
class Producer internal constructor(
    val id: String,
    val localID: String,
    val track: MediaStreamTrack,
    val rtpParameters: LocalRtpParameters,
    val appData: Map<String, Any?>,
    private val stopTracks: Boolean,
    private val transport: Transport,
    private val transceiver: RtpTransceiver,
) {
    var closed = false
        private set

    /** Stops sending; the track is stopped too when the producer was made with stopTracks. */
    suspend fun close(reason: String? = null) {
        if (closed) return
        closed = true
        transport.stop(transceiver)
        if (stopTracks) track.stop()
    }

    suspend fun getStats(): RtcStatsReport? = transport.stats(transceiver)
}
