/*
 * Holds the settings for joining a meeting and can build them from a string-keyed map.
 */
package io.evbenor.core.models

data class DyteMeetingInfo(
    val authToken: String,
    val roomName: String? = null,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io"
) {
    companion object default {
        fun fromMap(map: Map<String, Any?>): DyteMeetingInfo {
            // Each cast is non-nullable, so a missing key, a null or a wrong type throws; the
            // constructor defaults never apply through fromMap, and roomName can never be null
            // here.
            val roomName = map["roomName"] as String
            val authToken = map["authToken"] as String
            val enableAudio = map["enableAudio"] as Boolean
            val enableVideo = map["enableVideo"] as Boolean
            val baseUrl = map["baseUrl"] as String

            return DyteMeetingInfo(
                authToken,
                roomName,
                enableAudio,
                enableVideo,
                baseUrl
            )
        }
    }
}
