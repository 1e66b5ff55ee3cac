package io.evbenor.core.chat.channel

import android.net.Uri
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.models.DyteParticipant

/**
 * The channels of a CHAT meeting. A success pairs the result with a note (null when there is
 * none); a failure is its reason.
 */
internal interface ChatChannelController {
    suspend fun getChannels(): List<ChatChannel>

    suspend fun createChannel(
        name: String,
        memberIds: List<String>,
        displayPictureUrl: String?,
        visibility: ChatChannel.ChannelVisibility,
        isDirectMessage: Boolean,
    ): Result<Pair<ChatChannel, String?>, String>

    suspend fun updateChannel(
        channelId: String,
        channelUpdateParams: ChatChannelUpdateParams,
    ): Result<Pair<ChatChannel, String?>, String>

    suspend fun getChannelMembers(channelId: String): Result<Pair<List<DyteParticipant>, String?>, String>

    suspend fun sendTextMessageToChannel(channelId: String, message: String)

    suspend fun sendImageMessageToChannel(channelId: String, imageUri: Uri)

    suspend fun sendFileMessageToChannel(channelId: String, fileUri: Uri)
}
