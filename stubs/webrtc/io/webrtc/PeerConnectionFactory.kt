// Stand-in for libwebrtc's org.webrtc.PeerConnectionFactory (renamed io.webrtc): it makes the
// sources, tracks and streams; peer connections are the stand-in io.evbenor.webrtc.PeerConnection.
package io.webrtc

class PeerConnectionFactory {
    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack? = AudioTrack(id, source)

    fun createVideoSource(isScreencast: Boolean): VideoSource? = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack? = VideoTrack(id, source)

    fun createLocalMediaStream(id: String): MediaStream = MediaStream(id)
}
