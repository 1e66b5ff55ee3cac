package io.evbenor.core.controllers

/** What the meeting was started with, and what init learns of it. */
internal data class MeetingInfo(
    val authToken: String,
    val roomName: String,
    val config: MeetingConfig,
    var meetingId: String? = null,
    var isV2Meeting: Boolean = false,
    var meetingTitle: String? = null,
    var meetingStartedAt: String? = null,
)

data class MeetingConfig(val enableAudio: Boolean, val enableVideo: Boolean)
