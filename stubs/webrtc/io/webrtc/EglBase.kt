// Stand-in for libwebrtc's org.webrtc.EglBase (renamed io.webrtc). There is no GPU here: the shared
// context is a token that renderers and texture helpers are handed.
package io.webrtc

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release() {}

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}
