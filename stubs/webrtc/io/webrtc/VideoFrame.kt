// Stand-in for libwebrtc's org.webrtc.VideoFrame and JavaI420Buffer (renamed io.webrtc): a frame is
// a buffer, a rotation and a timestamp; I420 buffers hold their planes in plain byte buffers.
package io.webrtc

import android.graphics.Matrix
import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer?

        fun retain() {}

        fun release() {}
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer {
        enum class Type { OES, RGB }

        val type: Type
        val textureId: Int
        val transformMatrix: Matrix
    }

    fun release() = buffer.release()
}

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val dataY: ByteBuffer,
    override val dataU: ByteBuffer,
    override val dataV: ByteBuffer,
) : VideoFrame.I420Buffer {
    override val strideY: Int get() = width
    override val strideU: Int get() = (width + 1) / 2
    override val strideV: Int get() = (width + 1) / 2

    override fun toI420(): VideoFrame.I420Buffer = this

    companion object {
        /** A buffer of the given size, every pixel the colour y, u, v. */
        fun allocate(width: Int, height: Int, y: Byte = 0, u: Byte = 128.toByte(), v: Byte = 128.toByte()): JavaI420Buffer {
            val chroma = ((width + 1) / 2) * ((height + 1) / 2)
            fun plane(size: Int, value: Byte) = ByteBuffer.wrap(ByteArray(size) { value })
            return JavaI420Buffer(width, height, plane(width * height, y), plane(chroma, u), plane(chroma, v))
        }
    }
}
