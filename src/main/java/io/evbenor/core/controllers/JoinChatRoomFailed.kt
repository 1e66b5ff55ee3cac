/*
 * Reports a chat room join failure to the callback as Meeting_Init_Failed.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes

fun joinChatRoomFailed(onFailed: (DyteError) -> Unit) =
    onFailed(DyteError(MeetingErrorCodes.Meeting_Init_Failed))
