/*
 * Defines an immutable proto3 reply carrying a single success flag plus any unrecognised wire
 * bytes. Its companion ADAPTER sizes, encodes, decodes and redacts it, omitting the flag when it
 * is false and carrying unknown tags through a round trip unchanged.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Success defaults to false, which is also what a message with no tag 1 decodes to, so an absent
 * flag and an explicit false cannot be told apart.
 */
public class StartRecordingResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = OMIT_IDENTITY,
  )
  public val success: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StartRecordingResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Unknown bytes count toward equality alongside the flag.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartRecordingResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (success != other.success) return false
    return true
  }

  /**
   * Cached in super.hashCode with 0 meaning uncomputed; the value is unknownFields hash * 37 plus
   * the Boolean hash.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + success.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Prints only the flag, e.g. StartRecordingResponse{success=true}; unknown bytes never appear.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """success=$success"""
    return result.joinToString(prefix = "StartRecordingResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(success: Boolean = this.success, unknownFields: ByteString = this.unknownFields):
      StartRecordingResponse = StartRecordingResponse(success, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StartRecordingResponse> = object :
        ProtoAdapter<StartRecordingResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartRecordingResponse::class, 
      "type.googleapis.com/belsano.stream.StartRecordingResponse", 
      PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      public override fun encodedSize(`value`: StartRecordingResponse): Int {
        var size = value.unknownFields.size
        // False is the proto3 default and is not written, so it adds no size; this check must
        // mirror the one in encode.
        if (value.success != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.success)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StartRecordingResponse) {
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
        writer.writeBytes(value.unknownFields)
      }

      // Reverse order of the forward encode: unknown bytes first, then tag 1, yielding the same
      // byte layout.
      public override fun encode(writer: ReverseProtoWriter, `value`: StartRecordingResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
      }

      // A repeated tag 1 keeps its last value; other tags are kept as unknownFields.
      public override fun decode(reader: ProtoReader): StartRecordingResponse {
        var success: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> success = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StartRecordingResponse(
          success = success,
          unknownFields = unknownFields
        )
      }

      // The flag is not marked for redaction, so only the unknown bytes are dropped.
      public override fun redact(`value`: StartRecordingResponse): StartRecordingResponse =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
