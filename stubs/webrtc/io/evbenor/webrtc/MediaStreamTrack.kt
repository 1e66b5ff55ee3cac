// Stand-in for the third-party Kotlin wrapper over libwebrtc (MediaStreamTrack, AudioStreamTrack,
// VideoStreamTrack, their kind and state, renamed io.evbenor.webrtc). A track carries its kind, id and
// enabled state over an io.webrtc track; a local video track runs its capture controller from
// creation until it is stopped.
package io.evbenor.webrtc

import io.webrtc.AudioSource
import io.webrtc.AudioTrack
import io.webrtc.VideoSink
import io.webrtc.VideoTrack

enum class MediaStreamTrackKind { Audio, Video }

sealed interface MediaStreamTrackState {
    data object Live : MediaStreamTrackState

    data object Ended : MediaStreamTrackState
}

abstract class MediaStreamTrack internal constructor(internal val android: io.webrtc.MediaStreamTrack) {
    val id: String get() = android.id

    abstract val kind: MediaStreamTrackKind

    var enabled: Boolean
        get() = android.enabled
        set(value) {
            android.enabled = value
        }

    @JvmName("enable")
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    internal val state: MediaStreamTrackState
        get() = if (android.state == io.webrtc.MediaStreamTrack.State.ENDED) MediaStreamTrackState.Ended else MediaStreamTrackState.Live

    open fun stop() {
        android.dispose()
    }
}

val MediaStreamTrack.readyState: MediaStreamTrackState get() = state

@JvmName("readyStateOf")
fun MediaStreamTrack.getReadyState(): MediaStreamTrackState = state

class AudioStreamTrack(android: AudioTrack, private val audioSource: AudioSource? = null) : MediaStreamTrack(android) {
    override val kind: MediaStreamTrackKind get() = MediaStreamTrackKind.Audio

    override fun stop() {
        audioSource?.dispose()
        super.stop()
    }
}

class VideoStreamTrack(
    android: VideoTrack,
    private val videoCaptureController: VideoCaptureController? = null,
) : MediaStreamTrack(android) {
    override val kind: MediaStreamTrackKind get() = MediaStreamTrackKind.Video

    init {
        videoCaptureController?.startCapture()
    }

    fun addSink(sink: VideoSink) = (android as VideoTrack).addSink(sink)

    fun removeSink(sink: VideoSink) = (android as VideoTrack).removeSink(sink)

    /** Moves a camera track to the camera [deviceId], or to the other one when it is null. */
    fun switchCamera(deviceId: String? = null) {
        (videoCaptureController as? CameraVideoCaptureController)?.switchCamera(deviceId)
    }

    override fun stop() {
        videoCaptureController?.dispose()
        super.stop()
    }
}
