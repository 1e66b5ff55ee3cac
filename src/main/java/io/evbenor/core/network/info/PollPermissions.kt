/*
 * Turns a participant's poll rights, read from either the v1 user preset payload or the v2
 * participant preset, into three flags that can be exported as a string-keyed map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.ParticipantPreset

/**
 * @property canCreate Whether the participant can create a poll
 * @property canVote Whether the participant can vote in a poll
 * @property canView Whether the participant can view a poll
 */
data class PollPermissions internal constructor(
    val canCreate: Boolean,
    val canVote: Boolean,
    val canView: Boolean
) {
    companion object {
        /**
         * Throws IllegalArgumentException only when data, preset or permissions is null; a missing
         * polls section or flag becomes false, so permissions without polls gives all three false.
         */
        internal fun getPollPermissionsFromV1(userPresetData: UserPresetDataWrapper): PollPermissions {
            return userPresetData.data?.preset?.permissions?.let { permissions ->
                PollPermissions(
                    permissions.polls?.canCreate ?: false,
                    permissions.polls?.canVote ?: false,
                    permissions.polls?.canView ?: false
                )
            } ?: throw IllegalArgumentException("not sufficient data to build polls permissions from v1 api")
        }
        
        /**
         * Copies the three flags straight from the preset's polls section, adding no defaults.
         */
        internal fun getPollPermissionsFromV2(participantPreset: ParticipantPreset): PollPermissions {
            return PollPermissions(
                participantPreset.permissions.polls.canCreate,
                participantPreset.permissions.polls.canVote,
                participantPreset.permissions.polls.canView
            )
        }
    }
    
    /**
     * Keys match the property names; as a HashMap, iteration order need not follow the order
     * written here.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canCreate" to canCreate,
            "canView" to canView,
            "canVote" to canVote
        )
    }
}
