/*
 * Holds whether a participant may accept waiting-room requests and how the waiting room behaves.
 * It can be built from a v1 preset wrapper or from a v2 participant preset, and can be flattened
 * into a string-keyed map. The v1 path fails fast when its nested permissions are missing, while
 * the v2 path reads required fields directly.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

data class WaitingRoomPermissions(
    val canAcceptRequests: Boolean,
    val behaviour: WaitingRoomType
) {
    internal companion object{

        /**
         * Throws IllegalArgumentException when data, preset or permissions is null. A null
         * acceptWaitingRequests becomes false, and waitingRoomType is passed through unchanged.
         */
        internal fun getPermissionsFromV1(userPresetData: UserPresetDataWrapper)
                : WaitingRoomPermissions {
            val v1Permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficent data to build waiting " +
                        "permissions from v1 api")

            return WaitingRoomPermissions(
                v1Permissions.acceptWaitingRequests ?: false,
                v1Permissions.waitingRoomType
            )
        }

        /**
         * WaitingRoomType.valueOf matches constant names exactly and case-sensitively, so any
         * other string throws IllegalArgumentException to the caller.
         */
        internal fun getPermissionsFromV2(participantPreset: ParticipantPreset)
                : WaitingRoomPermissions {
            return WaitingRoomPermissions(
                participantPreset.permissions.acceptWaitingRequests,
                WaitingRoomType.valueOf(
                    participantPreset.permissions.waitingRoomType
                )
            )
        }

    }

    fun toMap() : Map<String,Any> {
        val map = HashMap<String,Any>()
        map["canAcceptRequests"] = canAcceptRequests
        // The enum is stored by name, so map consumers receive a String rather than the enum.
        map["behaviour"] = behaviour.name
        return map
    }
}
