package io.evbenor.core.listeners

/** One participant's changes, heard through that participant's addParticipantUpdateListener. */
interface DyteParticipantUpdateListener : EventListener {
    fun onVideoUpdate(isEnabled: Boolean) {}

    fun onPinned() {}
}
