package io.evbenor.core.controllers

/** Where a participant stands with the stage of a webinar or livestream. */
enum class StageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    REJECTED_TO_JOIN_STAGE,
    ON_STAGE;

    companion object {
        /** The room node sends a status by its name; a missing or unknown one is OFF_STAGE. */
        internal fun fromWebsocketStageStatus(stageStatus: String?): StageStatus =
            entries.firstOrNull { it.name == stageStatus } ?: OFF_STAGE
    }
}
