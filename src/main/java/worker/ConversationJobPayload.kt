/*
 * Models a proto3 message holding two string identifiers and turns it into protobuf bytes and
 * back. Each instance keeps its two values plus any unrecognized field bytes, and equality,
 * hashing and copy cover all three. The companion ADAPTER does the wire work. Its size and encode
 * methods skip a field whose value is the empty default, decode starts from defaults and
 * overwrites them as tags arrive, and redact drops the unknown bytes. Instances come from the
 * constructor or copy, because newBuilder always throws.
 */
package worker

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

/**
 * Both fields use OMIT_IDENTITY, so an empty string is never written and a missing tag decodes
 * back to "".
 */
class ConversationJobPayload(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "meetingId",
    )
    val meeting_id: String = "",
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "sessionId",
    )
    val session_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ConversationJobPayload, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError and is hidden from Kotlin callers, so build instances with the
   * constructor or copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConversationJobPayload) return false
    // Unknown bytes count toward equality, so two payloads with the same ids but different
    // unrecognized data are unequal.
    if (unknownFields != other.unknownFields) return false
    if (meeting_id != other.meeting_id) return false
    if (session_id != other.session_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
    // hash that really works out to 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + meeting_id.hashCode()
      result = result * 37 + session_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The text form lists only the two ids and leaves out unknownFields.
    result += """meeting_id=${sanitize(meeting_id)}"""
    result += """session_id=${sanitize(session_id)}"""
    return result.joinToString(prefix = "ConversationJobPayload{", separator = ", ", postfix = "}")
  }

  fun copy(
    meeting_id: String = this.meeting_id,
    session_id: String = this.session_id,
    unknownFields: ByteString = this.unknownFields,
  ): ConversationJobPayload = ConversationJobPayload(meeting_id, session_id, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    // The adapter passed to the Message constructor declares length-delimited encoding, proto3
    // syntax, the type URL and the schema path.
    val ADAPTER: ProtoAdapter<ConversationJobPayload> = object :
        ProtoAdapter<ConversationJobPayload>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConversationJobPayload::class, 
      "type.googleapis.com/worker.ConversationJobPayload", 
      Syntax.PROTO_3, 
      null, 
      "worker/worker.proto"
    ) {
      override fun encodedSize(`value`: ConversationJobPayload): Int {
        var size = value.unknownFields.size
        // The size must match what encode writes. For example, meeting_id "abc" adds 5 bytes: a
        // 1-byte key for tag 1, a 1-byte length of 3, and 3 content bytes.
        if (value.meeting_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.meeting_id)
        if (value.session_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.session_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ConversationJobPayload) {
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
        if (value.session_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_id)
        // Unknown bytes go after the known fields, so re-encoding a decoded payload keeps fields
        // this class does not recognize.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: ConversationJobPayload) {
        // ReverseProtoWriter builds output back to front, so the steps run in reverse. That
        // produces the same byte order as the forward encoder: tag 1, tag 2, then unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (value.session_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_id)
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
      }

      override fun decode(reader: ProtoReader): ConversationJobPayload {
        var meeting_id: String = ""
        var session_id: String = ""
        // forEachTag reads until the end of the message and returns the unknown bytes it
        // collected. If a tag repeats, the last value wins because each read overwrites the
        // variable.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> meeting_id = ProtoAdapter.STRING.decode(reader)
            2 -> session_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConversationJobPayload(
          meeting_id = meeting_id,
          session_id = session_id,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps both ids and clears only the unknown field bytes.
      override fun redact(`value`: ConversationJobPayload): ConversationJobPayload = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
