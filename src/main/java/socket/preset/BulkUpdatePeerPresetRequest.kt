/*
 * Holds a proto3 request made of a repeated list of PeerUserIDMap entries under tag 1 and an
 * optional PresetUpdates patch under tag 2, and turns it into wire bytes and back through the
 * companion ADAPTER. Decoding appends every tag-1 record to the list in arrival order, keeps the
 * last tag-2 value, and keeps any other tag as raw bytes in unknownFields. Encoding writes those
 * bytes back out, so unrecognized data survives a decode and re-encode. Instances are immutable:
 * copy builds a new one, and equals and hashCode also compare the unknown bytes.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import kotlin.DeprecationLevel
import okio.ByteString

class BulkUpdatePeerPresetRequest(
  peers: List<PeerUserIDMap> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.PresetUpdates#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val patch: PresetUpdates? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BulkUpdatePeerPresetRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * REPEATED means each element is written as its own tag-1 record, and an empty list writes
   * nothing at all.
   */
  @field:WireField(
    tag = 1,
    adapter = "socket.preset.PeerUserIDMap#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  public val peers: List<PeerUserIDMap> = immutableCopyOf("peers", peers)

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
    if (other !is BulkUpdatePeerPresetRequest) return false
    // Unknown bytes count toward equality, so two requests with the same peers and patch but
    // different unrecognized data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (peers != other.peers) return false
    if (patch != other.patch) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in super.hashCode, with 0 meaning not yet computed; a message whose hash
    // really comes out as 0 is recomputed on every call. A null patch adds 0, giving
    // (unknownFields.hashCode() * 37 + peers.hashCode()) * 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + peers.hashCode()
      result = result * 37 + (patch?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty peers list and a null patch are skipped, so an empty request prints as
    // BulkUpdatePeerPresetRequest{} and unknownFields are never shown.
    if (peers.isNotEmpty()) result += """peers=$peers"""
    if (patch != null) result += """patch=$patch"""
    return result.joinToString(prefix = "BulkUpdatePeerPresetRequest{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    peers: List<PeerUserIDMap> = this.peers,
    patch: PresetUpdates? = this.patch,
    unknownFields: ByteString = this.unknownFields,
  ): BulkUpdatePeerPresetRequest = BulkUpdatePeerPresetRequest(peers, patch, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<BulkUpdatePeerPresetRequest> = object :
        ProtoAdapter<BulkUpdatePeerPresetRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      BulkUpdatePeerPresetRequest::class, 
      "type.googleapis.com/socket.preset.BulkUpdatePeerPresetRequest", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      override fun encodedSize(value: BulkUpdatePeerPresetRequest): Int {
        var size = value.unknownFields.size
        size += PeerUserIDMap.ADAPTER.asRepeated().encodedSizeWithTag(1, value.peers)
        // A null patch adds 0 bytes, matching encode, which writes nothing for it.
        size += if (value.patch != null) PresetUpdates.ADAPTER.encodedSizeWithTag(2, value.patch)
            else 0
        return size
      }

      override fun encode(writer: ProtoWriter, value: BulkUpdatePeerPresetRequest) {
        PeerUserIDMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peers)
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so fields go in here in the opposite order to the
      // forward encode, and the final bytes come out in the same order.
      override fun encode(writer: ReverseProtoWriter, value: BulkUpdatePeerPresetRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.patch != null) PresetUpdates.ADAPTER.encodeWithTag(writer, 2, value.patch)
        PeerUserIDMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peers)
      }

      override fun decode(reader: ProtoReader): BulkUpdatePeerPresetRequest {
        val peers = mutableListOf<PeerUserIDMap>()
        var patch: PresetUpdates? = null
        // Tags handled by readUnknownField are collected, and forEachTag returns them as the
        // ByteString kept in unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> peers.add(PeerUserIDMap.ADAPTER.decode(reader))
            // A repeated tag 2 replaces the earlier value rather than merging into it.
            2 -> patch = PresetUpdates.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BulkUpdatePeerPresetRequest(
          peers = peers,
          patch = patch,
          unknownFields = unknownFields
        )
      }

      // Each peer and the patch, if present, go through their own adapter's redact, and unknown
      // bytes are dropped entirely.
      override fun redact(value: BulkUpdatePeerPresetRequest): BulkUpdatePeerPresetRequest =
          value.copy(
        peers = value.peers.redactElements(PeerUserIDMap.ADAPTER),
        patch = value.patch?.let(PresetUpdates.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
