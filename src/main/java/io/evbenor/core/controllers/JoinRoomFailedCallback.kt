/*
 * Turns an optional join-failure handler into a function that passes each error to it on MainScope
 * without waiting; a null handler drops errors.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class JoinRoomFailedCallback(private val onRoomJoinFailed: ((DyteError) -> Unit)?) :
    (DyteError) -> Unit {
    override fun invoke(dyteError: DyteError) {
        onRoomJoinFailed?.let { cb ->
            MainScope().launch { cb(dyteError) }
        }
    }
}
