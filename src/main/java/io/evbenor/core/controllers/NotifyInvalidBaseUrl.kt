/*
 * Reports an invalid base URL by giving the optional callback a new Invalid_Base_Url DyteError, if
 * the callback is non-null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyInvalidBaseUrl(onMeetingInitFailed: ((DyteError) -> Unit)?) {

        onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Invalid_Base_Url))

}
