// Stand-in for libwebrtc's org.webrtc.SurfaceTextureHelper (renamed io.webrtc): it owns the thread
// that a capturer's frames are handled on; there is no GL texture behind it.
package io.webrtc

import android.os.Handler
import android.os.HandlerThread

class SurfaceTextureHelper private constructor(private val thread: HandlerThread) {
    val handler: Handler = Handler(thread.looper)

    fun dispose() {
        thread.quitSafely()
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(HandlerThread(threadName).apply { start() })
    }
}
