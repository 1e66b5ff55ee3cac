package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePollMessage

interface DytePollEventsListener : EventListener {
    /** A poll was created; [onPollUpdates] follows. */
    fun onNewPoll(poll: DytePollMessage) {}

    fun onPollUpdates(pollItems: List<DytePollMessage>) {}
}
