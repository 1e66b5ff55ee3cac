// Stand-in for libwebrtc's org.webrtc.MediaStream (renamed io.webrtc): an id and the tracks added to it.
package io.webrtc

class MediaStream(val id: String) {
    val audioTracks: MutableList<AudioTrack> = mutableListOf()
    val videoTracks: MutableList<VideoTrack> = mutableListOf()

    fun addTrack(track: AudioTrack): Boolean = audioTracks.add(track)

    fun addTrack(track: VideoTrack): Boolean = videoTracks.add(track)
}
