/*
 * Carries a string of user ids together with an optional PresetUpdates patch as a proto3 message,
 * converted to and from bytes by the companion ADAPTER. Both fields omit their default, so an
 * empty user_ids or a null patch is never written, and decoding such bytes yields the defaults
 * again. The class provides equality, a cached hash, a string form and copy. The adapter's size,
 * both encoders and the decoder must agree on when each field is present, and unknown tags are
 * kept and appended after the known ones.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class UpdatePeerPreset(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "userIds",
  )
  public val user_ids: String = "",
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.PresetUpdates#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val patch: PresetUpdates? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UpdatePeerPreset, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; build changed instances with copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdatePeerPreset) return false
    if (unknownFields != other.unknownFields) return false
    if (user_ids != other.user_ids) return false
    if (patch != other.patch) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // user_ids is never null, so it is hashed directly, while a null patch contributes 0.
      result = result * 37 + user_ids.hashCode()
      result = result * 37 + (patch?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // user_ids is always listed, even when empty, and passes through sanitize first; patch appears
    // only when set.
    result += """user_ids=${sanitize(user_ids)}"""
    if (patch != null) result += """patch=$patch"""
    return result.joinToString(prefix = "UpdatePeerPreset{", separator = ", ", postfix = "}")
  }

  public fun copy(
    user_ids: String = this.user_ids,
    patch: PresetUpdates? = this.patch,
    unknownFields: ByteString = this.unknownFields,
  ): UpdatePeerPreset = UpdatePeerPreset(user_ids, patch, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<UpdatePeerPreset> = object : ProtoAdapter<UpdatePeerPreset>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdatePeerPreset::class, 
      "type.googleapis.com/socket.preset.UpdatePeerPreset", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      public override fun encodedSize(`value`: UpdatePeerPreset): Int {
        var size = value.unknownFields.size
        // Example: with user_ids "" and patch null, only unknownFields.size remains, which is 0
        // for a default message.
        if (value.user_ids != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.user_ids)
        if (value.patch != null) size += PresetUpdates.ADAPTER.encodedSizeWithTag(2, value.patch)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: UpdatePeerPreset) {
        if (value.user_ids != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_ids)
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in reverse order because this writer fills from the end, which gives the same
      // bytes as the forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: UpdatePeerPreset) {
        writer.writeBytes(value.unknownFields)
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
        if (value.user_ids != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_ids)
      }

      public override fun decode(reader: ProtoReader): UpdatePeerPreset {
        var user_ids: String = ""
        var patch: PresetUpdates? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 or tag 2 replaces the earlier value, so the last occurrence wins.
            1 -> user_ids = ProtoAdapter.STRING.decode(reader)
            2 -> patch = PresetUpdates.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UpdatePeerPreset(
          user_ids = user_ids,
          patch = patch,
          unknownFields = unknownFields
        )
      }

      // Redaction goes down into the patch through its own adapter and drops the unknown bytes,
      // while user_ids is kept as is.
      public override fun redact(`value`: UpdatePeerPreset): UpdatePeerPreset = value.copy(
        patch = value.patch?.let(PresetUpdates.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
