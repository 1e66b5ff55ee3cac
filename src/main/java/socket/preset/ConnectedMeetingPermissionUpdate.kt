/*
 * Carries three optional yes/no permissions about connected meetings as a proto3 message, and
 * converts them to and from protobuf bytes through the ADAPTER in the companion. Each permission
 * is a nullable Boolean, so the message can tell "not sent" (null) apart from an explicit false.
 * Decoding fills tags 1 to 3 and keeps any other tag as unknown bytes. Both encode paths write
 * those bytes back so a round trip keeps them. equals, hashCode, copy and the adapter all cover
 * the same three fields plus the unknown bytes, so a new field has to be added to each of them
 * together.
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
 * A null property is left out of the encoding entirely, while false is written. A receiver can
 * therefore tell "unchanged" from "revoked" only while the value stays nullable.
 */
public class ConnectedMeetingPermissionUpdate(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canAlterConnectedMeetings",
  )
  public val can_alter_connected_meetings: Boolean? = null,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canSwitchToParentMeeting",
  )
  public val can_switch_to_parent_meeting: Boolean? = null,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canSwitchConnectedMeetings",
  )
  public val can_switch_connected_meetings: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConnectedMeetingPermissionUpdate, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws and is hidden from Kotlin, so changed instances come from copy.
   */
  override fun newBuilder(): Nothing =
      throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConnectedMeetingPermissionUpdate) return false
    // Unknown bytes are compared first, so messages whose booleans match but that carried
    // different unread tags are unequal.
    if (unknownFields != other.unknownFields) return false
    if (can_alter_connected_meetings != other.can_alter_connected_meetings) return false
    if (can_switch_to_parent_meeting != other.can_switch_to_parent_meeting) return false
    if (can_switch_connected_meetings != other.can_switch_connected_meetings) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the inherited field, and 0 means "not yet computed". Each field is
    // folded in as result * 37 + fieldHash, with null counting as 0. For example, if result is 5
    // before a null field, it becomes 185.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (can_alter_connected_meetings?.hashCode() ?: 0)
      result = result * 37 + (can_switch_to_parent_meeting?.hashCode() ?: 0)
      result = result * 37 + (can_switch_connected_meetings?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Only non-null permissions are listed, so a message with just tag 2 set to false prints
    // ConnectedMeetingPermissionUpdate{can_switch_to_parent_meeting=false}.
    if (can_alter_connected_meetings != null)
        result += """can_alter_connected_meetings=$can_alter_connected_meetings"""
    if (can_switch_to_parent_meeting != null)
        result += """can_switch_to_parent_meeting=$can_switch_to_parent_meeting"""
    if (can_switch_connected_meetings != null)
        result += """can_switch_connected_meetings=$can_switch_connected_meetings"""
    return result.joinToString(prefix = "ConnectedMeetingPermissionUpdate{", separator = ", ",
        postfix = "}")
  }

  /**
   * Each argument defaults to the current value, so copy(can_switch_connected_meetings = null)
   * clears one permission and keeps the other two and the unknown bytes.
   */
  public fun copy(
    can_alter_connected_meetings: Boolean? = this.can_alter_connected_meetings,
    can_switch_to_parent_meeting: Boolean? = this.can_switch_to_parent_meeting,
    can_switch_connected_meetings: Boolean? = this.can_switch_connected_meetings,
    unknownFields: ByteString = this.unknownFields,
  ): ConnectedMeetingPermissionUpdate = ConnectedMeetingPermissionUpdate(can_alter_connected_meetings,
      can_switch_to_parent_meeting, can_switch_connected_meetings, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<ConnectedMeetingPermissionUpdate> = object :
        ProtoAdapter<ConnectedMeetingPermissionUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConnectedMeetingPermissionUpdate::class, 
      "type.googleapis.com/socket.preset.ConnectedMeetingPermissionUpdate", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      public override fun encodedSize(`value`: ConnectedMeetingPermissionUpdate): Int {
        // Every set boolean costs 2 bytes: a one-byte key for tags 1 to 3 and a one-byte varint
        // value. With all three set and no unknown bytes, the size is 6. With all three null, it
        // is 0.
        var size = value.unknownFields.size
        size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.can_alter_connected_meetings)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.can_switch_to_parent_meeting)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.can_switch_connected_meetings)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ConnectedMeetingPermissionUpdate) {
        // Fields are written in ascending tag order, and the unknown bytes follow them, which
        // matches the layout the reverse writer produces.
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_alter_connected_meetings)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_switch_to_parent_meeting)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.can_switch_connected_meetings)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter,
          `value`: ConnectedMeetingPermissionUpdate) {
        // The reverse writer prepends, so writing unknown bytes first and then tags 3, 2, 1 yields
        // the same order as the forward encode.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.can_switch_connected_meetings)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_switch_to_parent_meeting)
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_alter_connected_meetings)
      }

      public override fun decode(reader: ProtoReader): ConnectedMeetingPermissionUpdate {
        var can_alter_connected_meetings: Boolean? = null
        var can_switch_to_parent_meeting: Boolean? = null
        var can_switch_connected_meetings: Boolean? = null
        // A tag that never appears leaves its variable null. A tag seen twice keeps its last
        // value. Anything other than 1 to 3 is read as an unknown field and returned in the
        // collected bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> can_alter_connected_meetings = ProtoAdapter.BOOL.decode(reader)
            2 -> can_switch_to_parent_meeting = ProtoAdapter.BOOL.decode(reader)
            3 -> can_switch_connected_meetings = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConnectedMeetingPermissionUpdate(
          can_alter_connected_meetings = can_alter_connected_meetings,
          can_switch_to_parent_meeting = can_switch_to_parent_meeting,
          can_switch_connected_meetings = can_switch_connected_meetings,
          unknownFields = unknownFields
        )
      }

      // The booleans are kept unchanged; redaction only drops the unknown bytes.
      public override fun redact(`value`: ConnectedMeetingPermissionUpdate):
          ConnectedMeetingPermissionUpdate = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // A fixed serialization version for Java serialization of the message.
    private const val serialVersionUID: Long = 0L
  }
}
