/*
 * Holds a participant's chat sending permissions and builds them from either of two preset shapes.
 * The V1 builder walks a nullable wrapper and throws when the data, preset or permissions level is
 * missing. Below that level, a missing chat block or public props just turns each flag false. The
 * V2 builder reads the three flags directly from a non-null preset.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ChatPermissions(
  val canSend: Boolean,

  // whether to allow sending chat messages (text)
  val canSendText: Boolean,

  // whether to allow sending files in chat
  val canSendFiles: Boolean,
) {
  /**
   * Only the text and files flags are exported, keyed by their property names; canSend is not
   * included in the map.
   */
  fun toMap(): Map<String, Any> {
    return hashMapOf("canSendText" to canSendText, "canSendFiles" to canSendFiles)
  }
  companion object {
    internal fun getChatPermissionsFromV1(userPresetData: UserPresetDataWrapper): ChatPermissions {
      val data = userPresetData.data
      if (data != null) {
        val preset = data.preset
        if (preset != null) {
          val permissions = preset.permissions
          if (permissions != null) {
            val chat = permissions.chat
            // Any missing chat block or public props at this depth defaults the flag to false
            // instead of failing.
            val canSend = chat?.chatPublicProps?.canSend ?: false
            val text = chat?.chatPublicProps?.text ?: false
            val files = chat?.chatPublicProps?.files ?: false
            return ChatPermissions(canSend, text, files)
          }
        }
      }
      // Reached whenever data, preset or permissions is null.
      throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")
    }

    /**
     * Positional arguments follow the constructor order: canSend, then text, then files.
     */
    internal fun getChatPermissionsFromV2(participantPreset: ParticipantPreset) =
        ChatPermissions(
            participantPreset.permissions.chat.public.canSend,
            participantPreset.permissions.chat.public.text,
            participantPreset.permissions.chat.public.files,
        )
  }
}
