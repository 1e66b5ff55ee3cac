package io.evbenor.callstats.events

import kotlinx.serialization.Serializable

/** What an event entry carries. */
@Serializable
sealed class EventData {
    @Serializable
    data class CallJoinData(val peerId: String) : EventData()

    /** The latest stats of every registered transport, producer and consumer. */
    @Serializable
    data class PingStatsData(
        val producingTransports: List<MediaStats>,
        val consumingTransports: List<MediaStats>,
        val producers: List<MediaStats>,
        val consumers: List<MediaStats>,
    ) : EventData()

    /** One transport's, producer's or consumer's stats, each report flattened to strings. */
    @Serializable
    data class MediaStats(
        val id: String,
        val ssrc: Long? = null,
        val producerId: String? = null,
        val peerId: String? = null,
        val stats: List<Map<String, String>> = emptyList(),
    )
}
