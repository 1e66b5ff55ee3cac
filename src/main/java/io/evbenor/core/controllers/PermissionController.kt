package io.evbenor.core.controllers

import io.evbenor.core.platform.IDytePlatformUtilsProvider

/** Asks the platform, at each call, whether the app holds a device permission. */
internal class PermissionController(private val platformUtilsProvider: IDytePlatformUtilsProvider) {
    fun isPermissionGrated(permissionType: PermissionType): Boolean {
        val permissionUtils = platformUtilsProvider.permissionUtils
        return when (permissionType) {
            PermissionType.CAMERA -> permissionUtils.isCameraPermissionGranted()
            PermissionType.MICROPHONE -> permissionUtils.isMicrophonePermissionGranted()
        }
    }
}
