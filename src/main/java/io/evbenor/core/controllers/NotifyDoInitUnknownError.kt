/*
 * Gives the optional failure callback a new DyteError carrying Unknown_Error; a null callback
 * means no call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyDoInitUnknownError(onInitFailed: ((DyteError) -> Unit)?) {
    onInitFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error))
}
