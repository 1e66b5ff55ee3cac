package io.evbenor.core.feat

/** What kind of peer a participant is, beyond its preset. */
data class ParticipantFlags(
    val recorder: Boolean,
    val hiddenParticipant: Boolean,
    val webinarHiddenParticipant: Boolean,
)
