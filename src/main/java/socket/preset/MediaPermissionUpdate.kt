/*
 * Holds optional video, audio and screen-share StreamPermission values as a proto3 message and
 * converts them to and from the protobuf wire format through the companion ADAPTER. The Message
 * base class receives ADAPTER and the unknown-field bytes, so equality, hashing and encoding also
 * account for tags this type doesn't recognise. decode collects fields 1 to 3 into locals, keeps
 * the bytes of any other tag as unknownFields and builds an immutable instance. encode and
 * encodedSize walk the same three tags and add those preserved bytes, while copy and redact return
 * new instances instead of changing one.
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

class MediaPermissionUpdate(
  @field:WireField(
    tag = 1,
    adapter = "socket.preset.StreamPermission#ADAPTER",
  )
  val video: StreamPermission? = null,
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.StreamPermission#ADAPTER",
  )
  val audio: StreamPermission? = null,
  @field:WireField(
    tag = 3,
    adapter = "socket.preset.StreamPermission#ADAPTER",
  )
  val screenshare: StreamPermission? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MediaPermissionUpdate, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Builders aren't offered for this Kotlin type, so calling this always throws, and the HIDDEN
   * deprecation keeps it out of reach of Kotlin callers.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MediaPermissionUpdate) return false
    // Unknown fields take part in equality, so two messages with the same permissions but
    // different unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (video != other.video) return false
    if (audio != other.audio) return false
    if (screenshare != other.screenshare) return false
    return true
  }

  override fun hashCode(): Int {
    // A cached value of 0 means the hash hasn't been computed yet, so a combined hash that is
    // itself 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // An absent permission contributes 0, and each step folds in the next field with the
      // multiplier 37 in tag order.
      result = result * 37 + (video?.hashCode() ?: 0)
      result = result * 37 + (audio?.hashCode() ?: 0)
      result = result * 37 + (screenshare?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only present permissions are listed, so a message with none prints as
    // MediaPermissionUpdate{}.
    if (video != null) result += """video=$video"""
    if (audio != null) result += """audio=$audio"""
    if (screenshare != null) result += """screenshare=$screenshare"""
    return result.joinToString(prefix = "MediaPermissionUpdate{", separator = ", ", postfix = "}")
  }

  fun copy(
    video: StreamPermission? = this.video,
    audio: StreamPermission? = this.audio,
    screenshare: StreamPermission? = this.screenshare,
    unknownFields: ByteString = this.unknownFields,
  ): MediaPermissionUpdate = MediaPermissionUpdate(video, audio, screenshare, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<MediaPermissionUpdate> = object :
        ProtoAdapter<MediaPermissionUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      MediaPermissionUpdate::class, 
      "type.googleapis.com/socket.preset.MediaPermissionUpdate", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      // Null fields add nothing, so a message with no permissions and no unknown fields has size
      // 0.
      override fun encodedSize(value: MediaPermissionUpdate): Int {
        var size = value.unknownFields.size
        size += StreamPermission.ADAPTER.encodedSizeWithTag(1, value.video)
        size += StreamPermission.ADAPTER.encodedSizeWithTag(2, value.audio)
        size += StreamPermission.ADAPTER.encodedSizeWithTag(3, value.screenshare)
        return size
      }

      // Writes tags 1 to 3 in ascending order, skipping null fields, then appends the preserved
      // unknown bytes verbatim.
      override fun encode(writer: ProtoWriter, value: MediaPermissionUpdate) {
        StreamPermission.ADAPTER.encodeWithTag(writer, 1, value.video)
        StreamPermission.ADAPTER.encodeWithTag(writer, 2, value.audio)
        StreamPermission.ADAPTER.encodeWithTag(writer, 3, value.screenshare)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order
      // to give the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: MediaPermissionUpdate) {
        writer.writeBytes(value.unknownFields)
        StreamPermission.ADAPTER.encodeWithTag(writer, 3, value.screenshare)
        StreamPermission.ADAPTER.encodeWithTag(writer, 2, value.audio)
        StreamPermission.ADAPTER.encodeWithTag(writer, 1, value.video)
      }

      override fun decode(reader: ProtoReader): MediaPermissionUpdate {
        var video: StreamPermission? = null
        var audio: StreamPermission? = null
        var screenshare: StreamPermission? = null
        // Each recognised tag overwrites its local, so if a tag repeats only the last value is
        // kept; forEachTag returns the bytes of every other tag.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> video = StreamPermission.ADAPTER.decode(reader)
            2 -> audio = StreamPermission.ADAPTER.decode(reader)
            3 -> screenshare = StreamPermission.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MediaPermissionUpdate(
          video = video,
          audio = audio,
          screenshare = screenshare,
          unknownFields = unknownFields
        )
      }

      // Redacts each present permission through the StreamPermission adapter and drops the unknown
      // fields entirely; null permissions stay null.
      override fun redact(value: MediaPermissionUpdate): MediaPermissionUpdate = value.copy(
        video = value.video?.let(StreamPermission.ADAPTER::redact),
        audio = value.audio?.let(StreamPermission.ADAPTER::redact),
        screenshare = value.screenshare?.let(StreamPermission.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
