package io.evbenor.core.listeners

/** The meeting's recording starting and ending, and a stop the server refused. */
interface DyteRecordingEventsListener : EventListener {
    fun onMeetingRecordingStarted() {}

    fun onMeetingRecordingEnded() {}

    fun onMeetingRecordingStopError(e: Exception) {}
}
