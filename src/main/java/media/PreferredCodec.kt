/*
 * Carries two optional codec names, one for audio and one for video, as an immutable protobuf
 * message. The companion ADAPTER writes them as string tags 1 and 2, and on decode it keeps any
 * other tags in unknownFields so that they are written back out unchanged. equals, hashCode and
 * copy include unknownFields alongside both strings, so values decoded from bytes with different
 * extra tags are not equal.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class PreferredCodec(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  val audio: String? = null,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  val video: String? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PreferredCodec, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Always throws; use copy to derive a changed instance.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PreferredCodec) return false
    if (unknownFields != other.unknownFields) return false
    if (audio != other.audio) return false
    if (video != other.video) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, so a result of 0 is recomputed each
   * time. For example, with both strings null the result is the unknown-field hash times 37 times
   * 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (audio?.hashCode() ?: 0)
      result = result * 37 + (video?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Names are passed through sanitize before joining, while null fields are left out entirely.
    if (audio != null) result += """audio=${sanitize(audio)}"""
    if (video != null) result += """video=${sanitize(video)}"""
    return result.joinToString(prefix = "PreferredCodec{", separator = ", ", postfix = "}")
  }

  fun copy(
    audio: String? = this.audio,
    video: String? = this.video,
    unknownFields: ByteString = this.unknownFields
  ): PreferredCodec = PreferredCodec(audio, video, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    val ADAPTER: ProtoAdapter<PreferredCodec> = object : ProtoAdapter<PreferredCodec>(
      FieldEncoding.LENGTH_DELIMITED, 
      PreferredCodec::class, 
      "type.googleapis.com/media.PreferredCodec", 
      Syntax.PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      // A null string adds nothing here and is skipped by encode, which keeps the size and the
      // written bytes in step.
      override fun encodedSize(`value`: PreferredCodec): Int {
        var size = value.unknownFields.size
        size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.audio)
        size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.video)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PreferredCodec) {
        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.audio)
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.video)
        writer.writeBytes(value.unknownFields)
      }

      // Tags are written in reverse because this writer prepends, which leaves tag 1 first in the
      // finished bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: PreferredCodec) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.video)
        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.audio)
      }

      // A repeated tag keeps the last string read, and an absent tag leaves the field null rather
      // than empty.
      override fun decode(reader: ProtoReader): PreferredCodec {
        var audio: String? = null
        var video: String? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> audio = ProtoAdapter.STRING.decode(reader)
            2 -> video = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PreferredCodec(
          audio = audio,
          video = video,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; both codec names pass through unchanged.
      override fun redact(`value`: PreferredCodec): PreferredCodec = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
