/*
 * Each class or object is a listener action shaped as the (DyteStageEventListener) -> Unit that
 * emitEvent takes; the classes carry a PeerStageStatusUpdate or the stage controller, while the
 * objects hold no data, so one instance serves every emit.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.PeerStageStatusUpdate
import io.evbenor.core.listeners.DyteStageEventListener

// What the stage controller tells its listeners, each one event.

internal class AccessRequestsPending(
    private val stageController: BaseStageController,
) : (DyteStageEventListener) -> Unit {
    /**
     * Reads accessRequests when invoked, not when built, so listeners get the list as it stands at
     * dispatch.
     */
    override fun invoke(it: DyteStageEventListener) = it.onStageRequestsUpdated(stageController.accessRequests)
}

/**
 * Only the update's participant reaches the listener, in this class and the next two alike.
 */
internal class PeerOnStage(private val update: PeerStageStatusUpdate) : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onParticipantStartedPresenting(update.participant)
}

internal class PeerOffStage(private val update: PeerStageStatusUpdate) : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onParticipantStoppedPresenting(update.participant)
}

internal class PeerRequestedStage(private val update: PeerStageStatusUpdate) : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onPresentRequestAdded(update.participant)
}

internal object StageAccessGranted : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onPresentRequestReceived()
}

internal object SelfOnStage : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onAddedToStage()
}

/**
 * This object and SelfOffStageLivestream make the same listener call; they are separate objects
 * for the caller to choose between.
 */
internal object SelfOffStageWebinar : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onRemovedFromStage()
}

internal object SelfOffStageLivestream : (DyteStageEventListener) -> Unit {
    override fun invoke(it: DyteStageEventListener) = it.onRemovedFromStage()
}
