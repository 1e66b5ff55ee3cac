/*
 * Builds local media streams for the call: getUserMedia turns constraint builders into WebRTC
 * audio and camera tracks after checking runtime permissions, and the screen-share methods run a
 * consent flow and then a screen capture track. Camera frames pass through a VideoProcessor that
 * hands them to any registered video middlewares before they reach the sink. Middleware output is
 * turned back into a frame on the texture helper's handler thread by bitmapToVideoFrame. Screen
 * sharing needs a set order: initiateScreenShare stores the granted Intent in screenCaptureIntent,
 * and getScreenShareMediaStream returns null until that has happened.
 */
package io.evbenor.core.media

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils

import androidx.core.content.ContextCompat

import io.evbenor.core.controllers.SelfController
import io.evbenor.webrtc.ApplicationContextHolder
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CameraPermissionException
import io.evbenor.webrtc.CameraVideoCaptureController
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import io.evbenor.webrtc.RecordAudioPermissionException
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.evbenor.webrtc.toMandatoryMap
import io.evbenor.webrtc.toOptionalMap
import io.evbenor.webrtc.yuv.YuvFrame
import io.webrtc.MediaConstraints
import io.webrtc.SurfaceTextureHelper
import io.webrtc.TextureBufferImpl
import io.webrtc.VideoFrame
import io.webrtc.VideoProcessor
import io.webrtc.VideoSink
import io.webrtc.YuvConverter

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object DyteUserMediaImpl : DyteUserMedia {
    /**
     * Set only by the consent callback in initiateScreenShare and read by
     * getScreenShareMediaStream; it is never cleared here, so a later share reuses the last
     * granted Intent.
     */
    private var screenCaptureIntent: Intent? = null

    override suspend fun getUserMedia(streamConstraints: MediaStreamConstraintsBuilder.() -> Unit): MediaStream {
        val builder = MediaStreamConstraintsBuilder()

        streamConstraints(builder)

        val constraints = builder.constraints

        val audioTrack: AudioStreamTrack? = if (constraints.audio != null) {
            checkRecordAudioPermission()
            // Each constraint key and value is stringified into a KeyValuePair, once for the
            // mandatory map and once for the optional one.
            val audioSource = WebRtc.peerConnectionFactory.createAudioSource(MediaConstraints().apply {
                mandatory.addAll(
                    constraints.audio!!.toMandatoryMap().map { (k, v) ->
                        MediaConstraints.KeyValuePair(
                            k.toString(), v.toString()
                        )
                    })
                optional.addAll(constraints.audio!!.toOptionalMap().map { (k, v) ->
                    MediaConstraints.KeyValuePair(
                        k.toString(), v.toString()
                    )
                })
            })
            val localAudioTrack = WebRtc.peerConnectionFactory.createAudioTrack(
                UUID.randomUUID().toString(), audioSource
            )!!

            AudioStreamTrack(
                localAudioTrack, audioSource
            )
        } else null

        // Shared by every frame callback of this stream, so it holds whichever frame was produced
        // last.
        var newFrame: VideoFrame? = null

        val videoTrack: VideoStreamTrack? = if (constraints.video != null) {
            checkCameraPermission()
            // The flag is false for the camera source and true for the screen source in
            // getScreenShareMediaStream.
            val videoSource = WebRtc.peerConnectionFactory.createVideoSource(false)
            val controller = CameraVideoCaptureController(constraints.video!!, videoSource!!)

            videoSource.setVideoProcessor(object : VideoProcessor {
                private var _sink: VideoSink? = null

                override fun onFrameCaptured(frame: VideoFrame?) {

                    var skipFrame = false
                    // The controller's texture helper supplies the handler thread for the GL work
                    // in bitmapToVideoFrame.
                    val textureHelper = controller.textureHelper!!

                    // Middleware channel that gives this frame to end user to take actions before sending it out
                    if (DyteVideoMiddlewares.videoMiddlewares.isNotEmpty()) {
                        val yuvFrame = YuvFrame(frame!!, 0, frame.timestampNs)
                        val bmp = yuvFrame.bitmap!!
                        // Frame size is written to static fields on DyteVideoFrame each frame,
                        // before fromBitmap runs.
                        DyteVideoFrame.FRAME_HEIGHT = bmp.height
                        DyteVideoFrame.FRAME_WIDTH = bmp.width
                        var dyteFrame = DyteVideoFrame.fromBitmap(bmp)
                        // Middlewares run in list order, each getting the previous one's output;
                        // if the first of two returns null, the second never runs and the frame is
                        // dropped.
                        for (middleware in DyteVideoMiddlewares.videoMiddlewares) {
                            dyteFrame = middleware.onVideoFrame(dyteFrame!!)
                            if (dyteFrame == null) break
                        }

                        // Conversion and delivery are posted to the helper's handler, so they run
                        // after onFrameCaptured has returned.
                        textureHelper.handler.post {
                            if (dyteFrame == null) {
                                // If middleware callback returns null, we skip the frame
                                skipFrame = true
                            } else {
                                newFrame = bitmapToVideoFrame(
                                    dyteFrame!!.toBitmap(),
                                    frame.timestampNs,
                                    textureHelper = textureHelper
                                )
                            }
                            if (!skipFrame) {
                                val sentFrame = newFrame
                                _sink?.onFrame(sentFrame)
                                // The frame built from the bitmap is released once the sink has
                                // had it.
                                sentFrame?.release()
                            }
                        }
                    } else {
                        // With no middlewares the captured frame goes to the sink unchanged and is
                        // not released here.
                        newFrame = frame
                        if (!skipFrame) {
                            _sink?.onFrame(newFrame)
                        }
                    }
                }

                override fun setSink(videoSink: VideoSink?) {
                    _sink = videoSink
                }

                override fun onCapturerStarted(success: Boolean) {
                }

                override fun onCapturerStopped() {
                }
            })
            val localVideoTrack = WebRtc.peerConnectionFactory.createVideoTrack(
                UUID.randomUUID().toString(), videoSource
            )!!

            VideoStreamTrack(
                localVideoTrack, controller
            )
        } else null

        val mediaStream =
            WebRtc.peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        val finalMediaStream = MediaStream(mediaStream)

        // A track is added only when its constraint was given; if neither was, the stream comes
        // back empty.
        audioTrack?.let(finalMediaStream::addTrack)
        videoTrack?.let(finalMediaStream::addTrack)

        return finalMediaStream
    }

    private fun checkCameraPermission() {
        // Throws only when the result is PERMISSION_DENIED.
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            throw CameraPermissionException()
        }
    }

    private fun checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_DENIED
        ) {
            throw RecordAudioPermissionException()
        }
    }

    private fun bitmapToVideoFrame(
        bitmap: Bitmap, timestampNs: Long, textureHelper: SurfaceTextureHelper
    ): VideoFrame {
        // The steps must stay in order: the bitmap is uploaded into the bound texture, toI420
        // copies it into a YUV buffer, and only then are the converter and texture freed.
        val yuvConverter = YuvConverter()
        val textureFrame = IntArray(1)
        GLES20.glGenTextures(1, textureFrame, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureFrame[0])
        val matrix = Matrix()
        // Scale x by -1 and y by 1 to mirror the texture horizontally in the buffer's transform.
        matrix.setScale(-1f, 1f)

        val textureBuffer = TextureBufferImpl(
            bitmap.width,
            bitmap.height,
            VideoFrame.TextureBuffer.Type.RGB,
            textureFrame[0],
            matrix,
            textureHelper.handler,
            yuvConverter,
            null
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        // Uploads the bitmap into the bound texture at mip level 0, after nearest filtering is set
        // on it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        val buffer = textureBuffer.toI420()
        yuvConverter.release()
        GLES20.glDeleteTextures(1, textureFrame, 0)
        // The returned frame is tagged with a rotation of 180 degrees and keeps the source frame's
        // timestamp.
        return VideoFrame(buffer, 180, timestampNs)
    }

    /**
     * Cleanup anything the display stuff
     * @return void
     * */
    override fun cleanupDisplay() {
        // Stops ScreenCaptureService through the application context.
        ApplicationContextHolder.context.stopService(
            Intent(ApplicationContextHolder.context, ScreenCaptureService::class.java)
        )
    }

    override fun initiateScreenShare(selfController: SelfController) {
        // A null Intent returns early, so no share starts and any earlier stored Intent stays in
        // place; a granted one is stored before the share starts.
        showScreenCaptureSystemDialog(selfController) { screenCaptureIntent = it ?: return@showScreenCaptureSystemDialog
            // startShareScreen is suspend, so it runs on a new coroutine on the Default dispatcher
            // instead of the callback's thread.
            CoroutineScope(Dispatchers.Default).launch {
                selfController.sfuUtils?.startShareScreen()
            }
        }
    }

    override suspend fun terminateScreenShare(selfController: SelfController) {
        // Does nothing when sfuUtils is null.
        selfController.sfuUtils?.stopShareScreen("Stopped by user")
    }

    override fun getScreenShareMediaStream(): MediaStream? {
        // Returns null until initiateScreenShare has stored a granted Intent.
        val captureIntent = screenCaptureIntent ?: return null

        val mediaStream =
            WebRtc.peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        val finalMediaStream = MediaStream(mediaStream)
        val videoSource = WebRtc.peerConnectionFactory.createVideoSource(true)
        val screenCaptureController =
            ScreenVideoCaptureController(videoSource!!, captureIntent)
        val localVideoTrack = WebRtc.peerConnectionFactory.createVideoTrack(
            UUID.randomUUID().toString(), videoSource
        )!!
        finalMediaStream.addTrack(
            VideoStreamTrack(
                localVideoTrack, screenCaptureController
            )
        )

        return finalMediaStream
    }

    /**
     * Show system popup for screen share
     * @return void (Callback invoked via param)
     * */
    private fun showScreenCaptureSystemDialog(
        selfController: SelfController, onResult: (Intent?) -> Unit
    ) {
        // The same callback goes to the service and the activity, so whichever of them reports the
        // result drives the share.
        ScreenCaptureService.screenShareCallback = onResult
        ScreenCaptureActivity.screenShareCallback = onResult

        // We need to attach selfController to the activity
        ScreenCaptureActivity.selfController = selfController

        ApplicationContextHolder.context.run {
            val intent = Intent(this, ScreenCaptureActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
