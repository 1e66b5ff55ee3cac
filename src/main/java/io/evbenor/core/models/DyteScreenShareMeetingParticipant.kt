package io.evbenor.core.models

/** A participant sharing a screen: the joined participant itself, showing its screenShareTrack. */
typealias DyteScreenShareMeetingParticipant = DyteJoinedMeetingParticipant
