/*
 * Gives the base VideoCaptureController a screen capturer built from the permission Intent, with a
 * fixed 1280x720 size and 30 fps.
 */
package io.evbenor.core.media

import android.content.Intent
import android.media.projection.MediaProjection
import io.evbenor.webrtc.VideoCaptureController
import io.webrtc.ScreenCapturerAndroid
import io.webrtc.Size
import io.webrtc.VideoCapturer
import io.webrtc.VideoSource

class ScreenVideoCaptureController(
    videoSource: VideoSource,
    private val intent: Intent
) : VideoCaptureController(videoSource) {

    override fun createVideoCapturer(): VideoCapturer {
        // The empty MediaProjection callback overrides nothing, so this controller does nothing
        // when the projection stops.
        return ScreenCapturerAndroid(intent, object : MediaProjection.Callback() {})
    }

    override fun selectVideoSize(): Size {
        return Size(1280, 720)
    }

    override fun selectFps(): Int {
        return 30
    }
}
