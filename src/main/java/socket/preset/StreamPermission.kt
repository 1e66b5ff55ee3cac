/*
 * Holds two optional permission values for a stream, one for producing and one for consuming, as
 * an immutable proto3 message that the companion ADAPTER turns to and from bytes. The adapter does
 * all sizing, encoding, decoding and redaction, while the class supplies value equality, a cached
 * hash, a readable string and copy. Bytes for tags the decoder does not know, and enum numbers
 * outside StreamPermissionType, are kept in unknownFields. They are written back after the known
 * fields, so a decode and encode round trip keeps them.
 */
package socket.preset

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString

public class StreamPermission(
  @field:WireField(
    tag = 1,
    adapter = "socket.preset.StreamPermissionType#ADAPTER",
    jsonName = "canProduce",
  )
  public val can_produce: StreamPermissionType? = null,
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.StreamPermissionType#ADAPTER",
    jsonName = "canConsume",
  )
  public val can_consume: StreamPermissionType? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StreamPermission, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so a changed instance has to come from copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StreamPermission) return false
    // Kept bytes take part in equality, so two messages with the same permissions but different
    // unknownFields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (can_produce != other.can_produce) return false
    if (can_consume != other.can_consume) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode field caches the result, and 0 means not yet computed, so a message
    // whose hash really is 0 recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (can_produce?.hashCode() ?: 0)
      result = result * 37 + (can_consume?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null fields are left out, so a message with neither field set prints as StreamPermission{}.
    if (can_produce != null) result += """can_produce=$can_produce"""
    if (can_consume != null) result += """can_consume=$can_consume"""
    return result.joinToString(prefix = "StreamPermission{", separator = ", ", postfix = "}")
  }

  public fun copy(
    can_produce: StreamPermissionType? = this.can_produce,
    can_consume: StreamPermissionType? = this.can_consume,
    unknownFields: ByteString = this.unknownFields,
  ): StreamPermission = StreamPermission(can_produce, can_consume, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<StreamPermission> = object : ProtoAdapter<StreamPermission>(
      FieldEncoding.LENGTH_DELIMITED, 
      StreamPermission::class, 
      "type.googleapis.com/socket.preset.StreamPermission", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      // The sum has to match exactly what encode writes, because an enclosing message uses this
      // size as the length prefix for these bytes.
      public override fun encodedSize(`value`: StreamPermission): Int = 
        StreamPermissionType.ADAPTER.encodedSizeWithTag(1, value.can_produce) +
        StreamPermissionType.ADAPTER.encodedSizeWithTag(2, value.can_consume) +
        value.unknownFields.size

      public override fun encode(writer: ProtoWriter, `value`: StreamPermission) {
        StreamPermissionType.ADAPTER.encodeWithTag(writer, 1, value.can_produce)
        StreamPermissionType.ADAPTER.encodeWithTag(writer, 2, value.can_consume)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer back to front, so the steps run in the opposite order
      // to the forward encoder and the final bytes come out the same.
      public override fun encode(writer: ReverseProtoWriter, `value`: StreamPermission) {
        writer.writeBytes(value.unknownFields)
        StreamPermissionType.ADAPTER.encodeWithTag(writer, 2, value.can_consume)
        StreamPermissionType.ADAPTER.encodeWithTag(writer, 1, value.can_produce)
      }

      public override fun decode(reader: ProtoReader): StreamPermission {
        var can_produce: StreamPermissionType? = null
        var can_consume: StreamPermissionType? = null
        // Unrecognized enum values are kept as unknown varint fields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Example: tag 1 carrying 7 leaves can_produce null and keeps 7 to be written again
            // under tag 1. If a tag appears twice, the later value replaces the earlier one.
            1 -> try { can_produce = StreamPermissionType.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try { can_consume = StreamPermissionType.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StreamPermission(
          can_produce = can_produce,
          can_consume = can_consume,
          unknownFields = unknownFields
        )
      }

      // Only the kept unknown bytes are dropped; both permission values pass through unchanged.
      public override fun redact(`value`: StreamPermission): StreamPermission = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
