// Stand-in for libwebrtc's org.webrtc.RendererCommon (renamed io.webrtc): the scaling types a
// renderer is given.
package io.webrtc

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}
