package dyte.io.uikit.utils

import kotlinx.datetime.Instant

object DateTimeUtils {
    /** Milliseconds since the epoch of an ISO-8601 instant such as 2024-05-01T10:00:00.000Z; null if it is not one. */
    fun isoDateTimeToUnixTimestamp(isoDateTime: String): Long? =
        runCatching { Instant.parse(isoDateTime).toEpochMilliseconds() }.getOrNull()

    /** A duration as mm:ss, or h:mm:ss from an hour on. */
    fun durationInMillisToHumanReadableFormat(durationInMillis: Long): String {
        val totalSeconds = durationInMillis / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
}
