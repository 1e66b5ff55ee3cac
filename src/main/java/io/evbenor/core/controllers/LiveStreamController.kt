/*
 * Keeps one livestreamData value, which is swapped whole at every step. The matching livestream
 * event fires after each swap. init registers two room-node listeners and then probes for a stream
 * that is already running. start and stop pass through STARTING or ENDING to STARTED, ENDED or
 * ERRORED. Events from the room node change the state only when the current state allows it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteLivestreamData
import io.evbenor.core.feat.LivestreamState
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import kotlinx.coroutines.launch

/**
 * Starts and stops the meeting's livestream through the REST API, follows the livestreams others
 * start or stop through the room node, and tells the livestream listeners (through the event
 * controller) each step. livestreamData is what they are handed.
 */
internal class LiveStreamController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    /**
     * Marked volatile because listener coroutines and API calls replace it from different
     * coroutines. Here it is only swapped, never edited, so a reader always gets a matching state
     * and URL.
     */
    @Volatile
    var livestreamData = DyteLivestreamData(LivestreamState.NONE, null)
        private set

    /** Picks up a livestream that is already running, so a viewer who joins has its URL. */
    suspend fun init() {
        val socket = controllerContainer.roomNodeSocketService
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_LIVESTREAM_STARTED, object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                // The one starting it is already STARTING or STARTED.
                serialScope.launch { if (livestreamData.state != LivestreamState.STARTING && livestreamData.state != LivestreamState.STARTED) pickUp() }
            }
        })
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_LIVESTREAM_STOPPED, object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                // A remote stop ends only a stream this client sees as STARTED. While the state is
                // ENDING, the local stop call finishes the change itself.
                serialScope.launch { if (livestreamData.state == LivestreamState.STARTED) update(LivestreamState.ENDED, null, DyteEventType.OnLiveStreamEnded) }
            }
        })
        // Runs after both listeners are registered, so a start or stop that arrives during the
        // probe is still heard.
        pickUp()
    }

    /**
     * Any exception from getLiveStreamUrl counts as no stream running. It is logged at info level
     * and leaves livestreamData as it was.
     */
    private suspend fun pickUp() {
        try {
            livestreamData = DyteLivestreamData(LivestreamState.STARTED, controllerContainer.apiClient.getLiveStreamUrl())
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarted)
        } catch (e: Exception) {
            DyteLogger.info("DyteLiveStream::no active livestream")
        }
    }

    suspend fun start() {
        // The current URL is carried into STARTING so that a known URL survives until the API
        // answers.
        update(LivestreamState.STARTING, livestreamData.liveStreamUrl, DyteEventType.OnLiveStreamStarting)
        try {
            controllerContainer.apiClient.startLiveStream()
            update(LivestreamState.STARTED, controllerContainer.apiClient.getLiveStreamUrl(), DyteEventType.OnLiveStreamStarted)
        } catch (e: Exception) {
            DyteLogger.error("DyteLiveStream::start::failed", e)
            // A failed start clears the URL, whereas a failed stop keeps it.
            update(LivestreamState.ERRORED, null, DyteEventType.OnLiveStreamErrored)
        }
    }

    suspend fun stop() {
        update(LivestreamState.ENDING, livestreamData.liveStreamUrl, DyteEventType.OnLiveStreamEnding)
        try {
            controllerContainer.apiClient.stopLiveStream()
            update(LivestreamState.ENDED, null, DyteEventType.OnLiveStreamEnded)
        } catch (e: Exception) {
            DyteLogger.error("DyteLiveStream::stop::failed", e)
            update(LivestreamState.ERRORED, livestreamData.liveStreamUrl, DyteEventType.OnLiveStreamErrored)
        }
    }

    private fun update(state: LivestreamState, url: String?, event: DyteEventType) {
        livestreamData = DyteLivestreamData(state, url)
        controllerContainer.eventController.triggerEvent(event)
    }
}
