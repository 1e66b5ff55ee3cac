/*
 * Holds three optional poll permission flags as a Wire protobuf message and converts it to and
 * from the proto3 wire format through the companion ADAPTER. Each flag is null when it was never
 * set or was absent from the input. Bytes for field numbers this class does not know are kept in
 * unknownFields, so they survive a decode followed by an encode. ADAPTER's decode builds
 * instances, and its two encode methods and encodedSize read the same fields back out. equals,
 * hashCode and toString all treat null as a third state beside true and false.
 */
package socket.preset

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Update permission for polls
 */
public class PollsPermissionUpdate(
  @field:com.squareup.wire.WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canCreate",
  )
  val can_create: Boolean? = null,
  @field:com.squareup.wire.WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canVote",
  )
  val can_vote: Boolean? = null,
  @field:com.squareup.wire.WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canView",
  )
  val can_view: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PollsPermissionUpdate, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws and is hidden from Kotlin callers, so changed instances have to come from copy
   * or the constructor.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PollsPermissionUpdate) return false
    // Unknown bytes take part in equality, so two messages with the same three flags but different
    // unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (can_create != other.can_create) return false
    if (can_vote != other.can_vote) return false
    if (can_view != other.can_view) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
    // combination that hashes to exactly 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (can_create?.hashCode() ?: 0)
      result = result * 37 + (can_vote?.hashCode() ?: 0)
      result = result * 37 + (can_view?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null flags are left out, so an instance with only can_vote = true prints as
    // PollsPermissionUpdate{can_vote=true}.
    if (can_create != null) result += """can_create=$can_create"""
    if (can_vote != null) result += """can_vote=$can_vote"""
    if (can_view != null) result += """can_view=$can_view"""
    return result.joinToString(prefix = "PollsPermissionUpdate{", separator = ", ", postfix = "}")
  }

  /**
   * Each argument defaults to the current value, so copy(can_view = false) changes only that flag
   * and keeps the unknown bytes.
   */
  public fun copy(
    can_create: Boolean? = this.can_create,
    can_vote: Boolean? = this.can_vote,
    can_view: Boolean? = this.can_view,
    unknownFields: ByteString = this.unknownFields,
  ): PollsPermissionUpdate = PollsPermissionUpdate(can_create, can_vote, can_view, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<PollsPermissionUpdate> = object :
        ProtoAdapter<PollsPermissionUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      PollsPermissionUpdate::class, 
      "type.googleapis.com/socket.preset.PollsPermissionUpdate", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      // A null flag adds 0. A set flag, false included, adds one key byte and one value byte, so
      // all three set gives 6 plus the length of unknownFields.
      override fun encodedSize(`value`: PollsPermissionUpdate): Int = 0 +
          ProtoAdapter.BOOL.encodedSizeWithTag(1, value.can_create) +
          ProtoAdapter.BOOL.encodedSizeWithTag(2, value.can_vote) +
          ProtoAdapter.BOOL.encodedSizeWithTag(3, value.can_view) + value.unknownFields.size

      override fun encode(writer: ProtoWriter, `value`: PollsPermissionUpdate) {
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_create)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_vote)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.can_view)
        // With the forward writer, the unknown bytes go after the known fields.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so writing unknown bytes first and tags
      // in descending order yields the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: PollsPermissionUpdate) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.can_view)
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.can_vote)
        ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.can_create)
      }

      override fun decode(reader: ProtoReader): PollsPermissionUpdate {
        var can_create: Boolean? = null
        var can_vote: Boolean? = null
        var can_view: Boolean? = null
        // forEachTag runs the block once per field read and returns the bytes gathered by
        // readUnknownField. If a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> can_create = ProtoAdapter.BOOL.decode(reader)
            2 -> can_vote = ProtoAdapter.BOOL.decode(reader)
            3 -> can_view = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PollsPermissionUpdate(
          can_create = can_create,
          can_vote = can_vote,
          can_view = can_view,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped, and the three flags are kept as they are.
      override fun redact(`value`: PollsPermissionUpdate): PollsPermissionUpdate = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixes the Java serialization version id for this class.
    private const val serialVersionUID: Long = 0L
  }
}
