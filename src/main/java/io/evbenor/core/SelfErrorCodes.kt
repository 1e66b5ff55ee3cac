package io.evbenor.core

/**
 * Codes for errors received when
 * local user is producing or not allowed to produce audio or video
 */
enum class SelfErrorCodes(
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
     * If current meeting does not support audio production.
     */
    Audio_Prod_Not_Supported(2000, "Current meeting does not support audio production"),
    /**
     * If current meeting does not support video production.
     */
    Video_Prod_Not_Supported(2001, "Current meeting does not support video production"),
    /**
     * If user doesn't have permission to produce audio in the room.
     */
    Audio_Not_Allowed(2002, "User not allowed to produce audio"),
    /**
     * If user doesn't have permission to produce video in the room.
     */
    Video_Not_Allowed(2003, "User not allowed to produce video"),
    /**
     * If platform doesn't allow user to have audio.
     */
    Audio_Not_Permitted(2004, "User does not have platform permission produce audio"),
    /**
     * If platform doesn't allow user to have video.
     */
    Video_Not_Permitted(2005, "User does not have platform permission produce video")
}
