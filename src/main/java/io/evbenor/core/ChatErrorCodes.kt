package io.evbenor.core

/**
 * Error codes for Chat
 */
enum class ChatErrorCodes(
    /**
     * The numerical code
     */
    val code: Int,
    /**
     * Description of the code
     */
    val description: String
) {
    /**
     * If chat is accessed
     * although it's not enabled for this meeting
     */
    Chat_Not_Supported(5000, "Permission denied"),

    /**
     * If RoomError with this code is received
     * when file transfer is attempted in a chat channel
     */
    Chat_Files_Not_Supported(5001, "Permission denied"),

    /**
     * If RoomError with this code is received
     * if character limit of message is exceeded
     */
    Character_Limit_Exceeded(5003, "Character Limit Exceeded"),

    /**
     * If RoomError with this code is received
     * when invalid argument is passed for a chat operation
     */
    Invalid_Argument(5004, "Argument passed for Chat operation is invalid"),

    /**
     * If RoomError with this code is received
     * when a message rate limit is breached
     */
    Rate_Limit_Breached(5005, "Message rate limit breached"),

    /**
     * If RoomError with this code is received
     * if a file upload fails
     */
    Upload_Failed(5006, "Failed to upload file");

    /**
     * DyteError's ChatErrorCodes constructor leaves userInfo null, so this key appears only when
     * an error is built with the primary constructor and a map. The Map<String, Any> type does not
     * fix the value's type, so treat the key as optional and cast with care.
     */
    companion object {
        /**
         * If RoomError with [Rate_Limit_Breached] code
         * is received,
         * this key may be present in `userInfo`
         * with the seconds until the rate limit resets
         */
        const val KEY_SECONDS_UNTIL_RESET = "dytechat_seconds_until_reset"
    }
}
