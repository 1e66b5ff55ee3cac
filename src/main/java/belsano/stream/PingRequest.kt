/*
 * Models a ping message with no declared fields. Its only content is the unknown fields kept from
 * decoding, and the ADAPTER writes those bytes back unchanged. Equality and hashing depend on
 * those bytes alone, so two pings match exactly when they carried the same unknown data.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class PingRequest(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PingRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError. It is hidden from Kotlin, and copy is the way to get a changed
   * instance.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PingRequest) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages with fields; the hash is that of the unknown bytes only.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The list is never filled, so the text is always "PingRequest{}", whatever unknown bytes the
    // instance holds.
    return result.joinToString(prefix = "PingRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(unknownFields: ByteString = this.unknownFields): PingRequest =
      PingRequest(unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PingRequest> = object : ProtoAdapter<PingRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      PingRequest::class, 
      "type.googleapis.com/belsano.stream.PingRequest", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      public override fun encodedSize(`value`: PingRequest): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PingRequest) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PingRequest) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PingRequest {
        // Every tag goes to readUnknownField, so any field in the input is kept as unknown bytes
        // rather than dropped, and re-encoding writes it back.
        val unknownFields = reader.forEachTag(reader::readUnknownField) 
        return PingRequest(
          unknownFields = unknownFields
        )
      }

      // With no declared fields, the redacted copy equals a fresh PingRequest().
      public override fun redact(`value`: PingRequest): PingRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
