/*
 * Runs the optional completion callback, and does nothing when it is null.
 */
package io.evbenor.core.controllers

internal fun Controller.notifyDoInitCompleted(onInitCompleted: (() -> Unit)?) {

        onInitCompleted?.invoke()

}
