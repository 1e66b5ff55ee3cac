package io.evbenor.core.chat

import io.evbenor.core.platform.PlatformFile

/** Puts a chat file where the room's members can fetch it from. */
internal interface ChatFileUploader {
    fun setRoomUUID(uuid: String)

    suspend fun uploadFile(file: PlatformFile): UploadFileResult

    sealed class UploadFileResult {
        /** [getLocation]: the URL the file is read from. */
        class Uploaded(val getLocation: String) : UploadFileResult()

        class UploadFailed(val reason: String) : UploadFileResult()
    }
}
