// Stand-in for the third-party Kotlin wrapper over libwebrtc (VideoCaptureController and
// CameraVideoCaptureController, renamed io.evbenor.webrtc). A controller makes its capturer on the
// first start, feeds it into its video source, and starts it at the size and rate it selects.
package io.evbenor.webrtc

import io.webrtc.Camera2Capturer
import io.webrtc.Size
import io.webrtc.SurfaceTextureHelper
import io.webrtc.VideoCapturer
import io.webrtc.VideoSource

abstract class VideoCaptureController(protected val videoSource: VideoSource) {
    var videoCapturer: VideoCapturer? = null
        private set

    /** The thread that captured frames are handled on; set once capture has started. */
    var textureHelper: SurfaceTextureHelper? = null
        private set

    protected abstract fun createVideoCapturer(): VideoCapturer

    protected abstract fun selectVideoSize(): Size

    protected abstract fun selectFps(): Int

    fun startCapture() {
        val capturer = videoCapturer ?: createVideoCapturer().also {
            val helper = SurfaceTextureHelper.create("VideoCaptureThread", WebRtc.rootEglBase.eglBaseContext)
            textureHelper = helper
            it.initialize(helper, null, videoSource.capturerObserver)
            videoCapturer = it
        }
        val size = selectVideoSize()
        capturer.startCapture(size.width, size.height, selectFps())
    }

    fun stopCapture() {
        videoCapturer?.stopCapture()
    }

    fun dispose() {
        videoCapturer?.dispose()
        textureHelper?.dispose()
        videoCapturer = null
        textureHelper = null
    }
}

/** Opens the camera the constraints name (else the front one, or the back one when asked). */
class CameraVideoCaptureController(
    private val constraints: VideoTrackConstraints,
    videoSource: VideoSource,
) : VideoCaptureController(videoSource) {
    private var cameraName = constraints.deviceId ?: if (constraints.facingMode?.exact == FacingMode.Environment) "1" else "0"

    override fun createVideoCapturer(): VideoCapturer = Camera2Capturer(null, cameraName)

    /** Restarts capture on the camera [deviceId], or on the other one when it is null. */
    fun switchCamera(deviceId: String?) {
        cameraName = deviceId ?: if (cameraName == "0") "1" else "0"
        dispose()
        startCapture()
    }

    override fun selectVideoSize(): Size =
        Size(constraints.width?.exact ?: 1280, constraints.height?.exact ?: 720)

    override fun selectFps(): Int = constraints.frameRate?.exact?.toInt() ?: 30
}
