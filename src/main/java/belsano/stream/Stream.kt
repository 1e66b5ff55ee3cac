/*
 * Describes one media stream as a proto3 message: three string ids, a stream kind, a media kind, a
 * transcription flag, and any unrecognised wire data. The companion ADAPTER converts it to and
 * from protobuf bytes. Fields equal to their defaults (empty string, STREAM_KIND_WEBCAM,
 * MEDIA_KIND_VIDEO, false) are skipped when sizing and writing, and decode starts from those same
 * defaults, so an omitted field reads back as its default. encodedSize, both encode methods and
 * decode must agree on tags 1 to 5 and 8. Changing a tag or default in one of them but not the
 * others breaks round trips.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Every parameter has a default, so Stream() is the all-default message and encodes to zero bytes;
 * tags 6 and 7 belong to no field here and would be kept as unknown bytes when read.
 */
class Stream(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "peerId",
    )
    val peer_id: String = "",
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "userId",
    )
    val user_id: String = "",
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "meetingId",
    )
    val meeting_id: String = "",
    @field:WireField(
        tag = 4,
        adapter = "belsano.stream.StreamKind#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "streamKind",
    )
    val stream_kind: StreamKind = StreamKind.STREAM_KIND_WEBCAM,
    @field:WireField(
        tag = 5,
        adapter = "belsano.stream.MediaKind#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mediaKind",
    )
    val media_kind: MediaKind = MediaKind.MEDIA_KIND_VIDEO,
    @field:WireField(
        tag = 8,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "transcriptionEnabled",
    )
    val transcription_enabled: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Stream, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws AssertionError; new values are made with the constructor or copy.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown bytes are compared as well as the six fields, so two values with identical fields
     * but different retained wire data are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Stream) return false
        if (unknownFields != other.unknownFields) return false
        if (peer_id != other.peer_id) return false
        if (user_id != other.user_id) return false
        if (meeting_id != other.meeting_id) return false
        if (stream_kind != other.stream_kind) return false
        if (media_kind != other.media_kind) return false
        if (transcription_enabled != other.transcription_enabled) return false
        return true
    }

    /**
     * The hash is cached in super.hashCode, with 0 meaning not yet computed; a value whose hash
     * really is 0 is simply recomputed on each call. Any field added here must also be added to
     * equals, in the same order.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + peer_id.hashCode()
            result = result * 37 + user_id.hashCode()
            result = result * 37 + meeting_id.hashCode()
            result = result * 37 + stream_kind.hashCode()
            result = result * 37 + media_kind.hashCode()
            result = result * 37 + transcription_enabled.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The strings go through sanitize, while enums and the flag print as-is; unknownFields are
     * never printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """peer_id=${sanitize(peer_id)}"""
        result += """user_id=${sanitize(user_id)}"""
        result += """meeting_id=${sanitize(meeting_id)}"""
        result += """stream_kind=$stream_kind"""
        result += """media_kind=$media_kind"""
        result += """transcription_enabled=$transcription_enabled"""
        return result.joinToString(prefix = "Stream{", separator = ", ", postfix = "}")
    }

    /**
     * Unchanged arguments keep the current values, including unknownFields, so a copy still
     * carries the unrecognised data.
     */
    fun copy(
        peer_id: String = this.peer_id,
        user_id: String = this.user_id,
        meeting_id: String = this.meeting_id,
        stream_kind: StreamKind = this.stream_kind,
        media_kind: MediaKind = this.media_kind,
        transcription_enabled: Boolean = this.transcription_enabled,
        unknownFields: ByteString = this.unknownFields,
    ): Stream = Stream(peer_id, user_id, meeting_id, stream_kind, media_kind, transcription_enabled, 
        unknownFields)

    companion object {
        val ADAPTER: ProtoAdapter<Stream> = object : ProtoAdapter<Stream>(
            FieldEncoding.LENGTH_DELIMITED, 
            Stream::class, 
            "type.googleapis.com/belsano.stream.Stream", 
            Syntax.PROTO_3, 
            null, 
            "belsano/stream.proto"
        ) {
            // Only non-default fields add to the size. For example, Stream(peer_id = "ab") is 4
            // bytes: one key byte for tag 1, one length byte, and two bytes of text.
            override fun encodedSize(value: Stream): Int {
                var size = value.unknownFields.size
                if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.peer_id)
                if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.user_id)
                if (value.meeting_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.meeting_id)
                if (value.stream_kind != StreamKind.STREAM_KIND_WEBCAM) size += StreamKind.ADAPTER.encodedSizeWithTag(4, value.stream_kind)
                if (value.media_kind != MediaKind.MEDIA_KIND_VIDEO) size += MediaKind.ADAPTER.encodedSizeWithTag(5, value.media_kind)
                if (value.transcription_enabled != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.transcription_enabled)
                return size
            }

            // Writes known fields in ascending tag order, then the unknown bytes; each skip test
            // must match the one in encodedSize or the length prefix will be wrong.
            override fun encode(writer: ProtoWriter, value: Stream) {
                if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
                if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
                if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.meeting_id)
                if (value.stream_kind != StreamKind.STREAM_KIND_WEBCAM) StreamKind.ADAPTER.encodeWithTag(writer, 4, value.stream_kind)
                if (value.media_kind != MediaKind.MEDIA_KIND_VIDEO) MediaKind.ADAPTER.encodeWithTag(writer, 5, value.media_kind)
                if (value.transcription_enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.transcription_enabled)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so the steps run backwards: unknown bytes first and tag
            // 1 last. This yields the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: Stream) {
                writer.writeBytes(value.unknownFields)
                if (value.transcription_enabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.transcription_enabled)
                if (value.media_kind != MediaKind.MEDIA_KIND_VIDEO) MediaKind.ADAPTER.encodeWithTag(writer, 5, value.media_kind)
                if (value.stream_kind != StreamKind.STREAM_KIND_WEBCAM) StreamKind.ADAPTER.encodeWithTag(writer, 4, value.stream_kind)
                if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.meeting_id)
                if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
                if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
            }

            // Locals start at the defaults that encode skips. If a tag repeats, the later
            // assignment overwrites the earlier one, so the last value wins.
            override fun decode(reader: ProtoReader): Stream {
                var peer_id: String = ""
                var user_id: String = ""
                var meeting_id: String = ""
                var stream_kind: StreamKind = StreamKind.STREAM_KIND_WEBCAM
                var media_kind: MediaKind = MediaKind.MEDIA_KIND_VIDEO
                var transcription_enabled: Boolean = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> peer_id = ProtoAdapter.STRING.decode(reader)
                        2 -> user_id = ProtoAdapter.STRING.decode(reader)
                        3 -> meeting_id = ProtoAdapter.STRING.decode(reader)
                        // A number that StreamKind.fromValue does not map makes decode throw. The
                        // raw number is then stored as a varint unknown field under tag 4, and
                        // stream_kind keeps its prior value. Re-encoding writes that number back
                        // out.
                        4 -> try {
                            stream_kind = StreamKind.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same recovery for tag 5: an unmapped MediaKind number is kept as unknown
                        // varint bytes instead of failing the whole decode.
                        5 -> try {
                            media_kind = MediaKind.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        8 -> transcription_enabled = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Stream(
                    peer_id = peer_id,
                    user_id = user_id,
                    meeting_id = meeting_id,
                    stream_kind = stream_kind,
                    media_kind = media_kind,
                    transcription_enabled = transcription_enabled,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; the ids, kinds and flag are returned unchanged.
            override fun redact(value: Stream): Stream = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
