package io.evbenor.core.platform

/** Whether the OS lets the app use the camera and the microphone. */
interface IDytePlatformPermissionUtils {
    fun isCameraPermissionGranted(): Boolean

    fun isMicrophonePermissionGranted(): Boolean
}
