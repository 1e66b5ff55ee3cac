package io.evbenor.core.network

import io.evbenor.core.network.models.PresignedUrlRequest
import io.evbenor.core.network.models.PresignedUrlResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

/**
 * Uploads a chat file in two steps: POST {apiBaseUrl}/file-upload with the file's name and room
 * returns a URL to PUT the bytes to and the URL the file is then read from; the bytes are then
 * PUT there as they are.
 */
internal class PresignedUrlApiService(private val apiBaseUrl: String) : BaseApiService() {
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun getPresignedUrls(fileName: String, roomUUID: String): PresignedUrlResponse.PresignedUrls {
        val response = client.post("$apiBaseUrl/file-upload") {
            contentType(ContentType.Application.Json)
            setBody(PresignedUrlRequest(fileName, roomUUID))
        }
        if (!response.status.isSuccess()) {
            throw ApiClientException(response.status.value, "Could not get an upload URL for $fileName")
        }
        return response.body<PresignedUrlResponse>().data
    }

    /** Returns whether the server took the file. */
    suspend fun uploadFile(putLocation: String, content: ByteArray, mimeType: String): Boolean {
        return client.put(putLocation) {
            contentType(ContentType.parse(mimeType))
            setBody(content)
        }.status.isSuccess()
    }
}
