/*
 * Holds one session record as a proto3 message on the Wire runtime: its identifiers, type and
 * status, participant counts, minutes consumed, timestamps kept as strings, display name, nested
 * settings and organization id. The companion ADAPTER moves it to and from bytes. Its size and
 * encode methods skip every field equal to its proto3 default. Its decode method starts each field
 * at that default and overwrites it for each tag found. equals, hashCode and toString cover every
 * field plus unknownFields, so bytes under unrecognized tags survive a decode/encode round trip
 * and count toward equality. Instances are immutable, and copy produces changed versions.
 */
package ai.gateway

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
 * Each constructor parameter is one message field whose WireField tag is its wire number, so
 * renumbering a tag breaks reading bytes written with the old number. OMIT_IDENTITY means a value
 * equal to its default ("", 0, 0f or null) is not written at all. jsonName supplies the camelCase
 * JSON key for snake_case fields; id, type, status and settings need none. unknownFields keeps the
 * raw bytes of any tag outside 1 to 14 seen while decoding.
 */
class SessionResponse(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY)
    val id: String = "",
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "associatedId",
        label = WireField.Label.OMIT_IDENTITY
    )
    val associated_id: String = "",
    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY)
    val type: String = "",
    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY)
    val status: String = "",
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "liveParticipants",
        label = WireField.Label.OMIT_IDENTITY
    )
    val live_participants: Int = 0,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "maxConcurrentParticipants",
        label = WireField.Label.OMIT_IDENTITY
    )
    val max_concurrent_participants: Int = 0,
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        jsonName = "minutesConsumed",
        label = WireField.Label.OMIT_IDENTITY
    )
    val minutes_consumed: Float = 0f,
    @field:WireField(
        tag = 8,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "startedAt",
        label = WireField.Label.OMIT_IDENTITY
    )
    val started_at: String = "",
    @field:WireField(
        tag = 9,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "endedAt",
        label = WireField.Label.OMIT_IDENTITY
    )
    val ended_at: String = "",
    @field:WireField(
        tag = 10,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "createdAt",
        label = WireField.Label.OMIT_IDENTITY
    )
    val created_at: String = "",
    @field:WireField(
        tag = 11,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "updatedAt",
        label = WireField.Label.OMIT_IDENTITY
    )
    val updated_at: String = "",
    @field:WireField(
        tag = 12,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "meetingDisplayName",
        label = WireField.Label.OMIT_IDENTITY
    )
    val meeting_display_name: String = "",
    @field:WireField(
        tag = 13,
        adapter = "ai.gateway.SessionSettings#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY
    )
    val settings: SessionSettings? = null,
    @field:WireField(
        tag = 14,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "organizationId",
        label = WireField.Label.OMIT_IDENTITY
    )
    val organization_id: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SessionResponse, Nothing>(ADAPTER, unknownFields) {
    // Hidden from Kotlin callers, who build changed instances with copy or the constructor
    // instead.
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN
    )
    // Always throws AssertionError; the return type Nothing records that no builder object ever
    // comes back.
    override fun newBuilder(): Nothing = throw
            AssertionError("Builders are deprecated and only available in a javaInterop build; " +
            "see https://square.github.io/wire/wire_compiler/#kotlin")

    // unknownFields is checked before the known fields, so two messages with identical known
    // values still differ when one carries extra unrecognized bytes. minutes_consumed is compared
    // as a Float with IEEE rules, so a NaN there makes two separate instances unequal; only the
    // identity check above makes an instance equal to itself.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SessionResponse) return false
        if (unknownFields != other.unknownFields) return false
        if (id != other.id) return false
        if (associated_id != other.associated_id) return false
        if (type != other.type) return false
        if (status != other.status) return false
        if (live_participants != other.live_participants) return false
        if (max_concurrent_participants != other.max_concurrent_participants) return false
        if (minutes_consumed != other.minutes_consumed) return false
        if (started_at != other.started_at) return false
        if (ended_at != other.ended_at) return false
        if (created_at != other.created_at) return false
        if (updated_at != other.updated_at) return false
        if (meeting_display_name != other.meeting_display_name) return false
        if (settings != other.settings) return false
        if (organization_id != other.organization_id) return false
        return true
    }

    // The result is cached in the hashCode field inherited from Message, and 0 means "not yet
    // computed". A message whose hash really comes out as 0 is therefore recomputed on every call.
    // Each step multiplies by 37 and adds the next field's hash in tag order, with Int overflow
    // wrapping silently. A null settings adds 0. The cache stays valid only because every field is
    // a val.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + id.hashCode()
            result = result * 37 + associated_id.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + live_participants.hashCode()
            result = result * 37 + max_concurrent_participants.hashCode()
            result = result * 37 + minutes_consumed.hashCode()
            result = result * 37 + started_at.hashCode()
            result = result * 37 + ended_at.hashCode()
            result = result * 37 + created_at.hashCode()
            result = result * 37 + updated_at.hashCode()
            result = result * 37 + meeting_display_name.hashCode()
            result = result * 37 + (settings?.hashCode() ?: 0)
            result = result * 37 + organization_id.hashCode()
            hashCode = result
        }
        return result
    }

    // Builds entries in tag order and joins them as SessionResponse{id=..., associated_id=...,
    // ...}. String fields pass through Wire's sanitize helper, while the numeric fields print as
    // they are.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """id=${sanitize(id)}"""
        result += """associated_id=${sanitize(associated_id)}"""
        result += """type=${sanitize(type)}"""
        result += """status=${sanitize(status)}"""
        result += """live_participants=$live_participants"""
        result += """max_concurrent_participants=$max_concurrent_participants"""
        result += """minutes_consumed=$minutes_consumed"""
        result += """started_at=${sanitize(started_at)}"""
        result += """ended_at=${sanitize(ended_at)}"""
        result += """created_at=${sanitize(created_at)}"""
        result += """updated_at=${sanitize(updated_at)}"""
        result += """meeting_display_name=${sanitize(meeting_display_name)}"""
        // When settings is null its entry is left out entirely rather than printed as
        // settings=null.
        if (settings != null) result += """settings=$settings"""
        result += """organization_id=${sanitize(organization_id)}"""
        return result.joinToString(prefix = "SessionResponse{", separator = ", ", postfix = "}")
    }

    // Every parameter defaults to the current value, so copy(status = "ended") changes only status
    // and keeps the rest. unknownFields is carried over as well unless replaced. The same settings
    // reference is passed to the new instance, not a duplicate.
    fun copy(
        id: String = this.id,
        associated_id: String = this.associated_id,
        type: String = this.type,
        status: String = this.status,
        live_participants: Int = this.live_participants,
        max_concurrent_participants: Int = this.max_concurrent_participants,
        minutes_consumed: Float = this.minutes_consumed,
        started_at: String = this.started_at,
        ended_at: String = this.ended_at,
        created_at: String = this.created_at,
        updated_at: String = this.updated_at,
        meeting_display_name: String = this.meeting_display_name,
        settings: SessionSettings? = this.settings,
        organization_id: String = this.organization_id,
        unknownFields: ByteString = this.unknownFields
    ): SessionResponse = SessionResponse(id, associated_id, type, status, live_participants, max_concurrent_participants,
        minutes_consumed, started_at, ended_at, created_at, updated_at, meeting_display_name, settings,
        organization_id, unknownFields)

    companion object {
        // The single adapter for this type, used by the Message superclass and by encode/decode
        // calls. LENGTH_DELIMITED is the wire type this message takes when nested in another, and
        // the type URL string names it when packed into an Any.
        val ADAPTER: ProtoAdapter<SessionResponse> = object : ProtoAdapter<SessionResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            SessionResponse::class, 
            "type.googleapis.com/ai.gateway.SessionResponse",
            Syntax.PROTO_3, 
            null, 
            "ai/gateway.proto"
        ) {
            // Must apply exactly the same skip conditions as encode. A parent that writes this
            // message as a nested field uses this number as its length prefix, and any mismatch
            // corrupts the bytes that follow. For example, a message with only id = "ab" set sizes
            // to 4: one tag byte, one length byte and two UTF-8 bytes.
            override fun encodedSize(value: SessionResponse): Int {
                var size = value.unknownFields.size
                if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
                if (value.associated_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.associated_id)
                if (value.type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.type)
                if (value.status != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.status)
                if (value.live_participants != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.live_participants)
                if (value.max_concurrent_participants != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.max_concurrent_participants)
                // A negative zero compares equal to 0f under IEEE rules, so -0f is skipped too and
                // decodes back as 0f.
                if (value.minutes_consumed != 0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(7, value.minutes_consumed)
                if (value.started_at != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.started_at)
                if (value.ended_at != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.ended_at)
                if (value.created_at != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.created_at)
                if (value.updated_at != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.updated_at)
                if (value.meeting_display_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(12, value.meeting_display_name)
                if (value.settings != null) size += SessionSettings.ADAPTER.encodedSizeWithTag(13, value.settings)
                if (value.organization_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(14, value.organization_id)
                return size
            }

            // The forward writer emits the set fields in ascending tag order and appends the
            // preserved unknown bytes last.
            override fun encode(writer: ProtoWriter, value: SessionResponse) {
                if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
                if (value.associated_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.associated_id)
                if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.type)
                if (value.status != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.status)
                if (value.live_participants != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.live_participants)
                if (value.max_concurrent_participants != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.max_concurrent_participants)
                if (value.minutes_consumed != 0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.minutes_consumed)
                if (value.started_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.started_at)
                if (value.ended_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.ended_at)
                if (value.created_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.created_at)
                if (value.updated_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.updated_at)
                if (value.meeting_display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.meeting_display_name)
                if (value.settings != null) SessionSettings.ADAPTER.encodeWithTag(writer, 13, value.settings)
                if (value.organization_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.organization_id)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end toward the front. Writing
            // unknownFields first and then tags 14 down to 1 therefore produces the same byte
            // layout as the forward encode above. A new field added to one encode method must be
            // added to the other in mirrored position.
            override fun encode(writer: ReverseProtoWriter, value: SessionResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.organization_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.organization_id)
                if (value.settings != null) SessionSettings.ADAPTER.encodeWithTag(writer, 13, value.settings)
                if (value.meeting_display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.meeting_display_name)
                if (value.updated_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.updated_at)
                if (value.created_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.created_at)
                if (value.ended_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.ended_at)
                if (value.started_at != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.started_at)
                if (value.minutes_consumed != 0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.minutes_consumed)
                if (value.max_concurrent_participants != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.max_concurrent_participants)
                if (value.live_participants != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.live_participants)
                if (value.status != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.status)
                if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.type)
                if (value.associated_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.associated_id)
                if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
            }

            // Every local starts at its proto3 default, so a field the encoder omitted because it
            // was default comes back as that default.
            override fun decode(reader: ProtoReader): SessionResponse {
                var id = ""
                var associated_id = ""
                var type = ""
                var status = ""
                var live_participants = 0
                var max_concurrent_participants = 0
                var minutes_consumed = 0f
                var started_at = ""
                var ended_at = ""
                var created_at = ""
                var updated_at = ""
                var meeting_display_name = ""
                var settings: SessionSettings? = null
                var organization_id = ""
                // forEachTag runs the block once per tag read and returns the bytes captured by
                // readUnknownField calls, which become the new message's unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If a tag appears more than once in the input, each occurrence overwrites
                        // the local, so the last value read wins; this includes settings under tag
                        // 13.
                        1 -> id = ProtoAdapter.STRING.decode(reader)
                        2 -> associated_id = ProtoAdapter.STRING.decode(reader)
                        3 -> type = ProtoAdapter.STRING.decode(reader)
                        4 -> status = ProtoAdapter.STRING.decode(reader)
                        // INT32 decoding follows the adapter's varint rules. A negative count
                        // takes ten bytes on the wire, matching what encodedSizeWithTag reported
                        // when it was written.
                        5 -> live_participants = ProtoAdapter.INT32.decode(reader)
                        6 -> max_concurrent_participants = ProtoAdapter.INT32.decode(reader)
                        7 -> minutes_consumed = ProtoAdapter.FLOAT.decode(reader)
                        8 -> started_at = ProtoAdapter.STRING.decode(reader)
                        9 -> ended_at = ProtoAdapter.STRING.decode(reader)
                        10 -> created_at = ProtoAdapter.STRING.decode(reader)
                        11 -> updated_at = ProtoAdapter.STRING.decode(reader)
                        12 -> meeting_display_name = ProtoAdapter.STRING.decode(reader)
                        // The nested message is decoded by its own adapter, reading a
                        // length-prefixed range and returning a SessionSettings.
                        13 -> settings = SessionSettings.ADAPTER.decode(reader)
                        14 -> organization_id = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // All fields are passed by name, so reordering the constructor's parameters cannot
                // silently swap values here.
                return SessionResponse(
                    id = id,
                    associated_id = associated_id,
                    type = type,
                    status = status,
                    live_participants = live_participants,
                    max_concurrent_participants = max_concurrent_participants,
                    minutes_consumed = minutes_consumed,
                    started_at = started_at,
                    ended_at = ended_at,
                    created_at = created_at,
                    updated_at = updated_at,
                    meeting_display_name = meeting_display_name,
                    settings = settings,
                    organization_id = organization_id,
                    unknownFields = unknownFields
                )
            }

            // Only two things change. Unknown bytes are dropped because their content cannot be
            // inspected, and the nested settings is passed to its own adapter's redact. Every
            // field of this message is kept as it is.
            override fun redact(value: SessionResponse): SessionResponse = value.copy(
                settings = value.settings?.let(SessionSettings.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        // A fixed version id for Java serialization of this message class.
        private const val serialVersionUID: Long = 0L
    }
}
