/*
 * Holds one joined participant's stage status and its own listener emitter, and passes its id on
 * to the video utilities and the host controller. Only code inside the module sets _stageStatus
 * and calls emitUpdate; apps read stageStatus and register listeners.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteParticipantUpdateListener

/** A participant in the room now. Its host actions need the matching host permission of self. */
open class DyteJoinedMeetingParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String?,
    internal val participantController: ParticipantController,
    internal val hostController: IHostController,
) : DyteMeetingParticipant(id, userId, name, picture, isHost, clientSpecificId, flags, presetName) {
    /**
     * Every participant starts off stage. Only the module can change this, and apps see it through
     * stageStatus.
     */
    internal var _stageStatus: StageStatus = StageStatus.OFF_STAGE
    val stageStatus: StageStatus get() = _stageStatus

    /**
     * Each participant has its own emitter, so its listeners hear only about this participant.
     */
    private val updateListeners = EventEmitter<DyteParticipantUpdateListener>()

    fun addParticipantUpdateListener(listener: DyteParticipantUpdateListener) =
        updateListeners.addMainThreadListener(listener)

    fun removeParticipantUpdateListener(listener: DyteParticipantUpdateListener) =
        updateListeners.removeMainThreadListener(listener)

    /**
     * Hands event to the emitter, which calls it on the listeners registered here.
     */
    internal fun emitUpdate(event: (DyteParticipantUpdateListener) -> Unit) = updateListeners.emitEvent(event)

    /** The view that shows this participant's camera. */
    fun getVideoView(): VideoView = participantController.videoUtils.getVideoView(this)

    /** The view that shows this participant's screen share. */
    fun getScreenShareVideoView(): VideoView = participantController.videoUtils.getScreenShareView(this)

    fun kick() = hostController.kick(id)

    fun pin() = hostController.pin(id)

    /**
     * Passes no id, unlike kick and pin, so the result does not depend on which participant it is
     * called on.
     */
    fun unpin() = hostController.unpin()
}
