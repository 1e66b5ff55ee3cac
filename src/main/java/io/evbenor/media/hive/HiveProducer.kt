/*
 * Controls a published track through its transceiver's sender. pause and resume toggle
 * track.enabled and, when zeroRtpOnPause is set, detach and reattach the sender track. close has
 * the transport stop the transceiver, which yields an offer, and hands that offer, with a callback
 * that applies the SFU's answer, to whoever collects observer.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * A track published on the Hive publisher transport. Closing it raises "close" with "offerSdp" (the
 * offer that removes its section), "callback" (to apply the SFU's answer) and "reason".
 */
class HiveProducer internal constructor(
    val id: String,
    private val options: HiveProducerOptions,
    private val transceiver: RtpTransceiver,
    private val transport: HiveTransport,
) {
    private val _observer = MutableSharedFlow<HiveEmitData>(extraBufferCapacity = 16)
    val observer: SharedFlow<HiveEmitData> = _observer

    var track: MediaStreamTrack = options.track
        private set
    val kind: MediaStreamTrackKind get() = track.kind
    val appData: Map<String, Any> = options.appData.orEmpty()
    val ssrc: Long get() = transceiver.ssrc
    var paused = false
        private set
    var closed = false
        private set

    fun pause() {
        paused = true
        // A null disableTrackOnPause counts as true, and a null zeroRtpOnPause counts as false.
        if (options.disableTrackOnPause != false) track.enabled = false
        if (options.zeroRtpOnPause == true) transceiver.senderTrack = null
    }

    fun resume() {
        paused = false
        // Resume always re-enables and reattaches the track, whatever the options.
        track.enabled = true
        transceiver.senderTrack = track
    }

    fun replaceTrack(track: MediaStreamTrack) {
        this.track = track
        // Carries the paused state over to the new track. For example, when paused with
        // zeroRtpOnPause true, the sender stays detached and the track is only stored for resume.
        if (paused && options.disableTrackOnPause != false) track.enabled = false
        if (!paused || options.zeroRtpOnPause != true) transceiver.senderTrack = track
    }

    suspend fun close(reason: String?) {
        if (closed) return
        closed = true
        val offer = transport.stopSending(transceiver)
        if (options.stopTracks) track.stop()
        val callback: suspend (SessionDescription) -> Unit = { answer -> transport.applyAnswer(answer) }
        _observer.emit(HiveEmitData("close", mapOf("offerSdp" to offer, "callback" to callback, "reason" to reason)))
    }

    suspend fun getStats(): RtcStatsReport? = transport.stats(transceiver)
}
