// Stand-in for libwebrtc's org.webrtc.ScreenCapturerAndroid (renamed io.webrtc). It holds the
// granted screen-capture intent but records no screen: once started it hands its source one plain
// light frame of the asked size.
package io.webrtc

import android.content.Intent
import android.media.projection.MediaProjection

class ScreenCapturerAndroid(
    val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) : PlainFrameCapturer(235) {
    override val isScreencast: Boolean get() = true
}
