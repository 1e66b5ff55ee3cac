/*
 * Holds a proto3 response whose only known field is an optional PresetUpdates patch under tag 2,
 * and turns it into wire bytes and back through the companion ADAPTER. Decoding never reads tag 1,
 * so a tag-1 record in the input ends up in unknownFields with any other unrecognized tag and is
 * written back out unchanged on encode. Instances are immutable: copy builds a new one, and equals
 * and hashCode take both the patch and the unknown bytes into account.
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
import kotlin.DeprecationLevel
import okio.ByteString

class BulkUpdatePeerPresetResponse(
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.PresetUpdates#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val patch: PresetUpdates? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BulkUpdatePeerPresetResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin and always throws; use copy to derive a changed instance.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BulkUpdatePeerPresetResponse) return false
    // Unknown bytes count toward equality, so two responses with the same patch but different
    // unrecognized data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (patch != other.patch) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in super.hashCode, with 0 meaning not yet computed; a null patch adds 0,
    // so the result is unknownFields.hashCode() * 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (patch?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null patch is skipped, so an empty response prints as BulkUpdatePeerPresetResponse{}.
    if (patch != null) result += """patch=$patch"""
    return result.joinToString(prefix = "BulkUpdatePeerPresetResponse{", separator = ", ", postfix =
        "}")
  }

  public fun copy(patch: PresetUpdates? = this.patch, unknownFields: ByteString =
      this.unknownFields): BulkUpdatePeerPresetResponse = BulkUpdatePeerPresetResponse(patch,
      unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<BulkUpdatePeerPresetResponse> = object :
        ProtoAdapter<BulkUpdatePeerPresetResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      BulkUpdatePeerPresetResponse::class, 
      "type.googleapis.com/socket.preset.BulkUpdatePeerPresetResponse", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      override fun encodedSize(value: BulkUpdatePeerPresetResponse): Int {
        var size = value.unknownFields.size
        // A null patch adds 0 bytes, matching encode, which writes nothing for it.
        size += if (value.patch != null) PresetUpdates.ADAPTER.encodedSizeWithTag(2, value.patch)
            else 0
        return size
      }

      override fun encode(writer: ProtoWriter, value: BulkUpdatePeerPresetResponse) {
        // Nothing is written for a null patch, so decoding those bytes gives null back. The
        // unknown bytes follow the known field.
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: BulkUpdatePeerPresetResponse) {
        // The reverse writer fills from the end, so the unknown bytes are added first and still
        // land after the patch.
        writer.writeBytes(value.unknownFields)
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
      }

      override fun decode(reader: ProtoReader): BulkUpdatePeerPresetResponse {
        var patch: PresetUpdates? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 2 replaces the earlier value rather than merging into it.
            2 -> patch = PresetUpdates.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BulkUpdatePeerPresetResponse(
          patch = patch,
          unknownFields = unknownFields
        )
      }

      // The patch, if present, goes through its adapter's redact, and unknown bytes are dropped
      // entirely.
      override fun redact(value: BulkUpdatePeerPresetResponse): BulkUpdatePeerPresetResponse =
          value.copy(
        patch = value.patch?.let(PresetUpdates.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
