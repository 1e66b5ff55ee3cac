package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The reply of POST /v2/internals/rooms: where the room node is and whether media goes through
 * Hive.
 */
@Serializable
data class MeetingSessionDataWrapper(val data: MeetingSessionData) {
    @Serializable
    data class MeetingSessionData(
        val title: String? = null,
        val roomNodeLink: String? = null,
        val useHive: Boolean? = null,
    )
}
