/*
 * Reads the self object held by the controller's selfController and hands it to the listener's
 * onUpdate.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

internal fun notifySelfUpdate(
    controller: Controller,
    selfEventListener: DyteSelfEventsListener
) {
    selfEventListener.onUpdate(controller.selfController.self)
}
