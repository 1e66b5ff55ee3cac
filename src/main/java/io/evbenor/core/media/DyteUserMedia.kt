/*
 * Declares user-media operations: getting a media stream, starting and ending screen share through
 * a self controller, display cleanup and reading the screen-share stream. The companion object
 * delegates each of them to the getUserMedia() instance and adds shared screen-share state.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.SelfController
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import kotlinx.coroutines.flow.MutableSharedFlow

internal interface DyteUserMedia {
    suspend fun getUserMedia(
        streamConstraints: MediaStreamConstraintsBuilder.() -> Unit = DefaultStreamConstraints,
    ): MediaStream

    fun initiateScreenShare(selfController: SelfController)

    suspend fun terminateScreenShare(selfController: SelfController)

    fun cleanupDisplay()

    fun markScreenShareToStopAutomatically() {}

    fun getScreenShareMediaStream(): MediaStream?

    companion object : DyteUserMedia by io.evbenor.core.media.getUserMedia() {
        var ssVideoTrackAvailable: Boolean = false
        val observer = MutableSharedFlow<String>()
    }
}
