// Stand-in for libwebrtc's org.webrtc.SurfaceViewRenderer (renamed io.webrtc), a renderer. It is a
// plain view that shows a solid dark placeholder where the video would be; frames handed to it are
// taken and dropped.
package io.webrtc

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs), VideoSink {
    var initialized = false
        private set
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    var isMediaOverlay = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        initialized = true
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun setZOrderMediaOverlay(isMediaOverlay: Boolean) {
        this.isMediaOverlay = isMediaOverlay
    }

    fun release() {
        initialized = false
    }

    override fun onFrame(frame: VideoFrame?) {}

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(PLACEHOLDER)
    }

    private companion object {
        const val PLACEHOLDER = 0xFF37474F.toInt()
    }
}
