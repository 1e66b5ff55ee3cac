/*
 * Turns a person's name into a short uppercase initials string and reads the meetingId field from
 * the JSON payload of an auth token. Both functions are stateless and independent of each other.
 * Instead of throwing, the token decoder returns null when anything fails.
 */
package io.evbenor.core

import io.ktor.util.decodeBase64String
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal object Utils {

    /**
     * Function to extract Initials of Name
     * @param name String
     * @return Initials
     */
    fun getInitialsFromName(name: String): String {
        var initialsName: String
        val trimmedName = name.trim()
        val names: List<String> = trimmedName.split(" ")
        // The cases are tried in order. Blank gives "NN". A single character is uppercased on its
        // own. Two or more space-separated words give the first letter of the first and last word,
        // so "ada b lovelace" becomes "AL".
        if (trimmedName.isBlank()) {
            initialsName = "NN"
        } else if (trimmedName.length < 2) {
            initialsName = trimmedName.first().toString().uppercase()
        } else if (names.size >= 2) {
            initialsName = names.first().first().toString() + names[names.size - 1].first()
                .toString()
            initialsName = initialsName.uppercase()
        } else {
            // A single word of length two or more keeps its first two characters, so "maria"
            // becomes "MA".
            initialsName = names.first().substring(0, 2)
            initialsName = initialsName.uppercase()
        }
        return initialsName
    }

    /**
     * Function to Decode the AuthToken and get MeetingId
     * It also removes quotes from meetingId
     */
    fun decodeAuthToken(authToken: String): String? {
        return try {
            // Splits the token on dots and base64-decodes the second segment. Too few segments,
            // bad base64 or a payload that isn't a JSON object all land in the catch and yield
            // null.
            val decodedMeetingId =
                Regex("\\.").split(authToken, 0)[1].decodeBase64String()
            val json =
                Json.parseToJsonElement(decodedMeetingId).jsonObject.toMap()
            var meetingId: String? = null
            if (json.containsKey("meetingId")) {
                // toString on a JSON string primitive keeps its surrounding quotes, which are
                // stripped here.
                meetingId = json["meetingId"].toString().replace("\"", "")
            }
            meetingId
        } catch (e: Exception) {
            print("Error: ${e.message}")
            null
        }
    }
}
