/*
 * Represents a codec description as a proto3 message, with a Wire ProtoAdapter that sizes,
 * encodes, decodes and redacts it. channels and sdp_fmtp_line are optional and are written
 * whenever they are non-null. clock_rate and mime_type are skipped on the wire when they hold
 * their defaults, 0 and the empty string. Bytes for tags the decoder does not know are kept in
 * unknownFields, written back on encode and counted in equality and hashing. Instances are
 * immutable, and copy builds changed ones.
 */
package media

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

class Codec(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
  )
  val channels: Int? = null,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clockRate",
  )
  val clock_rate: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "mimeType",
  )
  val mime_type: String = "",
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "sdpFmtpLine",
  )
  val sdp_fmtp_line: String? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Codec, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Kotlin callers use copy instead; calling this always throws AssertionError.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Codec) return false
    // unknownFields take part in equality, so two messages with the same known fields but
    // different unrecognized bytes are unequal.
    if (unknownFields != other.unknownFields) return false
    if (channels != other.channels) return false
    if (clock_rate != other.clock_rate) return false
    if (mime_type != other.mime_type) return false
    if (sdp_fmtp_line != other.sdp_fmtp_line) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field inherited from Message, and 0 means not yet computed, so a
    // message whose hash really is 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null channels hashes through Kotlin's null-safe hashCode and contributes 0.
      result = result * 37 + channels.hashCode()
      result = result * 37 + clock_rate.hashCode()
      result = result * 37 + mime_type.hashCode()
      result = result * 37 + sdp_fmtp_line.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null optional fields are left out of the text, while clock_rate and mime_type always appear,
    // e.g. Codec{clock_rate=48000, mime_type=audio/opus}.
    if (channels != null) result += """channels=$channels"""
    result += """clock_rate=$clock_rate"""
    result += """mime_type=${sanitize(mime_type)}"""
    if (sdp_fmtp_line != null) result += """sdp_fmtp_line=${sanitize(sdp_fmtp_line)}"""
    return result.joinToString(prefix = "Codec{", separator = ", ", postfix = "}")
  }

  fun copy(
    channels: Int? = this.channels,
    clock_rate: Int = this.clock_rate,
    mime_type: String = this.mime_type,
    sdp_fmtp_line: String? = this.sdp_fmtp_line,
    unknownFields: ByteString = this.unknownFields,
  ): Codec = Codec(channels, clock_rate, mime_type, sdp_fmtp_line, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<Codec> = object : ProtoAdapter<Codec>(
      FieldEncoding.LENGTH_DELIMITED, 
      Codec::class, 
      "type.googleapis.com/media.Codec", 
      Syntax.PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      override fun encodedSize(value: Codec): Int {
        var size = value.unknownFields.size
        // encodedSizeWithTag adds nothing for a null channels, which matches encode writing
        // nothing for null.
        size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.channels)
        // These zero and empty checks must mirror encode exactly; if they differed, the computed
        // size would not match the bytes written.
        if (value.clock_rate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.clock_rate)
        if (value.mime_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.mime_type)
        size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.sdp_fmtp_line)
        return size
      }

      override fun encode(writer: ProtoWriter, value: Codec) {
        ProtoAdapter.INT32.encodeWithTag(writer, 1, value.channels)
        if (value.clock_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.clock_rate)
        if (value.mime_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.mime_type)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sdp_fmtp_line)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so it emits unknownFields first and then the fields
      // in descending tag order, giving the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: Codec) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.sdp_fmtp_line)
        if (value.mime_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.mime_type)
        if (value.clock_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.clock_rate)
        ProtoAdapter.INT32.encodeWithTag(writer, 1, value.channels)
      }

      override fun decode(reader: ProtoReader): Codec {
        var channels: Int? = null
        var clock_rate: Int = 0
        var mime_type: String = ""
        var sdp_fmtp_line: String? = null
        // forEachTag returns the bytes gathered by readUnknownField, and a tag seen twice
        // overwrites the earlier value, so the last one wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> channels = ProtoAdapter.INT32.decode(reader)
            2 -> clock_rate = ProtoAdapter.INT32.decode(reader)
            3 -> mime_type = ProtoAdapter.STRING.decode(reader)
            4 -> sdp_fmtp_line = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Codec(
          channels = channels,
          clock_rate = clock_rate,
          mime_type = mime_type,
          sdp_fmtp_line = sdp_fmtp_line,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields; no field is marked as redacted, so all known values
      // are kept.
      override fun redact(value: Codec): Codec = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
