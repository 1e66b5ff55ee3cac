// Stand-in for yuv.YuvFrame of the WebRTC wrapper package (io.evbenor.webrtc.yuv): it converts a
// frame's I420 buffer to an ARGB bitmap, turned by the frame's rotation.
package io.evbenor.webrtc.yuv

import android.graphics.Bitmap
import android.graphics.Matrix
import io.webrtc.VideoFrame

class YuvFrame(frame: VideoFrame, val processingFlags: Int, val timestamp: Long) {
    val bitmap: Bitmap? = frame.buffer.toI420()?.let { i420 ->
        val width = i420.width
        val height = i420.height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (i420.dataY.get(row * i420.strideY + col).toInt() and 0xFF) - 16
                val u = (i420.dataU.get(row / 2 * i420.strideU + col / 2).toInt() and 0xFF) - 128
                val v = (i420.dataV.get(row / 2 * i420.strideV + col / 2).toInt() and 0xFF) - 128
                val r = (1.164f * y + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (1.164f * y - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
                val b = (1.164f * y + 2.017f * u).toInt().coerceIn(0, 255)
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val plain = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (frame.rotation == 0) plain
        else Bitmap.createBitmap(plain, 0, 0, width, height, Matrix().apply { postRotate(frame.rotation.toFloat()) }, true)
    }
}
