/*
 * Plain participant record; toString prints all four fields and shows a null name or picture as
 * "null".
 */
package io.evbenor.core.models

class DyteParticipant(
    val userId: String,
    val name: String?,
    val picture: String?,
    val customParticipantId: String
) {
    override fun toString(): String {
        return "DyteParticipant(" +
                "userId=$userId, " +
                "name=$name, " +
                "picture=$picture, " +
                "customParticipantId=$customParticipantId" +
                ")"
    }
}
