/*
 * Lists the meeting's suspending REST calls: session and ICE lookup, participant and preset data,
 * recording, plugins, log upload, livestream, and IP details. Pausing, resuming and stopping a
 * recording take the RecordingInfo that startRecording or getActiveRecording returns, and its id
 * names the recording to act on.
 */
package io.evbenor.core.network

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient

/** The meeting's REST calls; ApiClient is the implementation. */
internal interface IApiClient {
    suspend fun getRoomNodeData(): MeetingSessionInfo
    suspend fun getICEServers(): IceServersWrapper
    suspend fun getParticipantInfo(): ParticipantInfo
    suspend fun getUserPreset(): UserPresetDataWrapper
    suspend fun startRecording(): RecordingInfo
    suspend fun pauseRecording(recordingInfo: RecordingInfo)
    suspend fun resumeRecording(recordingInfo: RecordingInfo)
    suspend fun stopRecording(recordingInfo: RecordingInfo)
    suspend fun getActiveRecording(): RecordingInfo
    suspend fun getPlugins(): MultiplePluginResponse
    /**
     * The plugin ids and URLs here are nullable; what a null leads to is up to the implementation.
     */
    suspend fun getPluginDetails(pluginId: String?): PluginResponse
    suspend fun getPluginConfig(pluginBaseUrl: String?): PluginConfigResponse
    suspend fun authorizePlugin(pluginId: String?): PluginAuthResponse
    suspend fun uploadLogs(logs: PostDyteLogs?)
    suspend fun getLiveStreamUrl(): String
    suspend fun startLiveStream()
    suspend fun stopLiveStream()
    fun getClient(): HttpClient
    /**
     * Unlike the other fetches, this may return null, so callers must handle missing IP details.
     */
    suspend fun getIpDetails(peerId: String?): IpDetailsResponsePayload?
    fun getApiBaseUrl(): String
}
