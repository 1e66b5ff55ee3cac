package io.evbenor.core.media

import io.evbenor.core.controllers.SelfController
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack

import kotlin.Pair

/**
 * The tracks and streams may be null until created. The create methods always return a track.
 */
internal interface IDyteCommonMediaUtils {
    val videoTrack: VideoStreamTrack?

    fun createVideoTrack(): VideoStreamTrack

    fun stopVideo()

    fun resumeVideo()

    val videoStream: MediaStream?

    fun stopAudio()

    val audioStream: MediaStream?

    fun createAudioTrack(): AudioStreamTrack

    fun dispose()

    fun setPlatform(platform: String?)

    /**
     * Returns the screen track together with the stream that holds it, or null when no screen
     * capture was granted.
     */
    fun getScreenShareStream(selfController: SelfController): Pair<VideoStreamTrack, MediaStream>?

    fun cleanupScreenshare()

    /**
     * deviceId defaults to null.
     */
    fun switchCamera(deviceId: String? = null)

    fun onCameraClosed()
}
