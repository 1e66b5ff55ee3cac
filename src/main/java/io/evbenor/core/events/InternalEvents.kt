package io.evbenor.core.events

import io.evbenor.core.listeners.EventListener
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

/**
 * Events the SDK's own parts tell one another (media up or down, room joined, waitlist outcome).
 * Every method has an empty default, so a part overrides only the events it handles.
 */
interface InternalEvents : EventListener {
    fun connectMedia() {}

    fun disconnectMedia() {}

    fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    /** Self went on the stage of a webinar, so its media may now be produced. */
    fun onWebinarStageJoined() {}

    /** Self went on the stage of a livestream. */
    fun onLivestreamStageJoined() {}

    /** Self is leaving a livestream's stage. */
    fun onLivestreamStageLeaving() {}

    /** Self's audio, video and screen share are being turned off, as self left the stage. */
    fun onMediaProductionDisabled() {}

    /** The server moved self off a livestream's stage. */
    fun onSelfOffLivestreamStage() {}
}
