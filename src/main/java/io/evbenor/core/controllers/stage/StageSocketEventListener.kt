package io.evbenor.core.controllers.stage

import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hands each stage event of the socket service to the controller, on the stage's scope. */
internal class StageSocketEventListener(
    private val scope: CoroutineScope,
    private val stageController: StageSocketServiceController,
) : SocketServiceEventListener {
    override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
        scope.launch { stageController.handleStageSocketEvent(event, payload) }
    }
}
