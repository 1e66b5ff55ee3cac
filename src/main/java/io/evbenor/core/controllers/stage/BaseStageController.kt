package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import kotlinx.coroutines.CoroutineScope

/**
 * The stage of a webinar or livestream: self asks to join it, hosts grant or deny, and those on
 * it present. Self's status is read from self, which the implementation keeps up to date.
 */
internal abstract class BaseStageController(
    private val selfParticipant: DyteSelfParticipant,
    protected val scope: CoroutineScope,
) : EventEmitter<DyteStageEventListener>(), InternalEvents {
    val stageStatus: StageStatus get() = selfParticipant.stageStatus

    abstract val accessRequests: List<DyteJoinedMeetingParticipant>

    abstract val viewers: List<DyteJoinedMeetingParticipant>

    /** Subscribes to the stage's events. */
    abstract fun setupEvents()

    abstract suspend fun requestAccess()

    abstract suspend fun cancelRequestAccess()

    abstract suspend fun grantAccess(id: String)

    abstract suspend fun grantAccessAll()

    abstract suspend fun denyAccess(id: String)

    abstract suspend fun denyAccessAll()

    abstract suspend fun join()

    abstract suspend fun leave()

    abstract suspend fun kick(id: String)
}
