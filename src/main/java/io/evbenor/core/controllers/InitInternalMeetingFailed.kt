/*
 * Reports a failed meeting setup to the optional callback as Unknown_Error; a null callback does
 * nothing.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal suspend fun Controller.initInternalMeetingFailed(
    onMeetingInitFailed: ((DyteError) -> Unit)?
) {
    onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Unknown_Error))
}
