/*
 * Reports whether the app already holds the camera and microphone permissions; it only checks and
 * never asks for them.
 */
package io.evbenor.core.platform

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal class DyteAndroidPlatformPermissions(private val activity: Activity) : IDytePlatformPermissionUtils {
    override fun isCameraPermissionGranted(): Boolean = isGranted(Manifest.permission.CAMERA)

    override fun isMicrophonePermissionGranted(): Boolean = isGranted(Manifest.permission.RECORD_AUDIO)

    /**
     * Goes through ContextCompat, which also answers below API 23, where grants are given at
     * install.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
