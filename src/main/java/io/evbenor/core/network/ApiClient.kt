/*
 * Wraps the backend calls a meeting client makes, choosing between two API generations by the
 * isV2AuthToken flag fixed at construction. Every request goes through one shared Ktor HttpClient
 * that adds a bearer Authorization header from authToken, decodes JSON while ignoring unknown
 * keys, and logs only in debuggable builds. Most methods build a URL from baseUrl plus the room,
 * meeting, organization or peer identifiers held as constructor fields, send the request and
 * decode the body into a model. getRoomNodeData and getParticipantInfo also inspect status codes
 * and error payloads, and raise ApiClientException carrying the HTTP status. Room-node lookup
 * first calls getIpDetails, which tries a primary location service, falls back to a legacy one,
 * and puts the result into the request.
 */
package io.evbenor.core.network

import defaults.BuildKonfig

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.GraphQlRequest
import io.evbenor.core.network.models.GraphQlRequestVariables
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MeetingSessionDataResponseV1
import io.evbenor.core.network.models.MeetingSessionDataWrapper
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PauseRecordingModelV2
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginAuthorizationModel
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.RecordingResponseWrapper
import io.evbenor.core.network.models.RecordingResponseWrapperV2
import io.evbenor.core.network.models.ResumeRecordingModelV2
import io.evbenor.core.network.models.StartLiveStreamResponse
import io.evbenor.core.network.models.StartRecordingModel
import io.evbenor.core.network.models.StopLiveStreamResponse
import io.evbenor.core.network.models.StopRecordingModel
import io.evbenor.core.network.models.StopRecordingModelV2
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetRequestModel
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * All identifiers are constructor values that never change, so every URL and request body built
 * from them stays the same for the life of the instance. baseDomain is read only to build baseUrl.
 */
