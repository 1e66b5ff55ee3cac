/*
 * Models the reply to a ping, carrying one Boolean success flag plus any unknown fields from
 * decoding. The ADAPTER writes the flag as tag 1 only when it is true and writes the unknown bytes
 * as they were read. Decoding starts the flag at false and sets it when tag 1 appears. Equality
 * and the cached hash cover both the flag and the unknown bytes.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString

/**
 * success is labelled OMIT_IDENTITY, so false, the proto3 default, is never written, and a missing
 * field reads back as false.
 */
public class PongResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val success: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PongResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError; Kotlin callers use copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PongResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (success != other.success) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the inherited field, and zero means not computed. For success = true
    // and unknown-field hash u, the result is u*37 + 1231, the JVM hash of true.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + success.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike the options in Output, success is printed even when false, for example
    // "PongResponse{success=false}".
    result += """success=$success"""
    return result.joinToString(prefix = "PongResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(success: Boolean = this.success, unknownFields: ByteString =
      this.unknownFields): PongResponse = PongResponse(success, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PongResponse> = object : ProtoAdapter<PongResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      PongResponse::class, 
      "type.googleapis.com/belsano.stream.PongResponse", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      public override fun encodedSize(`value`: PongResponse): Int {
        var size = value.unknownFields.size
        // For true this adds one tag byte and one value byte; for false it adds nothing, matching
        // what encode writes.
        if (value.success != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.success)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PongResponse) {
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PongResponse) {
        writer.writeBytes(value.unknownFields)
        // Unknown bytes are written first because the reverse writer builds its output from the
        // end, so they still follow tag 1 in the final bytes.
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
      }

      public override fun decode(reader: ProtoReader): PongResponse {
        // Starts at false, so a message without tag 1 decodes the same as one sent with success =
        // false.
        var success: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> success = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PongResponse(
          success = success,
          unknownFields = unknownFields
        )
      }

      // success is copied unchanged, and only the unknown bytes are dropped.
      public override fun redact(`value`: PongResponse): PongResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
