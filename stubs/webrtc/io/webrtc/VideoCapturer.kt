// Stand-in for libwebrtc's org.webrtc.VideoCapturer and Camera2Capturer (renamed io.webrtc). There is
// no camera here: a started capturer reports the start and hands its source one plain frame of the
// asked size (mid grey for a camera), then nothing until it is started again.
package io.webrtc

import android.content.Context

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()

    val isScreencast: Boolean
}

/** The part the stand-in capturers share: start, stop, and the one plain frame of luma [luma]. */
abstract class PlainFrameCapturer(private val luma: Int) : VideoCapturer {
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    var capturing = false
        private set

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
        observer?.onCapturerStarted(true)
        val deliver = Runnable {
            val frame = VideoFrame(JavaI420Buffer.allocate(width, height, luma.toByte()), 0, System.nanoTime())
            observer?.onFrameCaptured(frame)
        }
        helper?.handler?.post(deliver) ?: deliver.run()
    }

    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    override fun dispose() {
        stopCapture()
        observer = null
    }
}

class Camera2Capturer(context: Context?, val cameraName: String) : PlainFrameCapturer(128) {
    override val isScreencast: Boolean get() = false
}
