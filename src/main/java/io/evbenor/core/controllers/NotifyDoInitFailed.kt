/*
 * Passes a new DyteError with code Meeting_Init_Failed to the optional failure callback; a null
 * callback skips the call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyDoInitFailed(onInitFailed: ((DyteError) -> Unit)?) {

        onInitFailed?.invoke(DyteError(MeetingErrorCodes.Meeting_Init_Failed))

}
