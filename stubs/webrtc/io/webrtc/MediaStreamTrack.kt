// Stand-in for libwebrtc's org.webrtc.MediaStreamTrack, AudioTrack, VideoTrack, MediaSource,
// AudioSource and VideoSource (renamed io.webrtc). A track carries its id, kind and enabled state; a
// video source passes each captured frame through its processor, if one is set, to its tracks, and an
// enabled video track hands it to its sinks (renderers). No audio is played or recorded.
package io.webrtc

import java.util.concurrent.CopyOnWriteArrayList

abstract class MediaSource {
    enum class State { INITIALIZING, LIVE, ENDED, MUTED }

    var state: State = State.LIVE
        protected set

    open fun dispose() {
        state = State.ENDED
    }
}

class AudioSource(val constraints: MediaConstraints?) : MediaSource()

class VideoSource(val isScreencast: Boolean) : MediaSource() {
    private val trackSinks = CopyOnWriteArrayList<VideoSink>()
    private var processor: VideoProcessor? = null
    private val toTracks = VideoSink { frame -> trackSinks.forEach { it.onFrame(frame) } }

    /** What a capturer feeds: frames go through the processor, if any, to the tracks. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            state = if (success) State.LIVE else State.ENDED
            processor?.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            processor?.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame?) {
            processor?.onFrameCaptured(frame) ?: toTracks.onFrame(frame)
        }
    }

    fun setVideoProcessor(newProcessor: VideoProcessor?) {
        processor?.setSink(null)
        processor = newProcessor
        newProcessor?.setSink(toTracks)
    }

    internal fun addTrackSink(sink: VideoSink) = trackSinks.add(sink)

    internal fun removeTrackSink(sink: VideoSink) = trackSinks.remove(sink)
}

abstract class MediaStreamTrack(val id: String, val kind: String) {
    enum class State { LIVE, ENDED }

    var enabled: Boolean = true
    var state: State = State.LIVE
        private set

    open fun dispose() {
        state = State.ENDED
    }
}

class AudioTrack(id: String, val source: AudioSource?) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String, val source: VideoSource?) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    private val fromSource = VideoSink { frame -> if (enabled) sinks.forEach { it.onFrame(frame) } }

    init {
        source?.addTrackSink(fromSource)
    }

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    override fun dispose() {
        source?.removeTrackSink(fromSource)
        sinks.clear()
        super.dispose()
    }
}
