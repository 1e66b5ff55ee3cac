package io.evbenor.core.platform

import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/** The device's media: its tracks, and the audio route and camera they use. */
internal interface IDyteMediaUtils : IDyteCommonMediaUtils {
    fun init()

    val audioDevices: List<DyteAudioDevice>

    val selectedAudioDevice: DyteAudioDevice?

    fun setAudioDevice(device: DyteAudioDevice)

    val videoDevices: List<DyteVideoDevice>

    val selectedVideoDevice: DyteVideoDevice?

    fun setVideoDevice(device: DyteVideoDevice)
}
