/*
 * Models a proto3 message that names a layer, gives it a file name prefix and lists nested Output
 * messages, together with the codec that reads and writes it. The wire tags are 1, 6 and 2, while
 * the constructor follows schemaIndex 0 to 2, so argument order and tag order differ. Empty
 * strings are never written, and a tag that is absent on decode leaves the default. Equality,
 * hashing and copy cover all three fields plus unknown fields, and redaction recurses into each
 * Output through its own adapter.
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
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize

import okio.ByteString

class Layer(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "layerName",
    schemaIndex = 0,
  )
  public val layer_name: String = "",
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fileNamePrefix",
    schemaIndex = 1,
  )
  public val file_name_prefix: String = "",
  outputs: List<Output> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Layer, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 2,
    adapter = "belsano.stream.Output#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  /**
   * Stored through immutableCopyOf, and each element is a nested message handled by the Output
   * adapter named in the annotation.
   */
  public val outputs: List<Output> = immutableCopyOf("outputs", outputs)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Layer) return false
    if (unknownFields != other.unknownFields) return false
    if (layer_name != other.layer_name) return false
    if (file_name_prefix != other.file_name_prefix) return false
    if (outputs != other.outputs) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // 0 means not yet computed, and the four parts fold in with multiplier 37 in declaration
    // order, starting from unknownFields.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + layer_name.hashCode()
      result = result * 37 + file_name_prefix.hashCode()
      result = result * 37 + outputs.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both strings are printed even when empty, unlike outputs, which appear only when the list is
    // non-empty.
    result += """layer_name=${sanitize(layer_name)}"""
    result += """file_name_prefix=${sanitize(file_name_prefix)}"""
    if (outputs.isNotEmpty()) result += """outputs=$outputs"""
    return result.joinToString(prefix = "Layer{", separator = ", ", postfix = "}")
  }

  public fun copy(
    layer_name: String = this.layer_name,
    file_name_prefix: String = this.file_name_prefix,
    outputs: List<Output> = this.outputs,
    unknownFields: ByteString = this.unknownFields,
  ): Layer = Layer(layer_name, file_name_prefix, outputs, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Layer> = object : ProtoAdapter<Layer>(
      FieldEncoding.LENGTH_DELIMITED, 
      Layer::class, 
      "type.googleapis.com/belsano.stream.Layer", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      override fun encodedSize(value: Layer): Int {
        var size = value.unknownFields.size
        // These empty-string checks must match those in both encode overloads, or the size would
        // disagree with the bytes written. For example, a layer_name of "ab" costs one key byte
        // (tag 1, length-delimited), one length byte and two data bytes, 4 in all. Tag 6 also fits
        // its key in one byte.
        if (value.layer_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.layer_name)
        if (value.file_name_prefix != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.file_name_prefix)
        size += Output.ADAPTER.asRepeated().encodedSizeWithTag(2, value.outputs)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Layer) {
        if (value.layer_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.layer_name)
        if (value.file_name_prefix != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.file_name_prefix)
        // Each Output becomes its own length-prefixed tag 2 entry after the strings, and an empty
        // list writes nothing.
        Output.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.outputs)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: Layer) {
        // The steps run back to front relative to the forward encode, so the finished bytes read
        // tag 1, tag 6, the tag 2 entries, then unknown fields.
        writer.writeBytes(value.unknownFields)
        Output.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.outputs)
        if (value.file_name_prefix != "") ProtoAdapter.STRING.encodeWithTag(writer, 6,
            value.file_name_prefix)
        if (value.layer_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.layer_name)
      }

      override fun decode(reader: ProtoReader): Layer {
        var layer_name: String = ""
        var file_name_prefix: String = ""
        val outputs = mutableListOf<Output>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated scalar tag overwrites the earlier value, so the last occurrence wins,
            // whereas each tag 2 appends another Output.
            1 -> layer_name = ProtoAdapter.STRING.decode(reader)
            6 -> file_name_prefix = ProtoAdapter.STRING.decode(reader)
            2 -> outputs.add(Output.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return Layer(
          layer_name = layer_name,
          file_name_prefix = file_name_prefix,
          outputs = outputs,
          unknownFields = unknownFields
        )
      }

      // Each Output is replaced by its redacted form through Output.ADAPTER, unknown fields are
      // dropped, and both strings are kept.
      override fun redact(value: Layer): Layer = value.copy(
        outputs = value.outputs.redactElements(Output.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
