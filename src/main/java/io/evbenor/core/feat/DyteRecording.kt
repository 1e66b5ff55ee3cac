package io.evbenor.core.feat

import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.RecordingController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DyteRecordingEventsListener
import kotlinx.coroutines.launch

/**
 * The meeting's recording. Each call returns at once; the work runs on the recording
 * controller's thread, and its outcome reaches the recording listeners.
 */
class DyteRecording internal constructor(
    private val recordingController: RecordingController,
) : PublicAPIEmitter<DyteRecordingEventsListener>() {
    override val emitterSuperClass: EventEmitter<DyteRecordingEventsListener> = recordingController.recordingEventListeners

    val recordingState: DyteRecordingState get() = recordingController.recordingState

    fun start() {
        recordingController.serialScope.launch { recordingController.start() }
    }

    fun stop() {
        recordingController.serialScope.launch { recordingController.stop() }
    }
}
