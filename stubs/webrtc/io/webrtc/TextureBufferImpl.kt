// Stand-in for libwebrtc's org.webrtc.TextureBufferImpl and YuvConverter (renamed io.webrtc). There
// is no GPU here, so a texture cannot be read back: converting one gives a black I420 buffer of the
// texture's size.
package io.webrtc

import android.graphics.Matrix
import android.os.Handler

class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    override val type: VideoFrame.TextureBuffer.Type,
    override val textureId: Int,
    override val transformMatrix: Matrix,
    private val toI420Handler: Handler,
    private val yuvConverter: YuvConverter,
    private val releaseCallback: Runnable?,
) : VideoFrame.TextureBuffer {
    override fun toI420(): VideoFrame.I420Buffer = yuvConverter.convert(this)

    override fun release() {
        releaseCallback?.run()
    }
}

class YuvConverter {
    fun convert(buffer: VideoFrame.TextureBuffer): VideoFrame.I420Buffer =
        JavaI420Buffer.allocate(buffer.width, buffer.height)

    fun release() {}
}
