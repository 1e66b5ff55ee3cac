/*
 * Logs, at info level, that audio and video platform permissions are both granted.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

internal fun Controller.askDevicePermissionsGranted() {
    DyteLogger.info("both audio and video platform permissions are granted")
}
