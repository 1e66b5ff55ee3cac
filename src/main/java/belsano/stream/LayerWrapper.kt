/*
 * Pairs a uint32 layer id, an optional nested Layer message and a recording id string in one
 * proto3 message, encoded and decoded through the companion ADAPTER. The two scalar fields are
 * written only when they differ from 0 or the empty string, and layer only when it is non-null. A
 * default value therefore sends no bytes and decodes back to the same default. The nested layer is
 * sized, written, read and redacted through Layer.ADAPTER. Unknown fields collected while decoding
 * are kept in unknownFields and written back after the known fields.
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
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * jsonName maps layer_id to layerId and recording_id to recordingId in JSON, and OMIT_IDENTITY
 * marks each field as skipped at its default value.
 */
class LayerWrapper(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "layerId",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val layer_id: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "belsano.stream.Layer#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val layer: Layer? = null,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "recordingId",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val recording_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LayerWrapper, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LayerWrapper) return false
    // All three fields and the unknown bytes must match, and layer is compared with Layer's own
    // equals, with two nulls counting as equal.
    if (unknownFields != other.unknownFields) return false
    if (layer_id != other.layer_id) return false
    if (layer != other.layer) return false
    if (recording_id != other.recording_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Computed once and cached in super.hashCode, and a real hash of 0 is recomputed on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + layer_id.hashCode()
      // A null layer adds 0 to the hash.
      result = result * 37 + (layer?.hashCode() ?: 0)
      result = result * 37 + recording_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // layer_id and recording_id are printed even at their defaults, layer only when set, and
    // recording_id goes through sanitize first.
    result += """layer_id=$layer_id"""
    if (layer != null) result += """layer=$layer"""
    result += """recording_id=${sanitize(recording_id)}"""
    return result.joinToString(prefix = "LayerWrapper{", separator = ", ", postfix = "}")
  }

  fun copy(
    layer_id: Int = this.layer_id,
    layer: Layer? = this.layer,
    recording_id: String = this.recording_id,
    unknownFields: ByteString = this.unknownFields,
  ): LayerWrapper = LayerWrapper(layer_id, layer, recording_id, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<LayerWrapper> = object : ProtoAdapter<LayerWrapper>(
      FieldEncoding.LENGTH_DELIMITED, 
      LayerWrapper::class, 
      "type.googleapis.com/belsano.stream.LayerWrapper", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      override fun encodedSize(value: LayerWrapper): Int {
        var size = value.unknownFields.size
        // The conditions here must match those in both encode methods, or the length prefix
        // written for an enclosing message would be wrong; layer_id 5, for example, adds one tag
        // byte and one varint byte.
        if (value.layer_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.layer_id)
        if (value.layer != null) size += Layer.ADAPTER.encodedSizeWithTag(2, value.layer)
        if (value.recording_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.recording_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LayerWrapper) {
        if (value.layer_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.layer_id)
        if (value.layer != null) Layer.ADAPTER.encodeWithTag(writer, 2, value.layer)
        if (value.recording_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.recording_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: LayerWrapper) {
        // Fields are written in the order 3, 2, 1 because this writer prepends, so the bytes read
        // as fields 1, 2, 3 followed by the unknown fields.
        writer.writeBytes(value.unknownFields)
        if (value.recording_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.recording_id)
        if (value.layer != null) Layer.ADAPTER.encodeWithTag(writer, 2, value.layer)
        if (value.layer_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.layer_id)
      }

      override fun decode(reader: ProtoReader): LayerWrapper {
        // These start at the field defaults, so any field missing from the input keeps its
        // default.
        var layer_id: Int = 0
        var layer: Layer? = null
        var recording_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> layer_id = ProtoAdapter.UINT32.decode(reader)
            // If tag 2 occurs more than once, the last Layer read replaces the earlier one instead
            // of being merged with it.
            2 -> layer = Layer.ADAPTER.decode(reader)
            3 -> recording_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LayerWrapper(
          layer_id = layer_id,
          layer = layer,
          recording_id = recording_id,
          unknownFields = unknownFields
        )
      }

      // The nested layer is redacted by Layer.ADAPTER and the unknown bytes are dropped, while
      // layer_id and recording_id are kept.
      override fun redact(value: LayerWrapper): LayerWrapper = value.copy(
        layer = value.layer?.let(Layer.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
