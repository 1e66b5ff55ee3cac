/*
 * Builds message edit and delete permissions from a participant preset. The preset's message block
 * supplies two permission levels, each mapped through fromPreset, and two cutoff times that are
 * copied unchanged.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantChatPreset.ChatMessagePreset.MessagePermission
import io.evbenor.core.network.models.ParticipantPreset

data class ChatMessagePermissions(
  val deletePermission: ChatMessagePermission,
  val editPermission: ChatMessagePermission,
  val deleteCutoffTimeSeconds: Long,
  val editCutoffTimeSeconds: Long
) {
  enum class ChatMessagePermission {
    NONE,
    SELF,
    ALL;

    companion object {
      /**
       * Maps each preset level to the value of the same name. The exhaustive when expression
       * forces any new preset value to be handled here before the code compiles.
       */
      fun fromPreset(messagePresetPermission: MessagePermission): ChatMessagePermission {
        return when (messagePresetPermission) {
          MessagePermission.NONE -> NONE
          MessagePermission.SELF -> SELF
          MessagePermission.ALL -> ALL
        }
      }
    }
  }

  companion object {
    fun getChatMessagePermissionsFromV2(
      participantPreset: ParticipantPreset
    ): ChatMessagePermissions? {
      // Returns null when the preset has no message block, so neither levels nor cutoff times are
      // filled in with defaults.
      val message = participantPreset.permissions.chat.message ?: return null
      return ChatMessagePermissions(
        deletePermission = ChatMessagePermission.fromPreset(message.canDelete),
        editPermission = ChatMessagePermission.fromPreset(message.canEdit),
        deleteCutoffTimeSeconds = message.deleteCutoffTimeSeconds,
        editCutoffTimeSeconds = message.editCutoffTimeSeconds
      )
    }
  }
}
