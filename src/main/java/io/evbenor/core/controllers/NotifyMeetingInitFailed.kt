/*
 * Gives the optional meeting-init failure callback a new Meeting_Init_Failed DyteError; a null
 * callback skips it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyMeetingInitFailed(onMeetingInitFailed: ((DyteError) -> Unit)?) {

        onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Meeting_Init_Failed))

}
