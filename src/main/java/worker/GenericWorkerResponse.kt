/*
 * Models the single reply type of the worker service. It is a proto3 message with a success flag,
 * a text message and an opaque byte payload, and it keeps any unrecognized field bytes. Value
 * semantics (equality, hashing, copy) cover all four parts, and the text form shows the three
 * declared fields. The companion ADAPTER encodes and decodes it: fields at their default (false,
 * "", empty bytes) are never written, and an absent field decodes back to that default. The
 * adapter's size calculation and both encoders must stay in step, since output buffers are sized
 * from encodedSize.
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
 * Generic Response Message
 */
class GenericWorkerResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val success: Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val message: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    declaredName = "data",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val data_: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GenericWorkerResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Hidden from Kotlin, and the body always throws. Use the constructor or copy.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GenericWorkerResponse) return false
    // Unknown field bytes take part in equality, so replies that differ only in unrecognized data
    // compare unequal.
    if (unknownFields != other.unknownFields) return false
    if (success != other.success) return false
    if (message != other.message) return false
    // ByteString equality compares contents, not identity.
    if (data_ != other.data_) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached once computed. A stored 0 counts as not computed, so that value is
    // recomputed every time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Fields fold in declaration order as result * 37 + field hash. Reordering these lines
      // changes the hash but not equality.
      result = result * 37 + success.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + data_.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """success=$success"""
    // Only the message text goes through sanitize. data_ is printed with the ByteString's own
    // toString, and unknownFields is omitted.
    result += """message=${sanitize(message)}"""
    result += """data_=$data_"""
    return result.joinToString(prefix = "GenericWorkerResponse{", separator = ", ", postfix = "}")
  }

  fun copy(
    success: Boolean = this.success,
    message: String = this.message,
    data_: ByteString = this.data_,
    unknownFields: ByteString = this.unknownFields,
  ): GenericWorkerResponse = GenericWorkerResponse(success, message, data_, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    // This adapter is handed to the Message base constructor and is also what the gRPC client uses
    // to decode replies.
    val ADAPTER: ProtoAdapter<GenericWorkerResponse> = object :
        ProtoAdapter<GenericWorkerResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GenericWorkerResponse::class, 
      "type.googleapis.com/worker.GenericWorkerResponse", 
      Syntax.PROTO_3, 
      null, 
      "worker/worker.proto"
    ) {
      override fun encodedSize(`value`: GenericWorkerResponse): Int {
        var size = value.unknownFields.size
        // A true flag costs 2 bytes: a key byte for tag 1 as a varint, plus the value 1. A false
        // flag costs nothing because it is skipped.
        if (value.success != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.success)
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.message)
        // The payload is compared against ByteString.EMPTY, so a zero-length payload is omitted
        // exactly like a missing one.
        if (value.data_ != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3,
            value.data_)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GenericWorkerResponse) {
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.data_)
        // Unknown bytes are appended last, which preserves fields from a newer schema across a
        // decode and re-encode.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GenericWorkerResponse) {
        // The reverse writer prepends, so writing unknown bytes first and tag 1 last yields the
        // same order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.data_)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
        if (value.success != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.success)
      }

      override fun decode(reader: ProtoReader): GenericWorkerResponse {
        var success: Boolean = false
        var message: String = ""
        var data_: ByteString = ByteString.EMPTY
        // Tags 1 to 3 overwrite their defaults as they are read. Any other tag is kept as unknown
        // bytes, and if a tag repeats the last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> success = ProtoAdapter.BOOL.decode(reader)
            2 -> message = ProtoAdapter.STRING.decode(reader)
            3 -> data_ = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GenericWorkerResponse(
          success = success,
          message = message,
          data_ = data_,
          unknownFields = unknownFields
        )
      }

      // Redaction strips only the unknown bytes and leaves success, message and data_ as they are.
      override fun redact(`value`: GenericWorkerResponse): GenericWorkerResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