internal class ApiClient(baseDomain: String, private val authToken: String, private val peerId: String,
                 private val roomName: String, private val meetingId: String,
                 private val orgId: String, private val isV2AuthToken: Boolean) : IApiClient {

    private val baseUrl: String = "https://api.${baseDomain}"

    /**
     * The defaultRequest block applies to every call made through this client, so the bearer
     * header is also sent to the location services, the plugin config host and the log endpoint,
     * not only to baseUrl.
     */
    internal val client = HttpClient {
        install(ContentNegotiation) {
            // Unknown keys are ignored, so extra fields in server responses do not make body<T>()
            // fail; missing required fields still do.
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout)
        // Request logging is installed only in debuggable builds, at INFO level.
        if (BuildKonfig.debuggable) {
            install(Logging) {
                level = LogLevel.INFO
            }
        }

        defaultRequest {
            header("Authorization", "Bearer $authToken")
        }
    }

    val json = Json { ignoreUnknownKeys = true }

    override suspend fun getRoomNodeData(): MeetingSessionInfo {
        // The IP lookup runs before the branch for both API versions, and its result may be null
        // when both location services fail.
        val ipDetailsResponse = getIpDetails(peerId)
        // Used only by the V2 request; when ipDetailsResponse is null the body is an empty JSON
        // object.
        val ipInformationBody = buildJsonObject {
            if (ipDetailsResponse != null) {
                put("ip_information", BaseApiService.json.encodeToJsonElement(IpDetailsResponsePayload.serializer(), ipDetailsResponse))
            }
        }

        if (!isV2AuthToken) {
            // V1 sends a GraphQL query with an empty password and the IP details encoded as a JSON
            // string. A null lookup is replaced by a default payload, so the ipInformation
            // variable is never null.
            val newJsonRequest = GraphQlRequest(
                query = GRAPHQL_ROOM_NODE_DATA_QUERY,
                variables = GraphQlRequestVariables(roomName, "", BaseApiService.json.encodeToString(IpDetailsResponsePayload.serializer(), ipDetailsResponse ?: IpDetailsResponsePayload()))
            )

            val response = client.post {
                url("$baseUrl/graphql")
                setBody(newJsonRequest)
                contentType(ContentType.Application.Json)
            }

            // A 200 response can still carry a GraphQL errors array, so errors are checked before
            // the data is decoded.
            if (response.status == HttpStatusCode.OK) {
                val jsonResponse: JsonObject = try {
                    response.body<JsonObject>()
                } catch (e: Exception) {
                    throw IllegalStateException("Malformed room-node data response", e)
                }
                val errorsJson = jsonResponse["errors"] as? JsonArray

                if (!errorsJson.isNullOrEmpty()) {
                    // Only the first error's message is used, and the fallback text applies when
                    // it is missing or not a string.
                    val errorMessage = ((errorsJson[0] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull ?: "Something went wrong!"

                    // The "No open session" message becomes a 403 ApiClientException with the
                    // server text; any other GraphQL error becomes an IllegalStateException that
                    // drops it.
                    if (errorMessage.contains("No open session")) {
                        throw ApiClientException(403, errorMessage)
                    } else {
                        throw IllegalStateException("Something went wrong!")
                    }
                } else {
                    // Decodes the same response into the typed model. The title defaults to empty,
                    // the hive flag defaults to false, and a missing room node link throws.
                    val json = response.body<MeetingSessionDataResponseV1>()

                    return MeetingSessionInfo(
                        title = json.data.session.title ?: "",
                        roomNodeUrl = json.data.session.roomNodeLink ?: throw Exception("Room node link must be non-null"),
                        useHiveMedia = json.data.session.useHive ?: false
                    )
                }
            } else {
                // Any non-200 status becomes ApiClientException with that status and a generic
                // message, and the body is not read.
                throw ApiClientException(response.status.value, "Something went wrong!")
            }
        } else {

            // V2 posts the IP details object directly, with no GraphQL layer.
            val response = client.post {
                url("$baseUrl/v2/internals/rooms")
                setBody(ipInformationBody)
                contentType(ContentType.Application.Json)
            }

            return if (response.status == HttpStatusCode.OK) {
                val json = try {
                    response.body<MeetingSessionDataWrapper>()
                } catch (e: Exception) {
                    throw IllegalStateException("Malformed room-node data response", e)
                }
                MeetingSessionInfo(
                    title = json.data.title ?: "",
                    roomNodeUrl = json.data.roomNodeLink ?: throw Exception("Room node link must be non-null"),
                    useHiveMedia = json.data.useHive ?: false
                )
            } else {
                // In V2 the error text is nested under error.message, unlike the V1 GraphQL errors
                // array.
                val jsonResponse: JsonObject = try {
                    response.body<JsonObject>()
                } catch (e: Exception) {
                    throw IllegalStateException("Malformed room-node data response", e)
                }
                val errorMessage = ((jsonResponse["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull ?: "Something went wrong!"

                throw ApiClientException(response.status.value, errorMessage)
            }
        }
    }

    /**
     * No status check is made: an error response surfaces only as a decoding exception from
     * body().
     */
    override suspend fun getICEServers(): IceServersWrapper {
        val response = client.get {
            url("$baseUrl/iceservers")
        }
        return response.body<IceServersWrapper>()
    }

    override suspend fun getParticipantInfo(): ParticipantInfo {
        // V2 decides success from the payload's success flag, not from the HTTP status.
        if (isV2AuthToken) {
            val response = client.get {
                url("$baseUrl/v2/internals/participant-details")
            }
            val json = try {
                response.body<UserDataWrapper>()
            } catch (e: Exception) {
                throw RuntimeException("Malformed participant info response", e)
            }
            return if (!json.success) {
                // success false with no error object throws IllegalStateException through error().
                val error = json.error ?: error("Something went wrong")
                throw ApiClientException(error.code, error.message)
            } else {
                ParticipantInfo.getParticipantInfoFromV2(json)
            }
        } else {
            val response = client.get {
                // V1 sends the auth token a second time, as a query parameter, besides the default
                // header.
                url("$baseUrl/auth/basicUserDetails?authToken=$authToken")
            }
            return if (response.status == HttpStatusCode.OK) {
                val json = try {
                    response.body<UserDataWrapperV1>()
                } catch (e: Exception) {
                    throw RuntimeException("Malformed participant info response", e)
                }
                // V1 needs a second request for the preset, and any failure there propagates out
                // of this method.
                val userPresetResponse = getUserPreset()
                ParticipantInfo.getParticipantInfoFromV1(data = json, userPresetDataWrapper = userPresetResponse)
            } else {
                val json = try {
                    response.body<JsonObject>()
                } catch (e: Exception) {
                    throw RuntimeException("Malformed participant info response", e)
                }
                // The V1 error text is read from a top-level "message" field, with a generic
                // fallback.
                val errorMessage = (json["message"] as? JsonPrimitive)?.contentOrNull ?: "Something went wrong!"

                throw ApiClientException(response.status.value, errorMessage)
            }
        }
    }

    /**
     * Posts the token and room name with fixed source and version strings, and decodes without
     * checking the status.
     */
    override suspend fun getUserPreset(): UserPresetDataWrapper {
        val response = client.post {
            url("$baseUrl/v1/userpreset")
            setBody(UserPresetRequestModel(authToken = authToken, roomName = roomName, source = "CLIENT_APP", version = "0.5.0"))
            contentType(ContentType.Application.Json)
        }
        return response.body<UserPresetDataWrapper>()
    }

    override suspend fun startRecording(): RecordingInfo {
        // V1 posts with no body and reads the id from data.recording.id; V2 posts the meeting id
        // and reads it from data.id. Neither branch checks the status before decoding.
        if (!isV2AuthToken) {
            val response = client.post {
                url("$baseUrl/v1/organizations/$orgId/rooms/$roomName/recording")
                contentType(ContentType.Application.Json)
            }

            val recordingResponseWrapper = response.body<RecordingResponseWrapper>()
            return RecordingInfo(recordingResponseWrapper.data.recording.id)

        } else {
            val response = client.post {
                url("$baseUrl/v2/recordings")
                setBody(StartRecordingModel(meetingId = meetingId))
                contentType(ContentType.Application.Json)
            }

            val json = response.body<RecordingResponseWrapperV2>()
            return RecordingInfo(json.data.id)
        }
    }

    override suspend fun pauseRecording(recordingInfo: RecordingInfo) {
        // Pausing exists only for V2 and sets status to "pause" on the recording's route. In V1
        // only a warning is logged, no request is sent, and the call returns normally.
        if (isV2AuthToken) {
            client.put {
                url("$baseUrl/v2/recordings/${recordingInfo.id}")

                setBody(PauseRecordingModelV2(status = "pause"))
                contentType(ContentType.Application.Json)
            }
        } else {
            DyteLogger.warn("pause recording not supported in v1 meetings")
        }
    }

    override suspend fun resumeRecording(recordingInfo: RecordingInfo) {
        // Mirrors pauseRecording with status "resume"; in V1 it logs a warning and returns.
        if (isV2AuthToken) {
            client.put {
                url("$baseUrl/v2/recordings/${recordingInfo.id}")

                setBody(ResumeRecordingModelV2(status = "resume"))
                contentType(ContentType.Application.Json)
            }
        } else {
            DyteLogger.warn("resume recording not supported in v1 meetings")
        }
    }

    /**
     * Both versions stop with a PUT whose body carries "stop"; the route and field name differ.
     */
    override suspend fun stopRecording(recordingInfo: RecordingInfo) {
        // Neither branch reads the response, so this method reports no outcome to its caller.
        if (isV2AuthToken) {
            client.put {
                url("$baseUrl/v2/recordings/${recordingInfo.id}")

                setBody(StopRecordingModelV2(action = "stop"))
                contentType(ContentType.Application.Json)
            }
        } else {
            client.put {
                url("$baseUrl/v1/organizations/$orgId/rooms/$roomName/recordings/${recordingInfo.id}")

                setBody(StopRecordingModel(recordingAction = "stop"))
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun getActiveRecording(): RecordingInfo {
        // V1 looks the recording up by organization and room, with a trailing slash; V2 looks it
        // up by meeting id. Both return only the recording id.
        if (!isV2AuthToken) {
            val response = client.get {
                url("$baseUrl/v1/organizations/$orgId/rooms/$roomName/active-recording/")
                contentType(ContentType.Application.Json)
            }
            val json = response.body<RecordingResponseWrapper>()

            return RecordingInfo(json.data.recording.id)
        } else {
            val response = client.get {
                url("$baseUrl/v2/recordings/active-recording/$meetingId")

                contentType(ContentType.Application.Json)
            }

            val json = response.body<RecordingResponseWrapperV2>()

            return RecordingInfo(json.data.id)
        }
    }

    /**
     * Lists the plugins available to the authenticated user and decodes the result without a
     * status check.
     */
    override suspend fun getPlugins(): MultiplePluginResponse {
        val response = client.get {
            url("$baseUrl/v2/plugins/user")
            contentType(ContentType.Application.Json)
        }

        return response.body<MultiplePluginResponse>()
    }

    override suspend fun getPluginDetails(pluginId: String?): PluginResponse {
        val response = client.get {
            // pluginId is interpolated as is, so a null value becomes the text "null" in the path.
            url("$baseUrl/v2/plugins/view/$pluginId")

            contentType(ContentType.Application.Json)
        }

        return response.body<PluginResponse>()
    }

    /**
     * Fetches a fixed config file relative to the plugin's own base URL rather than baseUrl, still
     * with the bearer header attached.
     */
    override suspend fun getPluginConfig(pluginBaseUrl: String?): PluginConfigResponse {
        val response = client.get {
            url("$pluginBaseUrl/dyte-config.json")

            contentType(ContentType.Application.Json)
        }

        return response.body<PluginConfigResponse>()
    }

    override suspend fun authorizePlugin(pluginId: String?): PluginAuthResponse {
        val response = client.post {
            url("$baseUrl/v2/plugins/authorize/$pluginId")

            contentType(ContentType.Application.Json)

            // The authorization body pairs the room name with this client's peer id.
            setBody(PluginAuthorizationModel(roomName, peerId))
        }

        return response.body<PluginAuthResponse>()
    }

    /**
     * Sends logs to a fixed endpoint outside baseUrl; the response is not read, so failures other
     * than exceptions are not reported.
     */
    override suspend fun uploadLogs(logs: PostDyteLogs?) {
        client.post {
            url("https://logs-api.example/otel/logs")
            contentType(ContentType.Application.Json)

            setBody(logs)
        }
    }

    override suspend fun getLiveStreamUrl(): String {
        val response = client.get {
            url("$baseUrl/v2/meetings/$meetingId/active-livestream")
        }

        // Returns only the url field of the active livestream and fails with a decoding exception
        // if none is present.
        val data = response.body<ActiveLiveStreamResponse>()

        return data.data.url
    }

    override suspend fun startLiveStream() {
        val response = client.post {
            url("$baseUrl/v2/meetings/$meetingId/livestreams")
        }

        // The decoded response is not returned, but decoding still runs and throws if the body
        // does not match the model.
        val startResponse = response.body<StartLiveStreamResponse>()
    }

    override suspend fun stopLiveStream() {
        val response = client.post {
            url("$baseUrl/v2/meetings/$meetingId/active-livestream/stop")
        }

        // As with start, only a decode failure reaches the caller.
        val stopResponse = response.body<StopLiveStreamResponse>()
    }

    /**
     * Callers get the shared client, so their requests also carry the bearer header and JSON
     * configuration.
     */
    override fun getClient(): HttpClient {
        return client
    }

    override suspend fun getIpDetails(peerId: String?): IpDetailsResponsePayload? {
        // Network exceptions are turned into null so that the legacy service is tried instead.
        val locationPayload = try {
            client.get {
                url("https://location.example")
            }
        } catch (e: Exception) {
            null
        }

        if (locationPayload == null) {
            return getLegacyLocation()
        }

        // Any status outside 200 to 299, for example 404, also falls back to the legacy service.
        if (locationPayload.status.value !in 200..299) {
            return getLegacyLocation()
        }

        // A body that fails to parse returns null at once, without trying the legacy service.
        val locationDetails = try {
            BaseApiService.json.decodeFromString(IpDetailsResponsePayload.serializer(),
                locationPayload.bodyAsText()
            )
        } catch (e: Exception) {
            return null
        }

        // The result is accepted only when location has more than five characters: a six-character
        // value returns here, while a five-character value goes to the legacy lookup.
        if (locationDetails.location.length > 5) {
            return locationDetails
        }

        return getLegacyLocation()
    }

    /**
     * Never throws: a network error, a non-200 status or a parse failure all yield null. Unlike
     * the primary lookup it accepts only exactly 200, so a 204 also gives null.
     */
    private suspend fun getLegacyLocation(): IpDetailsResponsePayload? {
        var ipDetailsResponse: IpDetailsResponsePayload? = null

        try {
            val legacyLocationPayload = try {
                client.post {
                    // Uses the constructor's peerId, not the argument passed to getIpDetails.
                    url("https://location-legacy.example/?token=LOCATION_SERVICE_TOKEN&peerId=$peerId")
                }
            } catch (e: Exception) {
                null
            }

            if (legacyLocationPayload == null) {
                return ipDetailsResponse
            }

            if (legacyLocationPayload.status != HttpStatusCode.OK) {
                return ipDetailsResponse
            }

            // A decoding exception here is swallowed by the outer catch, and ipDetailsResponse
            // stays null.
            ipDetailsResponse = BaseApiService.json.decodeFromString(IpDetailsResponsePayload.serializer(), legacyLocationPayload.bodyAsText())

        } catch (e: Exception) {
            // no-op
        }

        return ipDetailsResponse
    }

    /**
     * Exposes the computed baseUrl so other code can build routes against the same host.
     */
    override fun getApiBaseUrl(): String {
        return baseUrl
    }

    companion object {
        /**
         * Inside a raw string, Kotlin templates are still active, so each GraphQL variable sign is
         * written as ${'$'}. The ipInformation variable is passed to roomNodeLink so the server
         * can choose a node from the client's IP details.
         */
        private const val GRAPHQL_ROOM_NODE_DATA_QUERY: String = """
      query Session(${'$'}roomName: String!, ${'$'}password: String, ${'$'}ipInformation: String) {
        session(roomName: ${'$'}roomName, password: ${'$'}password) {
          title,
          roomNodeLink(ipInformation: ${'$'}ipInformation),
          useHiveMedia,
          roomName,
          password
        }
      }
    """
    }
}
