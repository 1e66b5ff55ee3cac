package io.evbenor.core.media

import io.evbenor.webrtc.FacingMode
import io.evbenor.webrtc.MediaStreamConstraintsBuilder

/** The microphone and the front camera at 1280x720, 30 frames a second. */
internal val DefaultStreamConstraints: MediaStreamConstraintsBuilder.() -> Unit = {
    audio()
    video {
        facingMode(FacingMode.User)
        width(1280)
        height(720)
        frameRate(30.0)
    }
}

/** The device's media: its camera, microphone and screen capture. */
internal fun getUserMedia(): DyteUserMedia = DyteUserMediaImpl
