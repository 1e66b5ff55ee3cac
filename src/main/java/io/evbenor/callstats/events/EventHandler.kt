/*
 * Stamps each incoming entry with the given time, stores it, notifies the observer through the
 * callback typed for its subclass, and logs it. When the entry's event maps to the major category,
 * everything stored so far is flushed as one chunk and sent to the data sink on a GlobalScope
 * coroutine. Storing and observer calls therefore happen on the caller's thread, while delivery to
 * the sink is asynchronous.
 */
package io.evbenor.callstats.events

import io.evbenor.callstats.datasinks.DataSink
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.utils.DependencyProvider
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

@OptIn(DelicateCoroutinesApi::class)
class EventHandler(private val dataSink: DataSink, private val observer: CallStatsObserver, provider: DependencyProvider) {
    /**
     * This store is private, so stored entries leave this handler only through the flush in
     * callEvent.
     */
    private val eventStore = EventStore()
    private val logger = provider.logger

    fun callEvent(entry: EventEntry, timestamp : Instant) {
        // The timestamp is set first because it is lateinit; anything that reads the stored entry
        // would throw otherwise.
        entry.timestamp = timestamp
        eventStore.add(entry)
        // The observer runs synchronously. If it throws, the entry stays stored, but it is neither
        // logged nor able to trigger a flush in this call.
        triggerCallback(entry)
        logger.log("Received event entry: ${entry.event} with metadata: ${entry.metaData}")
        // Events missing from the map give null, so they are only stored and observed and stay in
        // the store until a later major event flushes it.
        val eventCategory = eventCategoryMap[entry.event]
        if (eventCategory != null) {
            // Major events push everything collected so far to the data sink
            if (eventCategory == EventCategory.MAJOR_EVENT) {
                // The chunk is taken before the coroutine starts, so entries from later calls go
                // into a later chunk. Because add ran above, the major entry is already in the
                // store here.
                val chunk = eventStore.flush()
                // callEvent returns without waiting for delivery. Coroutines launched by separate
                // calls run independently, so the sink may receive chunks in any order.
                GlobalScope.launch{
                    dataSink.receive(chunk)
                }
            }
        }
    }

    /**
     * This dispatches on the concrete subclass, so each observer method gets the metadata with the
     * type that subclass declares, nullable or not.
     */
    private fun triggerCallback(eventEntry: EventEntry) {
        when (eventEntry) {
            is EventEntry.AudioOffEntry -> {
                observer.onAudioOffEntry(eventEntry.metaData)
            }
            is EventEntry.AudioOnEntry -> {
                observer.onAudioOnEntry(eventEntry.metaData)
            }
            is EventEntry.AudioPlaybackFailureEntry -> {
                observer.onAudioPlaybackFailureEntry(eventEntry.metaData)
            }
            is EventEntry.AudioTrackFailureEntry -> {
                observer.onAudioTrackFailureEntry(eventEntry.metaData)
            }
            is EventEntry.CallJoinBeginEntry -> {
                observer.onCallJoinBeginEntry(eventEntry.metaData)
            }
            is EventEntry.DisconnectEntry -> {
                observer.onDisconnectEntry(eventEntry.metaData)
            }
            is EventEntry.DominantSpeakerEntry -> {
                observer.onDominantSpeakerEntry(eventEntry.metaData)
            }
            is EventEntry.LegacySwitchEntry -> {
                observer.onLegacySwitchEntry(eventEntry.metaData)
            }
            is EventEntry.MediaPermissionEntry -> {
                observer.onMediaPermissionEntry(eventEntry.metaData)
            }
            is EventEntry.NetworkQualityTestBeginEntry -> {
                observer.onNetworkQualityTestBeginEntry(eventEntry.metaData)
            }
            is EventEntry.NetworkQualityTestEndEntry -> {
                observer.onNetworkQualityTestEndEntry(eventEntry.metaData)
            }
            is EventEntry.ParticipantRoleToggleEntry -> {
                observer.onParticipantRoleToggleEntry(eventEntry.metaData)
            }
            is EventEntry.PingStatsEntry -> {
                observer.onPingStatsEntry(eventEntry.metaData)
            }
            is EventEntry.PreCallTestBeginEntry -> {
                observer.onPreCallTestBeginEntry(eventEntry.metaData)
            }
            is EventEntry.PreCallTestCompleteEntry -> {
                observer.onPreCallTestCompleteEntry(eventEntry.metaData)
            }
            is EventEntry.ReconnectAttemptEntry -> {
                observer.onReconnectAttemptEntry(eventEntry.metaData)
            }
            is EventEntry.ScreenShareRequestedEntry -> {
                observer.onScreenShareRequestedEntry(eventEntry.metaData)
            }
            is EventEntry.ScreenShareStartedEntry -> {
                observer.onScreenShareStartedEntry(eventEntry.metaData)
            }
            is EventEntry.ScreenShareStoppedEntry -> {
                observer.onScreenShareStoppedEntry(eventEntry.metaData)
            }
            is EventEntry.TransportConnectedEntry -> {
                observer.onTransportConnectedEntry(eventEntry.metaData)
            }
            is EventEntry.VideoOffEntry -> {
                observer.onVideoOffEntry(eventEntry.metaData)
            }
            is EventEntry.VideoOnEntry -> {
                observer.onVideoOnEntry(eventEntry.metaData)
            }
            is EventEntry.VideoPlaybackFailureEntry -> {
                observer.onVideoPlaybackFailureEntry(eventEntry.metaData)
            }
            is EventEntry.VideoTrackFailureEntry -> {
                observer.onVideoTrackFailureEntry(eventEntry.metaData)
            }
            is EventEntry.WebSocketConnectedEntry -> {
                observer.onWebSocketConnectedEntry(eventEntry.metaData)
            }
        }
    }

}
