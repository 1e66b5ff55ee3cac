package io.evbenor.core.models

/** An audio route the device offers, such as the speaker or a headset. */
data class DyteAudioDevice(val id: String, val type: AudioDeviceType)
