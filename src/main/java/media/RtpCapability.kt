/*
 * Holds an immutable protobuf message with two repeated lists, codecs and header extensions, plus
 * a Wire adapter that sizes, encodes, decodes and redacts it. The constructor stores both lists
 * through Wire's immutableCopyOf, so the fields are read-only lists. Decoding appends each tag-1
 * and tag-2 entry in arrival order, keeps unrecognized tags as raw bytes, and then builds the
 * message through that same constructor. Equality and the cached hash both include those unknown
 * bytes, so two messages that differ only in unrecognized fields are not equal.
 */
package media

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

public class RtpCapability(
  codecs: List<Codec> = emptyList(),
  header_extensions: List<HeaderExtension> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RtpCapability, Nothing>(ADAPTER, unknownFields) {
  /**
   * Tag 1, repeated: each Codec is written as its own tag-1 entry, and an empty list writes
   * nothing at all.
   */
  @field:WireField(
    tag = 1,
    adapter = "media.Codec#ADAPTER",
    label = WireField.Label.REPEATED
  )
  public val codecs: List<Codec> = immutableCopyOf("codecs", codecs)

  /**
   * Tag 2, repeated; JSON uses the key headerExtensions while the Kotlin property keeps the
   * snake_case name.
   */
  @field:WireField(
    tag = 2,
    adapter = "media.HeaderExtension#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "headerExtensions"
  )
  public val header_extensions: List<HeaderExtension> = immutableCopyOf("header_extensions",
      header_extensions)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin callers and always throws; derive a changed message with copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RtpCapability) return false
    if (unknownFields != other.unknownFields) return false
    if (codecs != other.codecs) return false
    if (header_extensions != other.header_extensions) return false
    return true
  }

  /**
   * Caches the hash in the inherited hashCode field, where 0 means not yet computed, so a message
   * whose hash really is 0 is recomputed on every call. With part hashes u, c and h the result is
   * (u*37 + c)*37 + h.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + codecs.hashCode()
      result = result * 37 + header_extensions.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Empty lists are left out, so a message with no codecs and no header extensions prints as
   * RtpCapability{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (codecs.isNotEmpty()) result += """codecs=$codecs"""
    if (header_extensions.isNotEmpty()) result += """header_extensions=$header_extensions"""
    return result.joinToString(prefix = "RtpCapability{", separator = ", ", postfix = "}")
  }

  public fun copy(
    codecs: List<Codec> = this.codecs,
    header_extensions: List<HeaderExtension> = this.header_extensions,
    unknownFields: ByteString = this.unknownFields
  ): RtpCapability = RtpCapability(codecs, header_extensions, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RtpCapability> = object : ProtoAdapter<RtpCapability>(
      FieldEncoding.LENGTH_DELIMITED, 
      RtpCapability::class, 
      "type.googleapis.com/media.RtpCapability", 
      PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      // Adds the unknown bytes to each repeated field's tagged size. This must match what encode
      // writes, because the total is used as the length prefix when this message is nested in
      // another.
      override fun encodedSize(`value`: RtpCapability): Int {
        var size = value.unknownFields.size
        size += Codec.ADAPTER.asRepeated().encodedSizeWithTag(1, value.codecs)
        size += HeaderExtension.ADAPTER.asRepeated().encodedSizeWithTag(2,
            value.header_extensions)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: RtpCapability) {
        Codec.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.codecs)
        HeaderExtension.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.header_extensions)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the unknown bytes, tag 2 and tag 1
      // are emitted in the opposite order to the forward encode to give the same byte layout.
      override fun encode(writer: ReverseProtoWriter, `value`: RtpCapability) {
        writer.writeBytes(value.unknownFields)
        HeaderExtension.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.header_extensions)
        Codec.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.codecs)
      }

      // Entries of the two fields may arrive interleaved; each one is appended, so the order
      // within a field is kept. forEachTag returns the bytes of every field passed to
      // readUnknownField.
      override fun decode(reader: ProtoReader): RtpCapability {
        var codecs = mutableListOf<Codec>()
        var header_extensions = mutableListOf<HeaderExtension>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> codecs.add(Codec.ADAPTER.decode(reader))
            2 -> header_extensions.add(HeaderExtension.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RtpCapability(
          codecs = codecs,
          header_extensions = header_extensions,
          unknownFields = unknownFields
        )
      }

      // Redacts every element with its own adapter and drops the unknown bytes entirely.
      override fun redact(`value`: RtpCapability): RtpCapability = value.copy(
        codecs = value.codecs.redactElements(Codec.ADAPTER),
        header_extensions = value.header_extensions.redactElements(HeaderExtension.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
