/*
 * Pairs a user id and a peer id with an opaque preset byte payload as a proto3 message, encoded
 * and decoded through the companion ADAPTER. All three fields default to empty and are written
 * only when non-empty, so an empty value and a missing field decode the same way. decode reads
 * tags 1 to 3 into locals and stores any other tag as unknownFields, which encode and encodedSize
 * emit after the known fields. Instances are immutable, and copy and redact return new objects.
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

class PeerPreset(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "userId",
  )
  val user_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "peerId",
  )
  val peer_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val preset: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PeerPreset, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PeerPreset) return false
    // Fields are compared by value, and ByteString equality compares contents, so two distinct
    // preset buffers holding the same bytes are equal.
    if (unknownFields != other.unknownFields) return false
    if (user_id != other.user_id) return false
    if (peer_id != other.peer_id) return false
    if (preset != other.preset) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, where 0 means it hasn't been computed yet.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + user_id.hashCode()
      result = result * 37 + peer_id.hashCode()
      result = result * 37 + preset.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike MediaPermissionUpdate, every field is printed even when empty, and the strings pass
    // through sanitize before they are embedded.
    result += """user_id=${sanitize(user_id)}"""
    result += """peer_id=${sanitize(peer_id)}"""
    result += """preset=$preset"""
    return result.joinToString(prefix = "PeerPreset{", separator = ", ", postfix = "}")
  }

  fun copy(
    user_id: String = this.user_id,
    peer_id: String = this.peer_id,
    preset: ByteString = this.preset,
    unknownFields: ByteString = this.unknownFields,
  ): PeerPreset = PeerPreset(user_id, peer_id, preset, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<PeerPreset> = object : ProtoAdapter<PeerPreset>(
      FieldEncoding.LENGTH_DELIMITED, 
      PeerPreset::class, 
      "type.googleapis.com/socket.preset.PeerPreset", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      override fun encodedSize(value: PeerPreset): Int {
        var size = value.unknownFields.size
        // Empty values are skipped to match encode. For example, user_id "abc" costs 1 key byte, 1
        // length byte and 3 data bytes, which is 5. With the other fields empty and no unknown
        // fields, the total is 5.
        if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.user_id)
        if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.peer_id)
        if (value.preset != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3,
            value.preset)
        return size
      }

      override fun encode(writer: ProtoWriter, value: PeerPreset) {
        // These checks must match encodedSize exactly, or a length prefix computed from the size
        // would disagree with the bytes actually written.
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_id)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.preset != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3,
            value.preset)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: PeerPreset) {
        // Runs in reverse, writing the unknown bytes first and then tags 3 to 1, which yields the
        // same layout as the forward writer.
        writer.writeBytes(value.unknownFields)
        if (value.preset != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3,
            value.preset)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_id)
      }

      override fun decode(reader: ProtoReader): PeerPreset {
        var user_id: String = ""
        var peer_id: String = ""
        var preset: ByteString = ByteString.EMPTY
        // A repeated tag replaces the earlier value, and absent tags leave the empty defaults in
        // place.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> user_id = ProtoAdapter.STRING.decode(reader)
            2 -> peer_id = ProtoAdapter.STRING.decode(reader)
            3 -> preset = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PeerPreset(
          user_id = user_id,
          peer_id = peer_id,
          preset = preset,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; user_id, peer_id and preset are kept as they are.
      override fun redact(value: PeerPreset): PeerPreset = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
