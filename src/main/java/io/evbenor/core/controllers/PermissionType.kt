package io.evbenor.core.controllers

/** The device permissions the meeting asks the platform for. */
internal enum class PermissionType {
    CAMERA,
    MICROPHONE,
}
