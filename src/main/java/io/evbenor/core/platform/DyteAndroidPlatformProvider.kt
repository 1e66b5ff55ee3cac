/*
 * Builds the Android media, video, platform and permission helpers and exposes them through the
 * provider interface. Every helper and the controller container sit in lateinit fields, so reading
 * any of those properties before init throws UninitializedPropertyAccessException. init stores the
 * container first, then reads two feature-flag lists of device models to decide whether the media
 * helper must use software encoding or decoding.
 */
package io.evbenor.core.platform

import android.app.Activity
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.VideoScaleType
import io.evbenor.core.utils.DeviceId
import java.util.Locale

internal class DyteAndroidPlatformProvider(
    private val activity: Activity,
    override val videoScaleType: VideoScaleType
) : IDytePlatformUtilsProvider {
    private lateinit var androidPlatform: DyteAndroidPlatform
    private lateinit var androidMedia: DyteAndroidMedia
    private lateinit var androidVideo: DyteAndroidVideoUtils
    private lateinit var androidPermissions: DyteAndroidPlatformPermissions
    private lateinit var _controllerContainer: IControllerContainer
    override val controllerContainer: IControllerContainer get() = _controllerContainer


    override val mediaUtils: IDyteMediaUtils get() = androidMedia
    override val platformUtils: IDytePlatformUtils get() = androidPlatform
    override val videoUtils: IDyteVideoUtils get() = androidVideo
    override val permissionUtils: IDytePlatformPermissionUtils get() = androidPermissions

    /**
     * Each call returns a new web view wrapped around this provider. It is not cached.
     */
    override fun createWebView(): IDyteWebView {
        return DyteAndroidWebView(this)
    }

    override fun init(controllerContainer: IControllerContainer) {
        this._controllerContainer = controllerContainer
        // Software codecs are forced for device models listed in the feature flags
        val isSoftwareEncoder = controllerContainer
            .featureFlagService
            .getConfigValue("mobile_force_software_encoder")
            .split(", ")
            .map { it.lowercase() }
            .contains(DeviceId.getModelName().lowercase(Locale.US))
        val isSoftwareDecoder = controllerContainer
            .featureFlagService
            .getConfigValue("mobile_force_software_decoder")
            .split(", ")
            .map { it.lowercase() }
            .contains(DeviceId.getModelName().lowercase(Locale.US))

        androidMedia = DyteAndroidMedia(
            this,
            isSoftwareEncoder,
            isSoftwareDecoder,
        )
        // The video helper reads controllerContainer from this provider, so the container has to
        // be assigned above before any view is requested.
        androidVideo = DyteAndroidVideoUtils(this)
        androidPlatform = DyteAndroidPlatform(activity)
        androidPermissions = DyteAndroidPlatformPermissions(activity)
    }
}
