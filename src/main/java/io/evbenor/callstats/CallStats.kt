/*
 * Collects call statistics and hands each event to an EventHandler, stamped with the current time.
 * Calls from the media layer register transports, producers and consumers in concurrent maps keyed
 * by id, and remove them again. While startPingStats runs, a coroutine reads every registered
 * item's stats at each interval and records them as one ping entry. Recording is synchronized, so
 * the ping loop and direct calls never reach the handler at the same time.
 */
package io.evbenor.callstats

import io.evbenor.callstats.datasinks.DataSink
import io.evbenor.callstats.events.EventData
import io.evbenor.callstats.events.EventEntry
import io.evbenor.callstats.events.EventHandler
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.callstats.observers.CallStatsObserver
import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import io.evbenor.webrtc.RtcStatsReport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * The call-stats client. It records the call's events (join, audio and video toggles, transport
 * connection, disconnect) and, while ping stats run, the stats of every registered transport,
 * producer and consumer. Each major event hands what was recorded to the data sink.
 */
class CallStats {
    private val logger = Logger()
    /**
     * The observer overrides nothing, so only the data sink and dependency provider shape what
     * happens to recorded events.
     */
    private val eventHandler = EventHandler(DataSink(logger), object : CallStatsObserver {}, DependencyProvider(logger))
    /**
     * SupervisorJob keeps the scope usable if one launched coroutine fails, and Default runs the
     * ping loop off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null when ping stats are not running.
     */
    private var pingStats: Job? = null

    /**
     * Concurrent maps because the ping loop reads them on a background thread while registration
     * and removal can happen from other threads. Registering an id again replaces the earlier
     * entry.
     */
    private val producingTransports = ConcurrentHashMap<String, TransportFacade>()
    private val consumingTransports = ConcurrentHashMap<String, TransportFacade>()
    private val producers = ConcurrentHashMap<String, ProducerFacade>()
    private val consumers = ConcurrentHashMap<String, ConsumerFacade>()

    /**
     * Records only the start of a join, keyed by the payload's peerId.
     */
    fun authenticate(payload: AuthPayload) = record(EventEntry.CallJoinBeginEntry(EventData.CallJoinData(payload.peerId)))

    /** Records the stats of everything registered every [intervalMs] until stopPingStats. */
    fun startPingStats(intervalMs: Long) {
        // Cancels any running loop first, so calling this twice leaves one loop at the new
        // interval.
        pingStats?.cancel()
        pingStats = scope.launch {
            while (isActive) {
                // Waits before the first record, so with 5000 ms the first ping entry comes 5 s
                // after the start. delay also ends the loop promptly on cancel.
                delay(intervalMs)
                record(EventEntry.PingStatsEntry(pingStatsData()))
            }
        }
    }

    fun stopPingStats() {
        pingStats?.cancel()
        pingStats = null
    }

    /**
     * True records AudioOn and false records AudioOff, both with no extra data.
     */
    fun sendAudioToggleEvent(enabled: Boolean) = record(if (enabled) EventEntry.AudioOnEntry(null) else EventEntry.AudioOffEntry(null))

    fun sendVideoToggleEvent(enabled: Boolean) = record(if (enabled) EventEntry.VideoOnEntry(null) else EventEntry.VideoOffEntry(null))

    fun sendDisconnectEvent() = record(EventEntry.DisconnectEntry(null))

    fun renegotiate(kind: String, sdp: String) {
        // Only logs. It counts the SDP lines starting with "m=", one per media description, so an
        // offer with one audio and one video section logs 2.
        logger.log("Renegotiating $kind transport, ${sdp.lineSequence().count { it.startsWith("m=") }} media sections")
    }

    internal fun registerProducingTransport(transport: TransportFacade) {
        producingTransports[transport.id] = transport
    }

    /**
     * Another name for registerProducingTransport, storing into the same map.
     */
    internal fun registerPublishingTransport(transport: TransportFacade) = registerProducingTransport(transport)

    internal fun registerConsumingTransport(transport: TransportFacade) {
        consumingTransports[transport.id] = transport
    }

    /**
     * Records the event only. The transport is not added to any map here.
     */
    internal fun setTransportConnected(transport: TransportFacade) = record(EventEntry.TransportConnectedEntry(null))

    internal fun removeTransport(transport: TransportFacade) {
        // Removes the id from both maps, since the caller does not say which one holds it. An
        // absent id is a no-op.
        producingTransports.remove(transport.id)
        consumingTransports.remove(transport.id)
    }

    internal fun registerProducer(producer: ProducerFacade) {
        producers[producer.id] = producer
    }

    internal fun registerConsumer(consumer: ConsumerFacade) {
        consumers[consumer.id] = consumer
    }

    /** The producer's transport has closed: its stats are no longer taken. */
    internal fun registerProducerListenerOnTransportClose(producer: ProducerFacade) {
        producers.remove(producer.id)
    }

    /** The consumer's transport has closed: its stats are no longer taken. */
    internal fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) {
        consumers.remove(consumer.id)
    }

    /**
     * Called both from the ping coroutine and from callers' threads. The lock makes entries reach
     * the handler one at a time, with the time taken inside the lock.
     */
    @Synchronized
    private fun record(entry: EventEntry) = eventHandler.callEvent(entry, Clock.System.now())

    /**
     * Takes a snapshot of each map's current values. An item registered or removed while this runs
     * may or may not be included.
     */
    private suspend fun pingStatsData() = EventData.PingStatsData(
        producingTransports = producingTransports.values.map { stats(it.id) { it.getStats() } },
        consumingTransports = consumingTransports.values.map { stats(it.id) { it.getStats() } },
        producers = producers.values.map { stats(it.id, it.getSsrc()) { listOfNotNull(it.getStats()) } },
        consumers = consumers.values.map {
            // If getSsrc throws, the consumer's ssrc becomes null and its stats are still
            // collected.
            stats(it.id, runCatching { it.getSsrc() }.getOrNull(), it.producerId, it.getProducingPeerId()) { listOfNotNull(it.getStats()) }
        },
    )

    /**
     * Turns each item's stats reports into a flat list of string maps, tagged with the item's id
     * and optional ssrc, producer id and peer id.
     */
    private suspend fun stats(
        id: String,
        ssrc: Long? = null,
        producerId: String? = null,
        peerId: String? = null,
        reports: suspend () -> List<RtcStatsReport>,
    ): EventData.MediaStats {
        // A failing stats call gives an empty list. Each stat becomes one map of id, type and
        // every member as a string, so one report with two stats of three members gives two maps
        // of five keys each. A member named id or type overwrites that key, because the right side
        // of a map plus wins.
        val flat = runCatching { reports() }.getOrElse { emptyList() }.flatMap { report ->
            report.stats.values.map { mapOf("id" to it.id, "type" to it.type) + it.members.mapValues { (_, value) -> value.toString() } }
        }
        return EventData.MediaStats(id, ssrc, producerId, peerId, flat)
    }
}
