// Stand-in for libwebrtc's org.webrtc.Size (renamed io.webrtc).
package io.webrtc

data class Size(val width: Int, val height: Int)
