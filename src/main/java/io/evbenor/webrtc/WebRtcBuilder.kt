/*
 * Holds optional WebRTC logging, audio device and audio processing settings, all null by default;
 * only loggingSeverity can be reassigned.
 */
package io.evbenor.webrtc

import dev.onvoid.webrtc.logging.Logging
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioProcessing

class WebRtcBuilder(
    var loggingSeverity: Logging.Severity? = null,
    val audioModule: AudioDeviceModule? = null,
    val audioProcessing: AudioProcessing? = null,
)
