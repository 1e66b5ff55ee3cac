package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteLivestreamData

/** The meeting's livestream: its state changes and its viewer count. */
interface DyteLiveStreamEventsListener : EventListener {
    fun onLiveStreamStarting() {}

    fun onLiveStreamStarted() {}

    fun onLiveStreamEnding() {}

    fun onLiveStreamEnded() {}

    fun onLiveStreamErrored() {}

    fun onLiveStreamStateUpdate(data: DyteLivestreamData) {}

    fun onViewerCountUpdated(count: Int) {}
}
