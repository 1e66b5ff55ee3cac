package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import kotlinx.coroutines.launch

/**
 * Starts and stops the meeting's recording through the REST API, and follows the
 * recordings others start or stop through the room node. Listeners hear a recording start when
 * the state first becomes RECORDING, and end when it falls back to IDLE from a running recording.
 */
internal class RecordingController(
    controllerContainer: IControllerContainer,
    val recordingEventListeners: EventEmitter<DyteRecordingEventsListener>,
) : BaseController(controllerContainer) {
    @Volatile
    var recordingState = DyteRecordingState.IDLE
        private set

    private var recordingInfo: RecordingInfo? = null

    /** Call once the room-node socket is set up. A recording already running is taken up. */
    suspend fun init() {
        val socket = controllerContainer.roomNodeSocketService
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED, object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                serialScope.launch { setState(DyteRecordingState.RECORDING) }
            }
        })
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED, object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                serialScope.launch {
                    recordingInfo = null
                    setState(DyteRecordingState.IDLE)
                }
            }
        })
        try {
            recordingInfo = controllerContainer.apiClient.getActiveRecording()
            setState(DyteRecordingState.RECORDING)
        } catch (e: Exception) {
            DyteLogger.info("DyteRecording::no active recording")
        }
    }

    suspend fun start() {
        setState(DyteRecordingState.STARTING)
        try {
            recordingInfo = controllerContainer.apiClient.startRecording()
            setState(DyteRecordingState.RECORDING)
        } catch (e: Exception) {
            DyteLogger.error("DyteRecording::start::failed", e)
            setState(DyteRecordingState.IDLE)
        }
    }

    /** A refused stop puts the state back, with no start event, and tells listeners why. */
    suspend fun stop() {
        val before = recordingState
        setState(DyteRecordingState.STOPPING)
        try {
            controllerContainer.apiClient.stopRecording(currentRecording())
            recordingInfo = null
            setState(DyteRecordingState.IDLE)
        } catch (e: Exception) {
            DyteLogger.error("DyteRecording::stop::failed", e)
            recordingState = before
            recordingEventListeners.emitEvent { it.onMeetingRecordingStopError(e) }
        }
    }

    /** A recording someone else started is looked up by the meeting. */
    private suspend fun currentRecording(): RecordingInfo =
        recordingInfo ?: controllerContainer.apiClient.getActiveRecording().also { recordingInfo = it }

    private fun setState(state: DyteRecordingState) {
        val old = recordingState
        recordingState = state
        if (state == DyteRecordingState.RECORDING && old != DyteRecordingState.RECORDING) {
            recordingEventListeners.emitEvent { it.onMeetingRecordingStarted() }
        } else if (state == DyteRecordingState.IDLE && old != DyteRecordingState.IDLE && old != DyteRecordingState.STARTING) {
            recordingEventListeners.emitEvent { it.onMeetingRecordingEnded() }
        }
    }
}
