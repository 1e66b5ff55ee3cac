/*
 * Holds one producer's state as a proto3 message and converts it to and from the protobuf wire
 * format through the ADAPTER in its companion object. The constructor values are immutable: copy
 * makes altered instances, and decode builds a new instance after it has read every tag. Encoding
 * skips the four non-optional fields when they hold their default, but writes the three nullable
 * strings whenever they are non-null. Tags the decoder does not know, and enum numbers it cannot
 * map, are kept in unknownFields so they are written back unchanged on the next encode.
 */
package media

import com.squareup.wire.FieldEncoding
import com.squareup.wire.FieldEncoding.VARINT
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import media.ProducerKind.AUDIO
import okio.ByteString

/**
 * Tags 1 to 4 use OMIT_IDENTITY, so "", AUDIO and false are never put on the wire, and a reader
 * cannot tell them from an absent field. Tags 5 to 7 are nullable: null means absent, but an empty
 * string is still sent.
 */
class ProducerState(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "producerId",
    label = WireField.Label.OMIT_IDENTITY
  )
  val producer_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "media.ProducerKind#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  val kind: ProducerKind = AUDIO,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY
  )
  val pause: Boolean = false,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "screenShare",
    label = WireField.Label.OMIT_IDENTITY
  )
  val screen_share: Boolean = false,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "appData"
  )
  val app_data: String? = null,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "producingTransportId"
  )
  val producing_transport_id: String? = null,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "mimeType"
  )
  val mime_type: String? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ProducerState, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin callers, and any call ends in an AssertionError, so new values come from
   * the constructor or copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * unknownFields takes part in equality, so two instances with the same known fields but
   * different preserved unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProducerState) return false
    if (unknownFields != other.unknownFields) return false
    if (producer_id != other.producer_id) return false
    if (kind != other.kind) return false
    if (pause != other.pause) return false
    if (screen_share != other.screen_share) return false
    if (app_data != other.app_data) return false
    if (producing_transport_id != other.producing_transport_id) return false
    if (mime_type != other.mime_type) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, where 0 means not yet computed, so a hash that really
    // comes out as 0 is computed again on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + producer_id.hashCode()
      result = result * 37 + kind.hashCode()
      result = result * 37 + pause.hashCode()
      result = result * 37 + screen_share.hashCode()
      result = result * 37 + (app_data?.hashCode() ?: 0)
      result = result * 37 + (producing_transport_id?.hashCode() ?: 0)
      result = result * 37 + (mime_type?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Strings go through sanitize. The four non-optional fields are always printed, while null
    // optional fields are left out, so a default instance shows only the first four entries.
    result += """producer_id=${sanitize(producer_id)}"""
    result += """kind=$kind"""
    result += """pause=$pause"""
    result += """screen_share=$screen_share"""
    app_data?.let { result += """app_data=${sanitize(it)}""" }
    producing_transport_id?.let { result += """producing_transport_id=${sanitize(it)}""" }
    mime_type?.let { result += """mime_type=${sanitize(it)}""" }
    return result.joinToString(prefix = "ProducerState{", separator = ", ", postfix = "}")
  }

  fun copy(
    producer_id: String = this.producer_id,
    kind: ProducerKind = this.kind,
    pause: Boolean = this.pause,
    screen_share: Boolean = this.screen_share,
    app_data: String? = this.app_data,
    producing_transport_id: String? = this.producing_transport_id,
    mime_type: String? = this.mime_type,
    unknownFields: ByteString = this.unknownFields
  ): ProducerState = ProducerState(producer_id, kind, pause, screen_share, app_data,
      producing_transport_id, mime_type, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProducerState> = object : ProtoAdapter<ProducerState>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProducerState::class, 
      "type.googleapis.com/media.ProducerState", 
      PROTO_3, 
      null, 
      "media/common.proto"
    ) {
      // This must add up exactly what encode writes, because it gives the length prefix when this
      // message is nested. For example, pause=true with everything else at its default gives 2
      // bytes: one key byte for tag 3 and one byte for the value.
      override fun encodedSize(value: ProducerState): Int {
        var size = value.unknownFields.size
        if (value.producer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.producer_id)
        if (value.kind != AUDIO) size += ProducerKind.ADAPTER.encodedSizeWithTag(2, value.kind)
        if (value.pause != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.pause)
        if (value.screen_share != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.screen_share)
        // There is no check here, so a null value adds 0, but an empty string still adds its key
        // and a zero length byte, which is 2 bytes for tag 5.
        size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.app_data)
        size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.producing_transport_id)
        size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.mime_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ProducerState) {
        // Fields go out in ascending tag order with unknownFields last, and these default checks
        // must stay in step with encodedSize.
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.producer_id)
        if (value.kind != AUDIO) ProducerKind.ADAPTER.encodeWithTag(writer, 2, value.kind)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.pause)
        if (value.screen_share != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.screen_share)
        ProtoAdapter.STRING.encodeWithTag(writer, 5, value.app_data)
        ProtoAdapter.STRING.encodeWithTag(writer, 6, value.producing_transport_id)
        ProtoAdapter.STRING.encodeWithTag(writer, 7, value.mime_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ProducerState) {
        // The reverse writer fills its buffer from the end, so these steps run in the opposite
        // order to the forward encoder and give the same byte layout: ascending tags, then unknown
        // fields last.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 7, value.mime_type)
        ProtoAdapter.STRING.encodeWithTag(writer, 6, value.producing_transport_id)
        ProtoAdapter.STRING.encodeWithTag(writer, 5, value.app_data)
        if (value.screen_share != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.screen_share)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.pause)
        if (value.kind != AUDIO) ProducerKind.ADAPTER.encodeWithTag(writer, 2, value.kind)
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.producer_id)
      }

      override fun decode(reader: ProtoReader): ProducerState {
        // These start from the proto3 defaults, so any tag missing from the input keeps its
        // default, and when a tag repeats, the last value read wins.
        var producer_id: String = ""
        var kind: ProducerKind = AUDIO
        var pause: Boolean = false
        var screen_share: Boolean = false
        var app_data: String? = null
        var producing_transport_id: String? = null
        var mime_type: String? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> producer_id = ProtoAdapter.STRING.decode(reader)
            2 -> try {
              kind = ProducerKind.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, VARINT, e.value.toLong())
            }
            3 -> pause = ProtoAdapter.BOOL.decode(reader)
            4 -> screen_share = ProtoAdapter.BOOL.decode(reader)
            5 -> app_data = ProtoAdapter.STRING.decode(reader)
            6 -> producing_transport_id = ProtoAdapter.STRING.decode(reader)
            7 -> mime_type = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProducerState(
          producer_id = producer_id,
          kind = kind,
          pause = pause,
          screen_share = screen_share,
          app_data = app_data,
          producing_transport_id = producing_transport_id,
          mime_type = mime_type,
          unknownFields = unknownFields
        )
      }

      // Only the preserved unknown bytes are dropped, and all seven known fields, including the
      // strings, are kept as they are.
      override fun redact(value: ProducerState): ProducerState = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
