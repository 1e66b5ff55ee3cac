/*
 * Wraps an optional session description as a one-field protobuf message and converts it to and
 * from bytes through the companion ADAPTER, using tag 1. Tags other than 1 met while decoding are
 * kept in unknownFields and written back out by both encode methods, so a decode-then-encode round
 * trip preserves them. equals and hashCode cover both the description and those unknown fields.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import kotlin.DeprecationLevel
import media.SessionDescription
import okio.ByteString

public class ConsumerClosingResponse(
  @WireField(
    tag = 1,
    adapter = "media.SessionDescription#ADAPTER"
  )
  public val description: SessionDescription? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConsumerClosingResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError; create instances with the constructor or copy.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConsumerClosingResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (description != other.description) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode field, with 0 meaning not computed yet. The result is the
    // unknown-field hash times 37, plus the description's hash, or plus 0 when description is
    // null.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (description?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only a non-null description is printed, so an instance with no description prints as
    // ConsumerClosingResponse{}.
    if (description != null) result += """description=$description"""
    return result.joinToString(prefix = "ConsumerClosingResponse{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    description: SessionDescription? = this.description,
    unknownFields: ByteString = this.unknownFields,
  ): ConsumerClosingResponse = ConsumerClosingResponse(description, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<ConsumerClosingResponse> = object :
        ProtoAdapter<ConsumerClosingResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConsumerClosingResponse::class, 
      "type.googleapis.com/media.edge.ConsumerClosingResponse", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: ConsumerClosingResponse): Int {
        var size = value.unknownFields.size
        // The size is the retained unknown bytes plus the tagged description, and it must equal
        // what either encode writes.
        size += SessionDescription.ADAPTER.encodedSizeWithTag(1, value.description)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ConsumerClosingResponse) {
        SessionDescription.ADAPTER.encodeWithTag(writer, 1, value.description)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ConsumerClosingResponse) {
        // Unknown fields go first here because the reverse writer builds the output from the end,
        // which leaves them last, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        SessionDescription.ADAPTER.encodeWithTag(writer, 1, value.description)
      }

      override fun decode(reader: ProtoReader): ConsumerClosingResponse {
        var description: SessionDescription? = null
        // If tag 1 appears more than once, each decode replaces description, so the last
        // occurrence is kept.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> description = SessionDescription.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConsumerClosingResponse(
          description = description,
          unknownFields = unknownFields
        )
      }

      // Redaction passes the description through its own adapter's redact and discards unknown
      // fields.
      override fun redact(value: ConsumerClosingResponse): ConsumerClosingResponse =
          value.copy(
        description = value.description?.let(SessionDescription.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
