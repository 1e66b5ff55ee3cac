/*
 * Holds three optional on/off session flags as an immutable protobuf message, and the companion
 * ADAPTER converts it to and from the proto3 wire format. Sizing and encoding skip each null flag.
 * Decoding leaves any absent tag null. Bytes under tags other than 1 to 3 are kept in
 * unknownFields and written back after the known fields. equals and hashCode cover the flags and
 * unknownFields, while toString shows only the flags.
 */
package ai.gateway

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import kotlin.DeprecationLevel
import okio.ByteString

public class SessionSettings(
  record_on_start: Boolean? = null,
  livestream_on_start: Boolean? = null,
  summarize_on_end: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SessionSettings, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "recordOnStart",
  )
  /**
   * Null means the flag was never set, which differs from false: a non-null false is still encoded
   * and comes back as false.
   */
  public val record_on_start: Boolean? = record_on_start

  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "livestreamOnStart",
  )
  public val livestream_on_start: Boolean? = livestream_on_start

  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "summarizeOnEnd",
  )
  public val summarize_on_end: Boolean? = summarize_on_end

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and the HIDDEN level keeps Kotlin callers from seeing it, so changed values are
   * made with copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SessionSettings) return false
    // Preserved unknown bytes count toward equality, so two messages with the same flags but
    // different unrecognized fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (record_on_start != other.record_on_start) return false
    if (livestream_on_start != other.livestream_on_start) return false
    if (summarize_on_end != other.summarize_on_end) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result with 0 meaning not yet computed, so a hash that happens to
    // come out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding, so field order matters. A null flag adds 0, and
      // true and false add their Boolean hash codes, 1231 and 1237.
      result = result * 37 + record_on_start.hashCode()
      result = result * 37 + livestream_on_start.hashCode()
      result = result * 37 + summarize_on_end.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null flags are left out, so SessionSettings(record_on_start = true) prints
    // SessionSettings{record_on_start=true} and a message with no flags prints SessionSettings{}.
    if (record_on_start != null) result += """record_on_start=$record_on_start"""
    if (livestream_on_start != null) result += """livestream_on_start=$livestream_on_start"""
    if (summarize_on_end != null) result += """summarize_on_end=$summarize_on_end"""
    return result.joinToString(prefix = "SessionSettings{", separator = ", ", postfix = "}")
  }

  public fun copy(
    record_on_start: Boolean? = this.record_on_start,
    livestream_on_start: Boolean? = this.livestream_on_start,
    summarize_on_end: Boolean? = this.summarize_on_end,
    unknownFields: ByteString = this.unknownFields,
  ): SessionSettings = SessionSettings(record_on_start, livestream_on_start, summarize_on_end,
      unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<SessionSettings> = object : ProtoAdapter<SessionSettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      SessionSettings::class, 
      "type.googleapis.com/ai.gateway.SessionSettings", 
      Syntax.PROTO_3, 
      null, 
      "ai/gateway.proto"
    ) {
      override fun encodedSize(value: SessionSettings): Int {
        // Starts from the raw unknown bytes, then adds two bytes (one key, one value) for each
        // non-null flag. With all three set and no unknown bytes, the size is 6.
        var size = value.unknownFields.size
        size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.record_on_start)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.livestream_on_start)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.summarize_on_end)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SessionSettings) {
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.record_on_start)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.livestream_on_start)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.summarize_on_end)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer fills its buffer from the end, so fields go in the opposite order here to
      // yield the same layout as the forward encode: tags 1 to 3, then unknown bytes.
      override fun encode(writer: ReverseProtoWriter, value: SessionSettings) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.summarize_on_end)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.livestream_on_start)
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.record_on_start)
      }

      override fun decode(reader: ProtoReader): SessionSettings {
        var record_on_start: Boolean? = null
        var livestream_on_start: Boolean? = null
        var summarize_on_end: Boolean? = null
        // forEachTag visits every field and returns the bytes gathered by readUnknownField. If a
        // tag appears twice, the later value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> record_on_start = ProtoAdapter.BOOL.decode(reader)
            2 -> livestream_on_start = ProtoAdapter.BOOL.decode(reader)
            3 -> summarize_on_end = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SessionSettings(
          record_on_start = record_on_start,
          livestream_on_start = livestream_on_start,
          summarize_on_end = summarize_on_end,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so only the preserved unknown bytes are dropped and the
      // three flags stay as they were.
      override fun redact(value: SessionSettings): SessionSettings = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
