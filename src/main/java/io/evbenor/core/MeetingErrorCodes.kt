package io.evbenor.core

/**
 * Meeting errors use the 1000 range, and Unknown_Error at 4000 is the catch-all. The codes skip
 * values such as 1001 and 1004, so match on code rather than ordinal.
 */
enum class MeetingErrorCodes(
    val code: Int,
    val description: String
) {
    /**
     * If this error is received while joining the room
     */
    Invalid_Auth_Token(1000, "Invalid auth token"),

    /**
     * If the meeting fails to initialize
     */
    Meeting_Init_Failed(1002, "Failed to initialize meeting"),

    /**
     * If invalid base-url is provided
     */
    Invalid_Base_Url(1003, "Invalid base url"),

    /**
     * If an attempt to join the meeting is unsuccessful
     */
    Join_Room_Failed(1005, "Failed to join room"),

    /**
     * If an attempt to join the meeting is unsuccessful
     * due to invalid meeting id or auth-token
     */
    Unauthorised_Participant(1006, "Unauthorised participant. Please check the auth-token."),

    /**
     * If this error is received when joining a meeting that is no longer active
     */
    Inactive_Meeting(1007, "Meeting is INACTIVE, cannot join."),

    /**
     * For all other kinds of error
     */
    Unknown_Error(4000, "Something went wrong")
}
