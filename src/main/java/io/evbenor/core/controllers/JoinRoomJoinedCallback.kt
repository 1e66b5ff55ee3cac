/*
 * On join, schedules the optional handler on MainScope, then sends the call-join stat event every
 * time without waiting for the handler.
 */
package io.evbenor.core.controllers

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class JoinRoomJoinedCallback(private val onRoomJoined: (() -> Unit)?, private val controller: Controller) :
    () -> Unit {
    override fun invoke() {
        onRoomJoined?.let { cb ->
            MainScope().launch { cb() }
        }
        controller.sendCallJoinBeginCallStatEvent()
    }
}
