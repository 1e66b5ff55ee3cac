package dyte.io.uikit.utils

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteSelfParticipant

object DyteUtils {
    /** Whether self may come on stage: the stage is on for it and its preset lets it join or ask to. */
    fun canJoinStage(self: DyteSelfParticipant): Boolean =
        self.permissions.miscellaneous.stageEnabled &&
            self.permissions.miscellaneous.stageAccess != DyteMediaPermission.NOT_ALLOWED
}
