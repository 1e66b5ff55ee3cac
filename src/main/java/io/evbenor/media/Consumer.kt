/*
 * Keeps a received track with its transceiver, so that close can have the transport stop and
 * renegotiate that section before stopping the track. The closed flag makes repeated close calls
 * do nothing.
 */
package io.evbenor.media

import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver

/** A remote producer's stream received on a transport, as a remote track. */
class Consumer internal constructor(
    val id: String,
    val producerID: String,
    val track: MediaStreamTrack,
    val rtpParameters: LocalRtpParameters,
    val appData: Map<String, Any?>,
    private val transport: Transport,
    private val transceiver: RtpTransceiver,
) {
    var closed = false
        private set

    suspend fun close() {
        if (closed) return
        closed = true
        transport.stop(transceiver)
        track.stop()
    }

    /**
     * Gets the transport's stats filtered to this transceiver's mid.
     */
    suspend fun getStats(): RtcStatsReport? = transport.stats(transceiver)
}
