// Stand-in for libwebrtc's org.webrtc.VideoSink, CapturerObserver and VideoProcessor (renamed
// io.webrtc): the interfaces frames travel through from a capturer to a source and on to renderers.
package io.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame?)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame?)
}

/** Sits between a source's capturer and its tracks; what it hands its sink reaches the tracks. */
interface VideoProcessor : CapturerObserver {
    fun setSink(videoSink: VideoSink?)
}
