/*
 * Holds the immutable request message carrying a producing peer id, an optional paused flag, an
 * optional producer id and an optional preferred codec, plus the Wire adapter that sizes, encodes,
 * decodes and redacts it. The peer id is a proto3 implicit-presence string: the empty string is
 * its default and is never written, so empty and absent read back the same. The other three fields
 * are nullable and are written whenever they are non-null, so a false paused flag or an empty
 * producer id still reaches the wire and survives a round trip. Decoding fills locals tag by tag,
 * then builds the message through the constructor, keeping unknown tags as raw bytes.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import media.PreferredCodec
import okio.ByteString

/**
 * For paused, producer_id and preferred_codec, null means the field was absent; this is distinct
 * from false, an empty string or a default codec.
 */
public class ConsumePeerRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "producingPeerId"
  )
  public val producing_peer_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public val paused: Boolean? = null,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "producerId"
  )
  public val producer_id: String? = null,
  @field:WireField(
    tag = 4,
    adapter = "media.PreferredCodec#ADAPTER",
    jsonName = "preferredCodec"
  )
  public val preferred_codec: PreferredCodec? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumePeerRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConsumePeerRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (producing_peer_id != other.producing_peer_id) return false
    if (paused != other.paused) return false
    if (producer_id != other.producer_id) return false
    if (preferred_codec != other.preferred_codec) return false
    return true
  }

  /**
   * A null optional field contributes 0, the same as a value whose hash is 0; equals still tells
   * those cases apart.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + producing_peer_id.hashCode()
      result = result * 37 + (paused?.hashCode() ?: 0)
      result = result * 37 + (producer_id?.hashCode() ?: 0)
      result = result * 37 + (preferred_codec?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * producing_peer_id is always listed, even when it is empty, while null optional fields are left
   * out; both string fields pass through sanitize before printing.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """producing_peer_id=${sanitize(producing_peer_id)}"""
    if (paused != null) result += """paused=$paused"""
    if (producer_id != null) result += """producer_id=${sanitize(producer_id)}"""
    if (preferred_codec != null) result += """preferred_codec=$preferred_codec"""
    return result.joinToString(prefix = "ConsumePeerRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(
    producing_peer_id: String = this.producing_peer_id,
    paused: Boolean? = this.paused,
    producer_id: String? = this.producer_id,
    preferred_codec: PreferredCodec? = this.preferred_codec,
    unknownFields: ByteString = this.unknownFields
  ): ConsumePeerRequest = ConsumePeerRequest(producing_peer_id, paused, producer_id,
      preferred_codec, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<ConsumePeerRequest> = object : ProtoAdapter<ConsumePeerRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConsumePeerRequest::class, 
      "type.googleapis.com/media.edge.ConsumePeerRequest", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      // The empty-string check here must mirror the one in both encode methods, or the computed
      // length would disagree with the bytes actually written.
      override fun encodedSize(`value`: ConsumePeerRequest): Int {
        var size = value.unknownFields.size
        if (value.producing_peer_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(1, value.producing_peer_id)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.paused)
        size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.producer_id)
        size += PreferredCodec.ADAPTER.encodedSizeWithTag(4, value.preferred_codec)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ConsumePeerRequest) {
        if (value.producing_peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.producing_peer_id)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.paused)
        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.producer_id)
        PreferredCodec.ADAPTER.encodeWithTag(writer, 4, value.preferred_codec)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go out from the highest tag down to tag 1 because the reverse writer prepends; the
      // empty peer id is skipped here as well.
      override fun encode(writer: ReverseProtoWriter, `value`: ConsumePeerRequest) {
        writer.writeBytes(value.unknownFields)
        PreferredCodec.ADAPTER.encodeWithTag(writer, 4, value.preferred_codec)
        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.producer_id)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.paused)
        if (value.producing_peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.producing_peer_id)
      }

      // A tag seen twice overwrites the earlier value, so the last occurrence wins; a repeated
      // preferred_codec replaces the earlier one whole rather than merging with it.
      override fun decode(reader: ProtoReader): ConsumePeerRequest {
        var producing_peer_id: String = ""
        var paused: Boolean? = null
        var producer_id: String? = null
        var preferred_codec: PreferredCodec? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> producing_peer_id = ProtoAdapter.STRING.decode(reader)
            2 -> paused = ProtoAdapter.BOOL.decode(reader)
            3 -> producer_id = ProtoAdapter.STRING.decode(reader)
            4 -> preferred_codec = PreferredCodec.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConsumePeerRequest(
          producing_peer_id = producing_peer_id,
          paused = paused,
          producer_id = producer_id,
          preferred_codec = preferred_codec,
          unknownFields = unknownFields
        )
      }

      // Only preferred_codec, when present, goes through its adapter's redact, and the unknown
      // bytes are dropped; the peer id, paused flag and producer id are kept as they are.
      override fun redact(`value`: ConsumePeerRequest): ConsumePeerRequest = value.copy(
        preferred_codec = value.preferred_codec?.let(PreferredCodec.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
