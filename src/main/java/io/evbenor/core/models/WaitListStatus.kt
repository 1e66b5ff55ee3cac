package io.evbenor.core.models

/** Self's place in the meeting's waiting room. */
enum class WaitListStatus {
    NONE,
    ACCEPTED,
    WAITING,
    REJECTED,
}
