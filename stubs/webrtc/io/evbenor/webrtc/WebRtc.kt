// Stand-in for the third-party Kotlin wrapper over libwebrtc (WebRtc and ApplicationContextHolder,
// renamed io.evbenor.webrtc). It hands out the one shared EGL context and source/track factory of the
// libwebrtc stand-in in io.webrtc.
package io.evbenor.webrtc

import android.content.Context
import io.webrtc.EglBase
import io.webrtc.PeerConnectionFactory

object WebRtc {
    val rootEglBase: EglBase by lazy { EglBase.create() }

    val peerConnectionFactory: PeerConnectionFactory by lazy { PeerConnectionFactory() }
}

/** The application context that permission checks and screen capture start from; the SDK sets it. */
object ApplicationContextHolder {
    lateinit var context: Context
}
