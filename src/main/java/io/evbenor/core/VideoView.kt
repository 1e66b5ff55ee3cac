/*
 * An Android view that inflates a layout containing a WebRTC SurfaceViewRenderer and shows one
 * participant's screen-share or camera track in it. setup must run first: it stores the
 * participant and container, sets the scaling type and initialises the renderer on the shared EGL
 * context. Every layout change then detaches and reattaches the renderer as a sink on whichever
 * track getVideoTrack currently picks, hiding the renderer when there is none. release detaches
 * the sink and frees the renderer, after which the view is not reattached.
 */
package io.evbenor.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.VideoScaleType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.webrtc.RendererCommon
import io.webrtc.SurfaceViewRenderer
import io.webrtc.VideoSink

public class VideoView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private var isScreenShare = false

    private var videoRenderer: SurfaceViewRenderer? = null

    private var participant: DyteJoinedMeetingParticipant? = null
    private var controllerContainer: IControllerContainer? = null


    private fun init(context: Context) {
        inflate(context, R.layout.view_video, this)

        videoRenderer = findViewById(R.id.video_renderer)

        // Re-resolving the track on each layout pass lets the view follow changes to the
        // participant's tracks. Before setup the participant is null, so the renderer is simply
        // hidden.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            stopVideoRender()
            renderVideo()
        }
    }

    internal fun setup(
        controllerContainer: IControllerContainer,
        dyteParticipant: DyteJoinedMeetingParticipant,
        isScreenShare: Boolean,
        videoScaleType: VideoScaleType
    ) {
        this.participant = dyteParticipant
        this.controllerContainer = controllerContainer
        this.isScreenShare = isScreenShare
        // The fields must be assigned before activate, because later layout passes read them
        // through getVideoTrack.
        activate(videoScaleType = videoScaleType)
    }

    private fun activate(videoScaleType: VideoScaleType) {

        videoRenderer?.setScalingType(videoScaleType.toWebRtcScalingType())

        try {
            // Renderer initialisation failures are logged and not rethrown, so setup still returns
            // normally.
            videoRenderer?.init(WebRtc.rootEglBase.eglBaseContext, null)
        } catch (e: Exception) {
            DyteLogger.error("VideoView::activate::error", e)
        }
    }

    /**
     * Attaches the renderer to the participant's video track, or hides it when there is no track.
     */
    fun renderVideo() {
        try {
            getVideoTrack()?.let { videoTrack ->
                videoRenderer?.visibility = View.VISIBLE
                // Errors from addSink are captured by runCatching and dropped, while other
                // exceptions here are logged.
                videoTrack.addSinkCatching(videoRenderer!!)
            } ?: run {
                videoRenderer?.visibility = View.GONE
            }
        } catch (e: Exception) {
            DyteLogger.error("VideoView::renderVideo::error", e)
        }
    }

    /**
     * Detaches the renderer from the participant's video track, or hides it when there is no track.
     */
    fun stopVideoRender() {
        try {
            getVideoTrack()?.let { videoTrack ->
                videoRenderer?.visibility = View.VISIBLE
                videoTrack.removeSinkCatching(videoRenderer!!)
            } ?: run {
                videoRenderer?.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        (getVideoTrack() ?: participant?.videoTrack)?.let { videoTrack ->
            videoTrack.removeSinkCatching(videoRenderer!!)
        }
        videoRenderer!!.release()
    }

    /**
     * Function to change z order of videos
     */
    fun setZOrderMediaOverlay(isMediaOverlay: Boolean) {
        videoRenderer?.setZOrderMediaOverlay(isMediaOverlay)
    }

    private fun getVideoTrack(): VideoStreamTrack? {
        val videoTrack: VideoStreamTrack? =
            if (isScreenShare && participant?.screenShareTrack != null) {
                participant?.screenShareTrack!!
            } else {
                if (participant?.videoEnabled == true && participant?.videoTrack != null) {
                    participant?.videoTrack
                } else {
                    null
                }
            }
        return videoTrack
    }

    /**
     * The returned Result is discarded by the callers, so sink failures stay silent.
     */
    private fun VideoStreamTrack.addSinkCatching(sink: VideoSink) = kotlin.runCatching {
        addSink(sink)
    }

    private fun VideoStreamTrack.removeSinkCatching(sink: VideoSink) = kotlin.runCatching {
        removeSink(sink)
    }

    private companion object {
        /**
         * Maps each VideoScaleType value to the WebRTC scaling type of the same name.
         */
        fun VideoScaleType.toWebRtcScalingType(): RendererCommon.ScalingType {
            return when (this) {
                VideoScaleType.SCALE_ASPECT_FIT -> RendererCommon.ScalingType.SCALE_ASPECT_FIT
                VideoScaleType.SCALE_ASPECT_FILL -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
            }
        }
    }
}
