/*
 * Stateless objects, each a single InternalEvents call shaped as the (InternalEvents) -> Unit
 * action that emitEvent takes, so every subscriber gets the same call and one instance serves each
 * emit.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.events.InternalEvents

// What the stage controller tells the SDK's other parts about self's media production.

internal object WebinarJoined : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) = it.onWebinarStageJoined()
}

internal object LivestreamJoined : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) = it.onLivestreamStageJoined()
}

internal object LivestreamLeaving : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) = it.onLivestreamStageLeaving()
}

internal object MediaProductionDisabled : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) = it.onMediaProductionDisabled()
}

/**
 * Distinct from LivestreamLeaving: each calls its own InternalEvents method.
 */
internal object SelfOffStageLivestreamInternal : (InternalEvents) -> Unit {
    override fun invoke(it: InternalEvents) = it.onSelfOffLivestreamStage()
}
