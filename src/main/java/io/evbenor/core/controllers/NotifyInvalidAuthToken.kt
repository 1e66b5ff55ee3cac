/*
 * Reports an invalid auth token by giving the optional callback a new Invalid_Auth_Token
 * DyteError, if the callback is non-null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

internal fun Controller.notifyInvalidAuthToken(onMeetingInitFailed: ((DyteError) -> Unit)?) {

        onMeetingInitFailed?.invoke(DyteError(MeetingErrorCodes.Invalid_Auth_Token))

}
