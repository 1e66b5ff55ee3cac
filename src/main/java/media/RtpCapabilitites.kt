/*
 * Pairs an optional audio and an optional video RtpCapability in one proto3 message and converts
 * it to and from the wire format through ADAPTER. Each side is written only when non-null, and
 * RtpCapability.ADAPTER encodes, decodes and redacts it, so this class only routes the two values
 * by tag. Unknown tags are kept in unknownFields and written back after the known fields.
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
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Both values are nullable, and null means that side is absent, so nothing is written for it.
 */
class RtpCapabilitites(
  @field:WireField(
    tag = 1,
    adapter = "media.RtpCapability#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  val audio: RtpCapability? = null,
  @field:WireField(
    tag = 2,
    adapter = "media.RtpCapability#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  val video: RtpCapability? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RtpCapabilitites, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Nested values are compared with their own equals, and unknownFields also counts toward
   * equality.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RtpCapabilitites) return false
    if (unknownFields != other.unknownFields) return false
    if (audio != other.audio) return false
    if (video != other.video) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is stored in the base class after the first computation, and 0 means not yet
    // computed, so a hash that really is 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (audio?.hashCode() ?: 0)
      result = result * 37 + (video?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Absent sides are skipped, so an instance with neither side prints RtpCapabilitites{}.
    audio?.let { result += """audio=$it""" }
    video?.let { result += """video=$it""" }
    return result.joinToString(prefix = "RtpCapabilitites{", separator = ", ", postfix = "}")
  }

  fun copy(
    audio: RtpCapability? = this.audio,
    video: RtpCapability? = this.video,
    unknownFields: ByteString = this.unknownFields
  ): RtpCapabilitites = RtpCapabilitites(audio, video, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RtpCapabilitites> = object : ProtoAdapter<RtpCapabilitites>(
      FieldEncoding.LENGTH_DELIMITED, 
      RtpCapabilitites::class, 
      "type.googleapis.com/media.RtpCapabilitites", 
      PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      // A present side adds its key, its length prefix and its nested size. For example, with both
      // sides null and no unknown bytes the size is 0 and encode writes nothing.
      override fun encodedSize(value: RtpCapabilitites): Int {
        var size = value.unknownFields.size
        if (value.audio != null) size += RtpCapability.ADAPTER.encodedSizeWithTag(1, value.audio)
        if (value.video != null) size += RtpCapability.ADAPTER.encodedSizeWithTag(2, value.video)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RtpCapabilitites) {
        if (value.audio != null) RtpCapability.ADAPTER.encodeWithTag(writer, 1, value.audio)
        if (value.video != null) RtpCapability.ADAPTER.encodeWithTag(writer, 2, value.video)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: RtpCapabilitites) {
        // These are written back to front, so the result matches the forward encoder: tag 1, then
        // tag 2, then the unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (value.video != null) RtpCapability.ADAPTER.encodeWithTag(writer, 2, value.video)
        if (value.audio != null) RtpCapability.ADAPTER.encodeWithTag(writer, 1, value.audio)
      }

      override fun decode(reader: ProtoReader): RtpCapabilitites {
        var audio: RtpCapability? = null
        var video: RtpCapability? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag replaces the earlier value instead of merging into it.
            1 -> audio = RtpCapability.ADAPTER.decode(reader)
            2 -> video = RtpCapability.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RtpCapabilitites(
          audio = audio,
          video = video,
          unknownFields = unknownFields
        )
      }

      // Unlike ProducerState, redaction reaches into each present side through the nested adapter
      // and then drops the unknown bytes, while null sides stay null.
      override fun redact(value: RtpCapabilitites): RtpCapabilitites = value.copy(
        audio = value.audio?.let(RtpCapability.ADAPTER::redact),
        video = value.video?.let(RtpCapability.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
