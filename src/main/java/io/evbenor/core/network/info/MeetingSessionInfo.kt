package io.evbenor.core.network.info

/**
 * Where the meeting runs: the room node's socket URL and whether media goes through Hive.
 */
data class MeetingSessionInfo(
    val title: String,
    val roomNodeUrl: String,
    val useHiveMedia: Boolean,
) {
    /** The room-node socket reads the URL under this name. */
    val roomNodeLink: String get() = roomNodeUrl
}
