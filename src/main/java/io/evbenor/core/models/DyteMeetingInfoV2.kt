/*
 * Holds join settings with no room name and can build them from a string-keyed map.
 */
package io.evbenor.core.models

data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io"
) {
    companion object default {
        fun fromMap(map: Map<String, Any?>): DyteMeetingInfoV2 {
            // The non-nullable casts throw on a missing, null or mistyped value, so fromMap never
            // uses the constructor defaults.
            val authToken = map["authToken"] as String
            val enableAudio = map["enableAudio"] as Boolean
            val enableVideo = map["enableVideo"] as Boolean
            val baseUrl = map["baseUrl"] as String

            return DyteMeetingInfoV2(
                authToken,
                enableAudio,
                enableVideo,
                baseUrl
            )
        }
    }
}
