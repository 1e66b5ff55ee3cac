package io.evbenor.core.controllers

/** Where the meeting's recording stands. */
enum class DyteRecordingState { IDLE, STARTING, RECORDING, STOPPING, PAUSED }
