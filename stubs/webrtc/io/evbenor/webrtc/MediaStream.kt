// Stand-in for the third-party Kotlin wrapper over libwebrtc (MediaStream, renamed io.evbenor.webrtc):
// an io.webrtc stream and the wrapped tracks added to it.
package io.evbenor.webrtc

import io.webrtc.AudioTrack
import io.webrtc.VideoTrack

class MediaStream(val android: io.webrtc.MediaStream) {
    val id: String get() = android.id

    private val _tracks = mutableListOf<MediaStreamTrack>()
    val tracks: List<MediaStreamTrack> get() = _tracks.toList()

    fun addTrack(track: MediaStreamTrack) {
        when (val native = track.android) {
            is AudioTrack -> android.addTrack(native)
            is VideoTrack -> android.addTrack(native)
        }
        _tracks.add(track)
    }
}
