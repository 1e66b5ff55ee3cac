/*
 * Carries a meeting identifier and an optional session identifier as an immutable proto3 message,
 * and the companion ADAPTER encodes and decodes it. meeting_id has implicit presence: an empty
 * string is never written, and an absent field decodes to an empty string. session_id has explicit
 * presence, so only null is skipped and an empty but non-null value still goes on the wire.
 * Unrecognized tags are kept in unknownFields and written after the known fields.
 */
package ai.milatro

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

public class CloseMeetingRequest(
  meeting_id: String = "",
  session_id: String? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CloseMeetingRequest, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "meetingId",
  )
  public val meeting_id: String = meeting_id

  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "sessionId",
  )
  public val session_id: String? = session_id

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and HIDDEN keeps it out of Kotlin code, where copy is the way to change a
   * field.
   */
  override fun newBuilder(): Nothing {
    throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CloseMeetingRequest) return false
    // Differing unknown bytes make two requests unequal even when both identifiers match.
    if (unknownFields != other.unknownFields) return false
    return meeting_id == other.meeting_id
        && session_id == other.session_id
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + meeting_id.hashCode()
      // A null session_id and an empty one both add 0 here, so they collide in the hash while
      // equals still tells them apart.
      result = result * 37 + session_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // meeting_id is always listed, even when empty, while session_id appears only when it is
    // non-null.
    result += """meeting_id=${sanitize(meeting_id)}"""
    if (session_id != null) result += """session_id=${sanitize(session_id)}"""
    return result.joinToString(prefix = "CloseMeetingRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(
    meeting_id: String = this.meeting_id,
    session_id: String? = this.session_id,
    unknownFields: ByteString = this.unknownFields,
  ): CloseMeetingRequest = CloseMeetingRequest(meeting_id, session_id, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<CloseMeetingRequest> = object : ProtoAdapter<CloseMeetingRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      CloseMeetingRequest::class, 
      "type.googleapis.com/ai.milatro.CloseMeetingRequest", 
      Syntax.PROTO_3, 
      null, 
      "ai/milatro.proto"
    ) {
      override fun encodedSize(value: CloseMeetingRequest): Int {
        var size = value.unknownFields.size
        // The empty-string check matches OMIT_IDENTITY. A meeting_id of "m1" adds 4 bytes (key,
        // length and two characters), while "" adds none.
        if (value.meeting_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.meeting_id)
        size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.session_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CloseMeetingRequest) {
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CloseMeetingRequest) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_id)
        // Written in the opposite order to the forward encode so the final bytes match it: tag 1,
        // tag 2, then unknown bytes.
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
      }

      override fun decode(reader: ProtoReader): CloseMeetingRequest {
        // Starts at the defaults, so a message lacking a tag yields "" for meeting_id and null for
        // session_id. A repeated tag keeps its last value.
        var meeting_id: String = ""
        var session_id: String? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> meeting_id = ProtoAdapter.STRING.decode(reader)
            2 -> session_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CloseMeetingRequest(
          meeting_id = meeting_id,
          session_id = session_id,
          unknownFields = unknownFields
        )
      }

      // Drops only the preserved unknown bytes and leaves both identifiers as they are.
      override fun redact(value: CloseMeetingRequest): CloseMeetingRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
