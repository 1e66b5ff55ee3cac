package io.evbenor.core.feat

import io.evbenor.webrtc.VideoStreamTrack

/**
 * A participant of the meeting, with its media as the SFU reports it. The `_` fields are written
 * by the SDK; users read the plain ones.
 */
abstract class DyteMeetingParticipant internal constructor(
    id: String,
    val userId: String,
    val name: String,
    val picture: String?,
    val isHost: Boolean,
    val clientSpecificId: String?,
    val flags: ParticipantFlags,
    val presetName: String?,
) {
    /** The peer id; self gets a new one when it reconnects. */
    var id: String = id
        internal set

    internal var _audioEnabled: Boolean = false
    val audioEnabled: Boolean get() = _audioEnabled

    internal var _videoEnabled: Boolean = false
    val videoEnabled: Boolean get() = _videoEnabled

    internal var _videoTrack: VideoStreamTrack? = null
    val videoTrack: VideoStreamTrack? get() = _videoTrack

    internal var _screenShareTrack: VideoStreamTrack? = null
    val screenShareTrack: VideoStreamTrack? get() = _screenShareTrack
}
