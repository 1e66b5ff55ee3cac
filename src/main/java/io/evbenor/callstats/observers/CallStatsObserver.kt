/*
 * Declares one callback for each Event constant, named after it and in the same order, and each
 * takes the entry's data, which may be null when an entry carries none.
 */
package io.evbenor.callstats.observers

import io.evbenor.callstats.events.EventData

/** Hears each recorded event with its data; every callback does nothing unless overridden. */
interface CallStatsObserver {
    fun onAudioOffEntry(metaData: EventData?) {}

    fun onAudioOnEntry(metaData: EventData?) {}

    fun onAudioPlaybackFailureEntry(metaData: EventData?) {}

    fun onAudioTrackFailureEntry(metaData: EventData?) {}

    /**
     * CALL_JOIN_BEGIN is one of the three major events in eventCategoryMap, so its entry also
     * sends out everything recorded before it.
     */
    fun onCallJoinBeginEntry(metaData: EventData?) {}

    /**
     * DISCONNECT is another major event in eventCategoryMap.
     */
    fun onDisconnectEntry(metaData: EventData?) {}

    fun onDominantSpeakerEntry(metaData: EventData?) {}

    fun onLegacySwitchEntry(metaData: EventData?) {}

    fun onMediaPermissionEntry(metaData: EventData?) {}

    fun onNetworkQualityTestBeginEntry(metaData: EventData?) {}

    fun onNetworkQualityTestEndEntry(metaData: EventData?) {}

    fun onParticipantRoleToggleEntry(metaData: EventData?) {}

    /**
     * PING_STATS is the third major event; EventData.PingStatsData is the shown type that holds
     * transport, producer and consumer stats.
     */
    fun onPingStatsEntry(metaData: EventData?) {}

    fun onPreCallTestBeginEntry(metaData: EventData?) {}

    fun onPreCallTestCompleteEntry(metaData: EventData?) {}

    fun onReconnectAttemptEntry(metaData: EventData?) {}

    fun onScreenShareRequestedEntry(metaData: EventData?) {}

    fun onScreenShareStartedEntry(metaData: EventData?) {}

    fun onScreenShareStoppedEntry(metaData: EventData?) {}

    fun onTransportConnectedEntry(metaData: EventData?) {}

    fun onVideoOffEntry(metaData: EventData?) {}

    fun onVideoOnEntry(metaData: EventData?) {}

    fun onVideoPlaybackFailureEntry(metaData: EventData?) {}

    fun onVideoTrackFailureEntry(metaData: EventData?) {}

    fun onWebSocketConnectedEntry(metaData: EventData?) {}
}
