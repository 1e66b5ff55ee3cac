package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind

class HiveDeviceOptions

data class HiveTransportOptions(val iceServers: List<IceServer>)

/**
 * A track to publish. A paused producer disables its track unless disableTrackOnPause is false, and
 * stops sending on it when zeroRtpOnPause is true.
 */
data class HiveProducerOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val encodings: List<CommonRtpEncodingParameters>?,
    val codecOptions: HiveCodecOptions?,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean?,
    val zeroRtpOnPause: Boolean?,
    val appData: Map<String, Any>?,
)

/** A consumer the SFU announced; its track arrives in the SFU's offer under a=msid:<peerId> <id>. */
data class HiveConsumerOptions(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: MediaStreamTrackKind,
    val paused: Boolean? = null,
    val appData: Map<String, Any?>? = null,
)

class HiveConsumerCreationTaskException(val options: HiveConsumerOptions, cause: Throwable?) :
    Exception("Consumer ${options.id} could not be created", cause)
