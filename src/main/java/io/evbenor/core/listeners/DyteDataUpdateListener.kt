/*
 * Every callback defaults to doing nothing, so an implementer overrides only the updates it needs.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.SelfPermissions

/** Changes to the meeting's data: self permissions, active plugins, meta and screen shares. */
interface DyteDataUpdateListener : EventListener {
    fun onSelfPermissionsUpdate(permissions: SelfPermissions) {}

    /**
     * Each DytePlugin's isActive is computed from enabledBy on every read, not stored.
     */
    fun onPluginsUpdates(plugins: List<DytePlugin>) {}

    /**
     * All five meta values arrive together in one call.
     */
    fun onMetaUpdate(
        roomName: String,
        meetingTitle: String,
        meetingStartedAt: String,
        meetingType: String,
        designToken: DyteDesignToken,
    ) {}

    fun onScreenShareUpdate(screenShares: List<DyteJoinedMeetingParticipant>) {}
}
