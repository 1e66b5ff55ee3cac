/*
 * Declares the contract through which core code reaches the platform helpers. In
 * DyteAndroidPlatformProvider, the container and helper properties work only after init has been
 * called.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.VideoScaleType

internal interface IDytePlatformUtilsProvider {
    val videoScaleType: VideoScaleType

    val controllerContainer: IControllerContainer
    val mediaUtils: IDyteMediaUtils
    val videoUtils: IDyteVideoUtils
    val platformUtils: IDytePlatformUtils
    val permissionUtils: IDytePlatformPermissionUtils

    fun createWebView(): IDyteWebView

    fun init(controllerContainer: IControllerContainer);
}
