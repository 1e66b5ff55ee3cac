/*
 * Holds an optional pair of RtpCapabilitites values, one for the sender side and one for the
 * receiver side, as an immutable protobuf message. The companion ADAPTER handles all byte work: it
 * writes only the non-null fields as tags 1 and 2, and decode rebuilds an instance while keeping
 * unrecognised tags in unknownFields. equals, hashCode and copy all treat unknownFields as part of
 * the value.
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
import okio.ByteString

/**
 * rtp capabilities of both sender and receiver
 */
class PeerRtpCapabilitites(
  /**
   * rtp capabilities of sender producer
   */
  @field:WireField(
    tag = 1,
    adapter = "media.RtpCapabilitites#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  val sender: RtpCapabilitites? = null,
  @field:WireField(
    tag = 2,
    adapter = "media.RtpCapabilitites#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "receiver"
  )
  val receiver_: RtpCapabilitites? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PeerRtpCapabilitites, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Always throws, so changed instances come only from copy; the hidden deprecation keeps Kotlin
   * callers from reaching it.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Two instances decoded from bytes that differ only in extra tags are unequal, because
   * unknownFields are compared first.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PeerRtpCapabilitites) return false
    if (unknownFields != other.unknownFields) return false
    if (sender != other.sender) return false
    if (receiver_ != other.receiver_) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, so a computed value of exactly 0 is
   * recomputed on every call. With unknown-field hash u, sender hash s and receiver hash r, the
   * result is (u*37 + s)*37 + r, and a null field counts as 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (sender?.hashCode() ?: 0)
      result = result * 37 + (receiver_?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Only non-null fields are listed, so an instance with neither field prints as
   * PeerRtpCapabilitites{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (sender != null) result += """sender=$sender"""
    if (receiver_ != null) result += """receiver_=$receiver_"""
    return result.joinToString(prefix = "PeerRtpCapabilitites{", separator = ", ", postfix = "}")
  }

  fun copy(
    sender: RtpCapabilitites? = this.sender,
    receiver_: RtpCapabilitites? = this.receiver_,
    unknownFields: ByteString = this.unknownFields
  ): PeerRtpCapabilitites = PeerRtpCapabilitites(sender, receiver_, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    val ADAPTER: ProtoAdapter<PeerRtpCapabilitites> = object :
        ProtoAdapter<PeerRtpCapabilitites>(
      FieldEncoding.LENGTH_DELIMITED, 
      PeerRtpCapabilitites::class, 
      "type.googleapis.com/media.PeerRtpCapabilitites", 
      Syntax.PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      // Must match what encode writes: a null field adds nothing, and unknownFields count at their
      // raw length.
      override fun encodedSize(`value`: PeerRtpCapabilitites): Int {
        var size = value.unknownFields.size
        if (value.sender != null) size += RtpCapabilitites.ADAPTER.encodedSizeWithTag(1, value.sender)
        if (value.receiver_ != null) size += RtpCapabilitites.ADAPTER.encodedSizeWithTag(2, value.receiver_)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PeerRtpCapabilitites) {
        if (value.sender != null) RtpCapabilitites.ADAPTER.encodeWithTag(writer, 1, value.sender)
        if (value.receiver_ != null) RtpCapabilitites.ADAPTER.encodeWithTag(writer, 2, value.receiver_)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so writing unknownFields, then tag 2,
      // then tag 1 gives the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: PeerRtpCapabilitites) {
        writer.writeBytes(value.unknownFields)
        if (value.receiver_ != null) RtpCapabilitites.ADAPTER.encodeWithTag(writer, 2, value.receiver_)
        if (value.sender != null) RtpCapabilitites.ADAPTER.encodeWithTag(writer, 1, value.sender)
      }

      // An absent field stays null, and a repeated tag replaces the earlier value rather than
      // merging with it.
      override fun decode(reader: ProtoReader): PeerRtpCapabilitites {
        var sender: RtpCapabilitites? = null
        var receiver_: RtpCapabilitites? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> sender = RtpCapabilitites.ADAPTER.decode(reader)
            2 -> receiver_ = RtpCapabilitites.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PeerRtpCapabilitites(
          sender = sender,
          receiver_ = receiver_,
          unknownFields = unknownFields
        )
      }

      // Drops the unknown bytes and passes each present nested value through RtpCapabilitites's
      // redact.
      override fun redact(`value`: PeerRtpCapabilitites): PeerRtpCapabilitites = value.copy(
        sender = value.sender?.let(RtpCapabilitites.ADAPTER::redact),
        receiver_ = value.receiver_?.let(RtpCapabilitites.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
