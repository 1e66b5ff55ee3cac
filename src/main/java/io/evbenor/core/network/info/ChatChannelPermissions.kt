/*
 * Translates a participant preset's chat channel settings into a flat permission object.
 * getChatChannelPermissionsFromV2 reads the preset's channel block, maps each of its create,
 * delete and update levels through fromPreset, and copies the read-all flag unchanged.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantChatPreset.ChatChannelPreset.ChannelPermission
import io.evbenor.core.network.models.ParticipantPreset

data class ChatChannelPermissions(
  val createPermission: ChatChannelPermission,
  val deletePermission: ChatChannelPermission,
  val updatePermission: ChatChannelPermission,
  val canReadAll: Boolean,
) {
  enum class ChatChannelPermission {
    NONE,
    PRIVATE,
    PUBLIC,
    ALL;

    companion object {
      /**
       * One-to-one mapping between the preset's levels and this enum. Because the when is an
       * exhaustive expression, a new preset value will not compile until it is mapped here.
       */
      fun fromPreset(channelPresetPermission: ChannelPermission): ChatChannelPermission {
        return when (channelPresetPermission) {
          ChannelPermission.NONE -> NONE
          ChannelPermission.PRIVATE -> PRIVATE
          ChannelPermission.PUBLIC -> PUBLIC
          ChannelPermission.ALL -> ALL
        }
      }
    }
  }

  companion object {
    fun getChatChannelPermissionsFromV2(
      participantPreset: ParticipantPreset
    ): ChatChannelPermissions? {
      // A preset without a channel block yields null rather than a default object, so callers must
      // handle the absent case themselves.
      val channel = participantPreset.permissions.chat.channel ?: return null
      return ChatChannelPermissions(
        createPermission = ChatChannelPermission.fromPreset(channel.canCreate),
        deletePermission = ChatChannelPermission.fromPreset(channel.canDelete),
        updatePermission = ChatChannelPermission.fromPreset(channel.canUpdate),
        canReadAll = channel.canReadAll,
      )
    }
  }
}
