/*
 * Keeps a local list of channels: getChannels refills it from the server, each create or update
 * answer patches it, and updateChannel reads it to check a channel's current visibility. Create,
 * update and member requests go out as JSON bodies through requestResponse. Create and update
 * share requestChannel, which decodes the answer, replaces the cached channel and tells listeners.
 * Image and file messages are uploaded first and then sent as a ChatMessage holding the link.
 * Messages that arrive on the channel event are decoded on the injected scope and emitted.
 */
package io.evbenor.core.chat.channel

import android.net.Uri
import io.evbenor.core.Result
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.ChatMessageMapper
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannel.ChannelVisibility
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.chat.models.SocketServiceFileMessage
import io.evbenor.core.chat.socketservice.ChatSocketEvent
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.ChatChannelPermissions
import io.evbenor.core.network.info.ChatChannelPermissions.ChatChannelPermission
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtils
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import socket.chat.ChatMessage

/**
 * Channels over the socket service. Channel requests and answers are JSON (the Wire messages have
 * no channel types); a channel message goes both ways as a socket.chat.ChatMessage with its
 * channel_id, which the server completes and hands to the channel's members.
 */
internal class DefaultChatChannelController(
    private val selfUserId: String,
    private val chatChannelPermissions: ChatChannelPermissions,
    private val chatFileUploader: ChatFileUploader,
    private val timeFormatter: IDytePlatformUtils,
    private val sockratesSocketService: ISockratesSocketService,
    private val chatMessageMapper: ChatMessageMapper,
    private val chatChannelEventEmitter: EventEmitter<DyteChatChannelEventsListener>,
    private val scope: CoroutineScope,
) : ChatChannelController {

    /**
     * Uses BaseApiService's Json configuration for every request body and answer in this class.
     */
    private val json = BaseApiService.json
    /**
     * Cache of known channels; requestChannel drops any entry with the answered channel's id
     * before adding it.
     */
    private val channels = mutableListOf<ChatChannel>()

    private val channelMessageListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            // A channel event without a payload has no message to decode, so it is ignored.
            payload ?: return
            // Decoding and emitting run on the injected scope, not inside onEvent itself.
            scope.launch { onChannelMessage(payload) }
        }
    }

    init {
        // Subscribes at construction, so channel messages are heard from the moment the controller
        // exists, before any channel has been fetched.
        sockratesSocketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_CHANNEL.id, channelMessageListener)
    }

    override suspend fun getChannels(): List<ChatChannel> {
        // The request is sent with a null body, as listing channels takes no arguments.
        val response = sockratesSocketService.requestResponse(ChatSocketEvent.GET_CHANNELS.id, null)
        // When there is no answer, or the answer cannot be decoded, the cache stays as it was and
        // is returned unchanged.
        if (response != null) {
            try {
                val fetched = json.decodeFromString<List<ChatChannel>>(response.decodeToString())
                // The cache is cleared only after a successful decode, so a bad answer cannot
                // empty it.
                channels.clear()
                channels.addAll(fetched)
            } catch (e: Exception) {
                DyteLogger.warn("DyteChat::getChannels::bad answer", e)
            }
        }
        // Returns a copy, so callers cannot change the cache.
        return channels.toList()
    }

    override suspend fun createChannel(
        name: String,
        memberIds: List<String>,
        displayPictureUrl: String?,
        visibility: ChannelVisibility,
        isDirectMessage: Boolean,
    ): Result<Pair<ChatChannel, String?>, String> {
        // The create permission is checked against the requested visibility before anything is
        // sent; for example, a PUBLIC permission rejects a PRIVATE channel with "not permitted to
        // create a private channel".
        if (!chatChannelPermissions.createPermission.permits(visibility)) {
            return Result.Failure("not permitted to create a ${visibility.name.lowercase()} channel")
        }
        // Self is always made a member: memberIds plus selfUserId, deduplicated, so ["a","me"]
        // with self "me" stays ["a","me"] and ["a"] becomes ["a","me"].
        val request = CreateChannelRequest(name, (memberIds + selfUserId).distinct(), displayPictureUrl, visibility, isDirectMessage)
        return requestChannel(ChatSocketEvent.CREATE_CHANNEL.id, json.encodeToString(request))
    }

    override suspend fun updateChannel(
        channelId: String,
        channelUpdateParams: ChatChannelUpdateParams,
    ): Result<Pair<ChatChannel, String?>, String> {
        // Looks in the cache first and fetches the list only on a miss; a channel that is still
        // unknown gives a null visibility.
        val visibility = (channels.find { it.id == channelId } ?: getChannels().find { it.id == channelId })?.visibility
        val permission = chatChannelPermissions.updatePermission
        // Both the current and the requested visibility must be permitted. A null one, from an
        // unknown channel or an update that leaves visibility alone, equals neither kind, so it
        // passes PUBLIC and PRIVATE and fails only NONE.
        if (!permission.permits(visibility) || !permission.permits(channelUpdateParams.visibility)) {
            return Result.Failure("not permitted to update channel $channelId")
        }
        return requestChannel(ChatSocketEvent.UPDATE_CHANNEL.id, json.encodeToString(UpdateChannelRequest(channelId, channelUpdateParams)))
    }

    override suspend fun getChannelMembers(channelId: String): Result<Pair<List<DyteParticipant>, String?>, String> {
        // The request body is the JSON of ChannelRequest; a missing answer returns a failure at
        // once.
        val response = sockratesSocketService.requestResponse(
            ChatSocketEvent.GET_CHANNEL_MEMBERS.id,
            json.encodeToString(ChannelRequest(channelId)).encodeToByteArray(),
        ) ?: return Result.Failure("no answer from the server")
        return try {
            val members = json.decodeFromString<List<ChannelMember>>(response.decodeToString())
            // Each member becomes a DyteParticipant from its user id, name, picture and custom
            // participant id; the note is always null.
            Result.Success(members.map { DyteParticipant(it.userId, it.name, it.picture, it.customParticipantId) } to null)
        } catch (e: Exception) {
            Result.Failure("bad answer from the server: ${e.message}")
        }
    }

    override suspend fun sendTextMessageToChannel(channelId: String, message: String) {
        sendToChannel(channelId, MessageType.TEXT, message)
    }

    override suspend fun sendImageMessageToChannel(channelId: String, imageUri: Uri) {
        // Sends only when the upload succeeded, with the uploaded file's URL as the payload; on
        // failure upload has already logged and nothing is sent.
        upload(imageUri)?.let { sendToChannel(channelId, MessageType.IMAGE, it.second) }
    }

    override suspend fun sendFileMessageToChannel(channelId: String, fileUri: Uri) {
        // The file message's payload is JSON holding the link, the file's name and its size.
        upload(fileUri)?.let { (file, link) ->
            sendToChannel(channelId, MessageType.FILE, json.encodeToString(SocketServiceFileMessage(link, file.name, file.size)))
        }
    }

    private suspend fun requestChannel(event: Int, body: String): Result<Pair<ChatChannel, String?>, String> {
        // A missing answer becomes a failure before any decoding.
        val response = sockratesSocketService.requestResponse(event, body.encodeToByteArray())
            ?: return Result.Failure("no answer from the server")
        val channel = try {
            json.decodeFromString<ChatChannel>(response.decodeToString())
        } catch (e: Exception) {
            // This return leaves the whole function, so a bad answer touches neither the cache nor
            // the listeners.
            return Result.Failure("bad answer from the server: ${e.message}")
        }
        // Replacing by id keeps one entry per channel, whether the answer is a new channel or an
        // updated one.
        channels.removeAll { it.id == channel.id }
        channels.add(channel)
        // Listeners hear every created or updated channel through onChannelUpdated.
        chatChannelEventEmitter.emitEvent { it.onChannelUpdated(channel) }
        return Result.Success(channel to null)
    }

    /** The file and the URL it was uploaded to; null, logged, when it could not be read or uploaded. */
    private suspend fun upload(uri: Uri) = try {
        // timeFormatter.getPlatformFile resolves the URI; a null result becomes an exception, so
        // the catch below handles it like an upload failure.
        val file = timeFormatter.getPlatformFile(uri) ?: error("cannot read $uri")
        // An UploadFailed result is turned into an exception carrying its reason, so every failure
        // ends in the single log-and-null branch.
        when (val result = chatFileUploader.uploadFile(file)) {
            is ChatFileUploader.UploadFileResult.Uploaded -> file to result.getLocation
            is ChatFileUploader.UploadFileResult.UploadFailed -> error(result.reason)
        }
    } catch (e: Exception) {
        DyteLogger.error("DyteChat::channel upload failed", e)
        null
    }

    private suspend fun sendToChannel(channelId: String, type: MessageType, payload: String) {
        // The message carries the sender's id, the numeric type from MessageType, the payload and
        // the channel id.
        val message = ChatMessage(user_id = selfUserId, payload_type = type.type, payload = payload, channel_id = channelId)
        // Uses send rather than requestResponse, so nothing is awaited or returned here.
        sockratesSocketService.send(ChatSocketEvent.SEND_MESSAGE_TO_CHANNEL.id, ChatMessage.ADAPTER.encode(message))
    }

    private fun onChannelMessage(payload: ByteArray) {
        try {
            // The bytes are Wire-decoded into a ChatMessage and then mapped; if decoding or
            // mapping fails, the error is logged and the message is dropped.
            val message = chatMessageMapper.toDyteChatMessage(ChatMessage.ADAPTER.decode(payload))
            chatChannelEventEmitter.emitEvent { it.onNewChannelMessage(message) }
        } catch (e: Exception) {
            DyteLogger.error("DyteChat::channel message not read", e)
        }
    }

    /** NONE permits nothing and ALL everything; PUBLIC and PRIVATE permit channels of that kind. */
    private fun ChatChannelPermission.permits(visibility: ChannelVisibility?) = when (this) {
        ChatChannelPermission.NONE -> false
        ChatChannelPermission.ALL -> true
        ChatChannelPermission.PUBLIC -> visibility != ChannelVisibility.PRIVATE
        ChatChannelPermission.PRIVATE -> visibility != ChannelVisibility.PUBLIC
    }

    /**
     * With kotlinx.serialization the property names become the JSON keys, so renaming a property
     * here changes the request the server reads.
     */
    @Serializable
    private class CreateChannelRequest(
        val displayName: String,
        val memberIds: List<String>,
        val displayPictureUrl: String?,
        val visibility: ChannelVisibility,
        val isDirectMessage: Boolean,
    )

    @Serializable
    private class UpdateChannelRequest(val channelId: String, val params: ChatChannelUpdateParams)

    @Serializable
    private class ChannelRequest(val channelId: String)

    /**
     * Only userId is required; a missing name or picture decodes as null, and a missing
     * customParticipantId decodes as an empty string.
     */
    @Serializable
    private class ChannelMember(
        val userId: String,
        val name: String? = null,
        val picture: String? = null,
        val customParticipantId: String = "",
    )
}
