/*
 * Gives the optional failure callback a new Meeting_Init_Failed DyteError; nothing runs when the
 * callback is null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyDoInitMeetingFailed(onInitFailed: ((DyteError) -> Unit)?) {
    onInitFailed?.invoke(DyteError(MeetingErrorCodes.Meeting_Init_Failed))
}
