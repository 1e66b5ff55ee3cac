package io.evbenor.core.feat

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The stage of a webinar or livestream. Actions run on the stage's scope without waiting; their
 * outcome arrives through DyteStageEventListener.
 */
class DyteStage internal constructor(
    private val stageController: BaseStageController,
    private val scope: CoroutineScope,
) {
    val stageStatus: StageStatus get() = stageController.stageStatus

    /** Those asking to join the stage, as a host who may grant it sees them. */
    val accessRequests: List<DyteJoinedMeetingParticipant> get() = stageController.accessRequests

    val viewers: List<DyteJoinedMeetingParticipant> get() = stageController.viewers

    fun requestAccess() = onScope { stageController.requestAccess() }

    fun cancelRequestAccess() = onScope { stageController.cancelRequestAccess() }

    fun grantAccess(id: String) = onScope { stageController.grantAccess(id) }

    fun grantAccessAll() = onScope { stageController.grantAccessAll() }

    fun denyAccess(id: String) = onScope { stageController.denyAccess(id) }

    fun denyAccessAll() = onScope { stageController.denyAccessAll() }

    fun join() = onScope { stageController.join() }

    fun leave() = onScope { stageController.leave() }

    fun kick(id: String) = onScope { stageController.kick(id) }

    private fun onScope(action: suspend () -> Unit) {
        scope.launch { action() }
    }
}
