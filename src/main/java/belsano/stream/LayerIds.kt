/*
 * Holds a list of unsigned 32-bit ids as a proto3 message and converts it to and from protobuf
 * bytes through the companion ADAPTER. Encoding writes field 1 as one packed block and then any
 * unknown fields kept from decoding. The reverse-writer path emits the same parts in the opposite
 * call order. Decoding appends one id each time the tag-1 branch runs, so ids spread over several
 * occurrences of field 1 end up in one list. equals, hashCode and toString all take ids together
 * with unknownFields.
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
import com.squareup.wire.internal.immutableCopyOf
import kotlin.DeprecationLevel
import okio.ByteString

class LayerIds(
  ids: List<Int> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LayerIds, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.PACKED,
  )
  /**
   * Ids are uint32 on the wire but held as Kotlin Int, so a value above Int.MAX_VALUE such as
   * 4294967295 reads back as -1.
   */
  val ids: List<Int> = immutableCopyOf("ids", ids)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so callers build changed values with copy instead.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LayerIds) return false
    if (unknownFields != other.unknownFields) return false
    if (ids != other.ids) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in super.hashCode, and 0 means not yet computed, so a message whose hash
    // really is 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ids.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so an empty message prints as LayerIds{}.
    if (ids.isNotEmpty()) result += """ids=$ids"""
    return result.joinToString(prefix = "LayerIds{", separator = ", ", postfix = "}")
  }

  fun copy(ids: List<Int> = this.ids, unknownFields: ByteString = this.unknownFields): LayerIds = LayerIds(ids, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<LayerIds> = object : ProtoAdapter<LayerIds>(
      FieldEncoding.LENGTH_DELIMITED, 
      LayerIds::class, 
      "type.googleapis.com/belsano.stream.LayerIds", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      override fun encodedSize(value: LayerIds): Int {
        var size = value.unknownFields.size
        // Counts tag, length prefix and each varint; for example ids [1, 300] take 1 + 2 payload
        // bytes plus one tag byte and one length byte, 5 in all.
        size += ProtoAdapter.UINT32.asPacked().encodedSizeWithTag(1, value.ids)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LayerIds) {
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 1, value.ids)
        // Unknown fields go after the known field, so data kept by decode is written back out.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: LayerIds) {
        // Written first here because this writer fills from the end, so the unknown bytes still
        // land after field 1.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 1, value.ids)
      }

      override fun decode(reader: ProtoReader): LayerIds {
        var ids: MutableList<Int>? = null
        // The ByteString returned holds every field passed to readUnknownField, which are all tags
        // other than 1.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> {
              // The list is created only when field 1 first appears, and orEmpty below covers the
              // case where it never does.
              if (ids == null) {
                // Presize from the minimum number of bytes left in the field.
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 1)
                  .coerceAtMost(Int.MAX_VALUE.toLong())
                  .toInt()
                // Each uint32 varint takes at least one byte, so the remaining byte count is an
                // upper bound on the element count, capped to the Int range.
                ids = ArrayList(initialCapacity)
              }
              ids!!.add(ProtoAdapter.UINT32.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return LayerIds(
          ids = ids.orEmpty(),
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared, and the ids are kept as they are.
      override fun redact(value: LayerIds): LayerIds = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
