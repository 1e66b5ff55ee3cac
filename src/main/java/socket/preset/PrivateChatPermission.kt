/*
 * Carries four optional boolean flags, can_send, can_receive, text and files, as a Wire protobuf
 * message encoded in proto3 format by the companion ADAPTER. The constructor and copy create
 * instances, and decode rebuilds them from bytes. encodedSize and the two encode methods write
 * back only the flags that are non-null, together with any preserved unknown field bytes. Because
 * every flag is nullable, "not sent" stays distinguishable from false in equality, hashing,
 * printing and encoding.
 */
package socket.preset

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * User messaging permissions
 */
public class PrivateChatPermission(
  @field:com.squareup.wire.WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canSend",
  )
  val can_send: Boolean? = null,
  @field:com.squareup.wire.WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canReceive",
  )
  val can_receive: Boolean? = null,
  @field:com.squareup.wire.WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
  )
  val text: Boolean? = null,
  @field:com.squareup.wire.WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
  )
  val files: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PrivateChatPermission, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin and always throws an AssertionError, so new values have to come from the
   * constructor or copy.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PrivateChatPermission) return false
    // Comparison starts with the retained unknown bytes and then the four flags, and a null flag
    // is not equal to false.
    if (unknownFields != other.unknownFields) return false
    if (can_send != other.can_send) return false
    if (can_receive != other.can_receive) return false
    if (text != other.text) return false
    if (files != other.files) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is stored in the inherited cache field after the first call, and 0 marks it as
    // uncomputed, so a hash that comes out as 0 is simply recomputed each time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (can_send?.hashCode() ?: 0)
      result = result * 37 + (can_receive?.hashCode() ?: 0)
      result = result * 37 + (text?.hashCode() ?: 0)
      result = result * 37 + (files?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Only non-null flags appear, in tag order. For example, text = true and files = false prints as
   * PrivateChatPermission{text=true, files=false}, and all null prints as PrivateChatPermission{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (can_send != null) result += """can_send=$can_send"""
    if (can_receive != null) result += """can_receive=$can_receive"""
    if (text != null) result += """text=$text"""
    if (files != null) result += """files=$files"""
    return result.joinToString(prefix = "PrivateChatPermission{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep this instance's values, so copy(files = null) clears just that flag.
   */
  public fun copy(
    can_send: Boolean? = this.can_send,
    can_receive: Boolean? = this.can_receive,
    text: Boolean? = this.text,
    files: Boolean? = this.files,
    unknownFields: ByteString = this.unknownFields,
  ): PrivateChatPermission = PrivateChatPermission(can_send, can_receive, text, files, unknownFields)

  public companion object {
    // A single adapter is shared by all instances and fixes the type URL and the length-delimited
    // framing used when this message is nested in another.
    public val ADAPTER: ProtoAdapter<PrivateChatPermission> = object :
        ProtoAdapter<PrivateChatPermission>(
      FieldEncoding.LENGTH_DELIMITED, 
      PrivateChatPermission::class, 
      "type.googleapis.com/socket.preset.PrivateChatPermission", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      // Each set flag costs two bytes, one for the key and one for the value, and each null flag
      // costs 0. For example, can_send = true with text = false gives 4 bytes plus the unknown
      // bytes.
      override fun encodedSize(`value`: PrivateChatPermission): Int = 0 +
          ProtoAdapter.BOOL.encodedSizeWithTag(1, value.can_send) +
          ProtoAdapter.BOOL.encodedSizeWithTag(2, value.can_receive) +
          ProtoAdapter.BOOL.encodedSizeWithTag(3, value.text) +
          ProtoAdapter.BOOL.encodedSizeWithTag(4, value.files) + value.unknownFields.size

      override fun encode(writer: ProtoWriter, `value`: PrivateChatPermission) {
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_send)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_receive)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.text)
        ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.files)
        writer.writeBytes(value.unknownFields)
      }

      // Writing proceeds from the back of the buffer, so this order, unknown bytes first and then
      // tags 4 down to 1, reproduces the forward layout.
      override fun encode(writer: ReverseProtoWriter, `value`: PrivateChatPermission) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.files)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.text)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_receive)
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_send)
      }

      override fun decode(reader: ProtoReader): PrivateChatPermission {
        var can_send: Boolean? = null
        var can_receive: Boolean? = null
        var text: Boolean? = null
        var files: Boolean? = null
        // Locals start as null, so a flag missing from the input stays null. If a tag repeats, its
        // last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> can_send = ProtoAdapter.BOOL.decode(reader)
            2 -> can_receive = ProtoAdapter.BOOL.decode(reader)
            3 -> text = ProtoAdapter.BOOL.decode(reader)
            // Any tag other than 1 to 4 falls through to readUnknownField, and its bytes end up in
            // the returned unknownFields.
            4 -> files = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PrivateChatPermission(
          can_send = can_send,
          can_receive = can_receive,
          text = text,
          files = files,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared, and all four flags pass through unchanged.
      override fun redact(`value`: PrivateChatPermission): PrivateChatPermission = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixes the Java serialization version id for this class.
    private const val serialVersionUID: Long = 0L
  }
}
