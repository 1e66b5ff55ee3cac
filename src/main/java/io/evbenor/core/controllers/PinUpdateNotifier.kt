/*
 * Stateless singleton callback that calls onPinned on whichever participant update listener it is
 * given.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal object PinUpdateNotifier : Function1<DyteParticipantUpdateListener, Unit> {
    override fun invoke(it: DyteParticipantUpdateListener) {
        it.onPinned()
    }
}
