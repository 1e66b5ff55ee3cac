package io.evbenor.core.media

import android.graphics.Bitmap
import java.util.concurrent.CopyOnWriteArrayList

/** One camera frame as a bitmap, for a middleware to read or replace before it is sent. */
class DyteVideoFrame(private val bitmap: Bitmap) {
    fun toBitmap(): Bitmap = bitmap

    companion object {
        /** The size of the last frame the camera gave. */
        var FRAME_WIDTH = 0
        var FRAME_HEIGHT = 0

        fun fromBitmap(bitmap: Bitmap): DyteVideoFrame? = DyteVideoFrame(bitmap)
    }
}

/** Gets each camera frame and returns the frame to send on, or null to drop it. */
fun interface DyteVideoMiddleware {
    fun onVideoFrame(frame: DyteVideoFrame): DyteVideoFrame?
}

/** The middlewares every camera frame passes through, in the order they were added. */
object DyteVideoMiddlewares {
    val videoMiddlewares: MutableList<DyteVideoMiddleware> = CopyOnWriteArrayList()
}
