/*
 * Wraps a transceiver received on the Hive subscriber transport and exposes its receiver track.
 * pause and resume only toggle track.enabled and send nothing to the SFU. close stops the track,
 * makes the transport forget this consumer and raises "close" on observer.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** A remote track received on the Hive subscriber transport; a paused consumer's track is disabled. */
class HiveConsumer internal constructor(
    options: HiveConsumerOptions,
    private val transceiver: RtpTransceiver,
    private val transport: HiveTransport,
) {
    private val _observer = MutableSharedFlow<HiveEmitData>(extraBufferCapacity = 16)
    val observer: SharedFlow<HiveEmitData> = _observer

    val id: String = options.id
    val producerId: String = options.producerId
    val peerId: String = options.peerId
    val appData: Map<String, Any?>? = options.appData
    /**
     * Throws at construction if the transceiver has no receiver track.
     */
    val track: MediaStreamTrack = transceiver.receiverTrack!!
    val kind: MediaStreamTrackKind get() = track.kind
    val ssrc: Long? get() = transceiver.remoteSsrc
    var paused = options.paused ?: false
        private set
    var closed = false
        private set

    init {
        // A consumer announced as paused starts with its track disabled; a null paused counts as
        // not paused.
        track.enabled = !paused
    }

    fun pause() {
        paused = true
        track.enabled = false
    }

    fun resume() {
        paused = false
        track.enabled = true
    }

    /** Raises "close" with the reason; the SFU removes the track's section in its next offer. */
    suspend fun close(closeReason: String) {
        if (closed) return
        closed = true
        track.stop()
        transport.forget(this)
        // With no collector the "close" event is dropped, because the flow has no replay.
        _observer.emit(HiveEmitData("close", closeReason))
    }

    suspend fun getStats(): RtcStatsReport? = transport.stats(transceiver)
}
