/*
 * Holds an optional public and an optional private chat permission as a proto3 message, and turns
 * it into protobuf bytes and back through the ADAPTER in the companion. Decoding reads tag 1 and
 * tag 2 through the nested types' own adapters and keeps every other tag as raw unknown bytes,
 * which encoding writes back out, so data this type does not recognise survives a round trip.
 * equals and hashCode use both fields and the unknown bytes, while toString shows only the fields
 * that are set. Redaction hands each nested value to its own adapter and drops the unknown bytes.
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
import okio.ByteString

/**
 * A null field means the field is absent: it adds nothing to encodedSize and no bytes are written
 * for it.
 */
public class ChatPermissionUpdate(
  @field:WireField(
    tag = 1,
    adapter = "socket.preset.PublicChatPermission#ADAPTER",
    declaredName = "public",
  )
  public val public_: PublicChatPermission? = null,
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.PrivateChatPermission#ADAPTER",
    declaredName = "private",
  )
  public val private_: PrivateChatPermission? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ChatPermissionUpdate, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and is hidden from Kotlin callers, so use copy to derive a changed instance.
   */
  override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ChatPermissionUpdate) return false
    // Unknown bytes take part in equality, so two messages with the same two fields but different
    // unread tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (public_ != other.public_) return false
    if (private_ != other.private_) return false
    return true
  }

  public override fun hashCode(): Int {
    // The cached value lives in the inherited hashCode field, and 0 means not computed yet. A
    // message whose real hash is 0 is recomputed on every call. The cache stays valid because
    // every property is a val.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (public_?.hashCode() ?: 0)
      result = result * 37 + (private_?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Null fields and unknown bytes are left out, so a message with only public_ set prints as
    // ChatPermissionUpdate{public_=...}.
    if (public_ != null) result += """public_=$public_"""
    if (private_ != null) result += """private_=$private_"""
    return result.joinToString(prefix = "ChatPermissionUpdate{", separator = ", ", postfix = "}")
  }

  public fun copy(
    public_: PublicChatPermission? = this.public_,
    private_: PrivateChatPermission? = this.private_,
    unknownFields: ByteString = this.unknownFields,
  ): ChatPermissionUpdate = ChatPermissionUpdate(public_, private_, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<ChatPermissionUpdate> = object :
        ProtoAdapter<ChatPermissionUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      ChatPermissionUpdate::class, 
      "type.googleapis.com/socket.preset.ChatPermissionUpdate", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      public override fun encodedSize(`value`: ChatPermissionUpdate): Int {
        // The count starts from the unknown bytes because both encode overloads write them after
        // the known fields.
        var size = value.unknownFields.size
        size += PublicChatPermission.ADAPTER.encodedSizeWithTag(1, value.public_)
        size += PrivateChatPermission.ADAPTER.encodedSizeWithTag(2, value.private_)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ChatPermissionUpdate) {
        PublicChatPermission.ADAPTER.encodeWithTag(writer, 1, value.public_)
        PrivateChatPermission.ADAPTER.encodeWithTag(writer, 2, value.private_)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order:
      // unknown bytes, then tag 2, then tag 1. The resulting bytes match the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: ChatPermissionUpdate) {
        writer.writeBytes(value.unknownFields)
        PrivateChatPermission.ADAPTER.encodeWithTag(writer, 2, value.private_)
        PublicChatPermission.ADAPTER.encodeWithTag(writer, 1, value.public_)
      }

      public override fun decode(reader: ProtoReader): ChatPermissionUpdate {
        var public_: PublicChatPermission? = null
        var private_: PrivateChatPermission? = null
        // A tag that appears twice replaces the earlier value, because each match assigns the
        // variable again. The unknown bytes collected here become the new message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> public_ = PublicChatPermission.ADAPTER.decode(reader)
            2 -> private_ = PrivateChatPermission.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ChatPermissionUpdate(
          public_ = public_,
          private_ = private_,
          unknownFields = unknownFields
        )
      }

      // Each set nested value is redacted by its own adapter, and unknown bytes are dropped
      // because nothing is known about what they hold.
      public override fun redact(`value`: ChatPermissionUpdate): ChatPermissionUpdate =
          value.copy(
        public_ = value.public_?.let{ PublicChatPermission.ADAPTER.redact(it) },
        private_ = value.private_?.let{ PrivateChatPermission.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
