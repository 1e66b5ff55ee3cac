package io.evbenor.core.models

/** What a preset lets a participant do with a medium or the stage; presets send these names. */
enum class DyteMediaPermission {
    ALLOWED,
    NOT_ALLOWED,
    CAN_REQUEST,
}
