package io.evbenor.core.models

/** Where the meeting stands in its life: before init, after init, joined, left. */
enum class DyteMeetingState {
    NotInitialised,
    Initialised,
    Joined,
    Left,
}
