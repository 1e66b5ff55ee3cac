package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The GraphQL reply {data: {session: {...}}} to the v1 room-node query.
 */
@Serializable
data class MeetingSessionDataResponseV1(val data: SessionData) {
    @Serializable
    data class SessionData(val session: Session)

    /** The query asks for useHiveMedia; it is read here as useHive. */
    @Serializable
    data class Session(
        val title: String? = null,
        val roomNodeLink: String? = null,
        @SerialName("useHiveMedia") val useHive: Boolean? = null,
    )
}
