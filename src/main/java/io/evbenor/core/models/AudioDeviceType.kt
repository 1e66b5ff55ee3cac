/*
 * Lists the audio output routes and converts each to and from a string-keyed map; toMap writes
 * deviceType and displayName, and fromMap reads back only deviceType.
 */
package io.evbenor.core.models

enum class AudioDeviceType(val deviceType: String, val displayName: String) {
    WIRED("WIRED_HEADSET", "Headset"),
    SPEAKER("SPEAKER_PHONE", "Speaker"),
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    EAR_PIECE("EARPIECE", "Earpiece"),
    UNKNOWN("NONE", "Unknown");

    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["deviceType"] = deviceType
        map["displayName"] = displayName
        return map
    }

    companion object default {
        fun fromMap(map: Map<String, Any?>): AudioDeviceType {
            // Matching uses only the deviceType string, so a missing key, null or any unlisted
            // value gives UNKNOWN; "NONE" also maps to UNKNOWN.
            return when (map["deviceType"]) {
                WIRED.deviceType -> {
                    WIRED
                }
                SPEAKER.deviceType -> {
                    SPEAKER
                }
                BLUETOOTH.deviceType -> {
                    BLUETOOTH
                }
                EAR_PIECE.deviceType -> {
                    EAR_PIECE
                }
                else -> UNKNOWN
            }
        }
    }
}
