package io.evbenor.core.models

/** A camera the device offers. */
data class DyteVideoDevice(val id: String, val type: VideoDeviceType)
