// Stand-in for libwebrtc's org.webrtc.MediaConstraints (renamed io.webrtc): the key/value lists that
// a media source is created with.
package io.webrtc

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = mutableListOf()
    val optional: MutableList<KeyValuePair> = mutableListOf()
}
