/*
 * Uploads a chat file in two steps: it asks for presigned URLs, then PUTs the content to the put
 * location, and on success it reports the get location. The room UUID is mutable, so after
 * setRoomUUID every later upload is requested for the new room.
 */
package io.evbenor.core.chat

import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.platform.PlatformFile

/** Asks the API for a presigned upload URL for the file in this room, then PUTs the file there. */
internal class DefaultChatFileUploader(
    private var roomUUID: String,
    private val presignedUrlApiService: PresignedUrlApiService,
) : ChatFileUploader {

    override fun setRoomUUID(uuid: String) {
        roomUUID = uuid
    }

    override suspend fun uploadFile(file: PlatformFile): ChatFileUploader.UploadFileResult {
        val urls = presignedUrlApiService.getPresignedUrls(file.name, roomUUID)
        val uploaded = presignedUrlApiService.uploadFile(
            urls.putLocation,
            file.content,
            file.mimeType ?: "application/octet-stream",
        )
        return if (uploaded) {
            ChatFileUploader.UploadFileResult.Uploaded(urls.getLocation)
        } else {
            ChatFileUploader.UploadFileResult.UploadFailed("The server did not take ${file.name}")
        }
    }
}
