/*
 * A public read-only view over MetaController. Each property reads the controller again on every
 * access, so values follow the controller's current state and are not cached. toMap takes a
 * snapshot of four fields. syncTab is the only call that goes back into the controller.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.controllers.authToken
import io.evbenor.core.controllers.meetingConfig
import io.evbenor.core.controllers.meetingState
import io.evbenor.core.controllers.meetingStatedTimestamp
import io.evbenor.core.controllers.meetingTitle
import io.evbenor.core.controllers.meetingType
import io.evbenor.core.controllers.roomName
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.spotlight.ActiveTab

class DyteMeta internal constructor(private val metaController: MetaController) {
    @Deprecated("Use meetingName")
    val roomName: String get() = metaController.roomName
    /**
     * meetingId and the deprecated roomName both read metaController.roomName.
     */
    val meetingId: String get() = metaController.roomName
    val meetingTitle: String get() = metaController.meetingTitle
    val meetingStartedTimestamp: String get() = metaController.meetingStatedTimestamp
    val meetingType: DyteMeetingType get() = metaController.meetingType
    val authToken: String get() = metaController.authToken
    val meetingConfig: MeetingConfig get() = metaController.meetingConfig
    val meetingState: DyteMeetingState get() = metaController.meetingState
    fun getSelfActiveTab(): ActiveTab? = metaController.selfActiveTab

    /**
     * The map has only roomName, meetingTitle, meetingStartedTimestamp and the meetingType enum
     * name. The token, config and state are left out.
     */
    fun toMap(): Map<String, Any?> {
        val map = hashMapOf<String, Any?>()
        map["roomName"] = roomName
        map["meetingTitle"] = meetingTitle
        map["meetingStartedTimestamp"] = meetingStartedTimestamp
        map["meetingType"] = meetingType.name
        return map
    }

    fun syncTab(id: String, type: ActiveTabType) = metaController.syncTab(id, type)
}
