/*
 * Defines an immutable proto3 request holding a meeting id, recording id, callback URL, output
 * file name, a seconds limit and a repeated list of Layer, plus any unrecognised wire bytes in
 * unknownFields. The companion ADAPTER is the single path to and from bytes: encodedSize and both
 * encode methods skip any scalar still at its default ("" or 0), decode rebuilds an instance from
 * tags 1 to 6, and redact strips it for logging. Unknown tags read by decode are kept and written
 * back by encode, so a round trip through this class preserves fields it does not understand.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import com.squareup.wire.WireField.Label.REPEATED
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Layers arrives as a plain constructor argument rather than a property so that it can be stored
 * through immutableCopyOf below; unknownFields holds raw bytes of tags this class does not model.
 */
public class StartRecordingRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = OMIT_IDENTITY,
    jsonName = "meetingId",
  )
  public val meeting_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = OMIT_IDENTITY,
    jsonName = "recordingId",
  )
  public val recording_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = OMIT_IDENTITY,
    jsonName = "callbackUrl",
  )
  public val callback_url: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = OMIT_IDENTITY,
    jsonName = "outputFileName",
  )
  public val output_file_name: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = OMIT_IDENTITY,
    jsonName = "maxSeconds",
  )
  public val max_seconds: Int = 0,
  layers: List<Layer> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StartRecordingRequest, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 6,
    adapter = "belsano.stream.Layer#ADAPTER",
    label = REPEATED,
  )
  /**
   * The property holds what immutableCopyOf returns, not the caller's list; REPEATED means each
   * element is written as its own tag-6 record.
   */
  public val layers: List<Layer> = immutableCopyOf("layers", layers)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; use copy to derive a changed instance.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Unknown bytes take part in equality, so two requests with identical known fields but different
   * retained unknown tags are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartRecordingRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (meeting_id != other.meeting_id) return false
    if (recording_id != other.recording_id) return false
    if (callback_url != other.callback_url) return false
    if (output_file_name != other.output_file_name) return false
    if (max_seconds != other.max_seconds) return false
    if (layers != other.layers) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode with 0 meaning not yet computed; a request whose real
   * hash is 0 is recomputed on every call. Each field folds in as result * 37 + field hash,
   * starting from the unknownFields hash.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + meeting_id.hashCode()
      result = result * 37 + recording_id.hashCode()
      result = result * 37 + callback_url.hashCode()
      result = result * 37 + output_file_name.hashCode()
      result = result * 37 + max_seconds.hashCode()
      result = result * 37 + layers.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Strings pass through sanitize, and max_seconds is always printed even when 0, while layers is
   * left out when empty, e.g. StartRecordingRequest{meeting_id=m1, recording_id=, callback_url=,
   * output_file_name=, max_seconds=0}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """meeting_id=${sanitize(meeting_id)}"""
    result += """recording_id=${sanitize(recording_id)}"""
    result += """callback_url=${sanitize(callback_url)}"""
    result += """output_file_name=${sanitize(output_file_name)}"""
    result += """max_seconds=$max_seconds"""
    if (layers.isNotEmpty()) result += """layers=$layers"""
    return result.joinToString(prefix = "StartRecordingRequest{", separator = ", ", postfix = "}")
  }

  /**
   * Builds a fresh instance through the primary constructor, so any layers list given here is
   * again passed through immutableCopyOf.
   */
  public fun copy(
    meeting_id: String = this.meeting_id,
    recording_id: String = this.recording_id,
    callback_url: String = this.callback_url,
    output_file_name: String = this.output_file_name,
    max_seconds: Int = this.max_seconds,
    layers: List<Layer> = this.layers,
    unknownFields: ByteString = this.unknownFields,
  ): StartRecordingRequest = StartRecordingRequest(meeting_id, recording_id, callback_url,
      output_file_name, max_seconds, layers, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StartRecordingRequest> = object :
        ProtoAdapter<StartRecordingRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartRecordingRequest::class, 
      "type.googleapis.com/belsano.stream.StartRecordingRequest", 
      PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      // Must agree byte for byte with encode: the same default checks decide which tags count, and
      // the repeated Layer adapter contributes nothing for an empty list.
      public override fun encodedSize(`value`: StartRecordingRequest): Int {
        var size = value.unknownFields.size
        if (value.meeting_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.meeting_id)
        if (value.recording_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.recording_id)
        if (value.callback_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.callback_url)
        if (value.output_file_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.output_file_name)
        if (value.max_seconds != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5,
            value.max_seconds)
        size += Layer.ADAPTER.asRepeated().encodedSizeWithTag(6, value.layers)
        return size
      }

      // Writes tags in ascending order 1 to 6, then appends the retained unknown bytes unchanged.
      public override fun encode(writer: ProtoWriter, `value`: StartRecordingRequest) {
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
        if (value.recording_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.recording_id)
        if (value.callback_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.callback_url)
        if (value.output_file_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.output_file_name)
        if (value.max_seconds != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.max_seconds)
        Layer.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.layers)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer fills from the end, so steps run in exact reverse of the forward encode;
      // the resulting bytes match the forward output.
      public override fun encode(writer: ReverseProtoWriter, `value`: StartRecordingRequest) {
        writer.writeBytes(value.unknownFields)
        Layer.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.layers)
        if (value.max_seconds != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.max_seconds)
        if (value.output_file_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.output_file_name)
        if (value.callback_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.callback_url)
        if (value.recording_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.recording_id)
        if (value.meeting_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.meeting_id)
      }

      // Every field starts at its proto3 default, so an absent tag decodes to "" or 0; a repeated
      // scalar tag keeps its last value, while every tag-6 record appends one Layer. The bytes of
      // unmatched tags come back from forEachTag as unknownFields.
      public override fun decode(reader: ProtoReader): StartRecordingRequest {
        var meeting_id: String = ""
        var recording_id: String = ""
        var callback_url: String = ""
        var output_file_name: String = ""
        var max_seconds: Int = 0
        val layers = mutableListOf<Layer>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> meeting_id = ProtoAdapter.STRING.decode(reader)
            2 -> recording_id = ProtoAdapter.STRING.decode(reader)
            3 -> callback_url = ProtoAdapter.STRING.decode(reader)
            4 -> output_file_name = ProtoAdapter.STRING.decode(reader)
            5 -> max_seconds = ProtoAdapter.UINT32.decode(reader)
            6 -> layers.add(Layer.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return StartRecordingRequest(
          meeting_id = meeting_id,
          recording_id = recording_id,
          callback_url = callback_url,
          output_file_name = output_file_name,
          max_seconds = max_seconds,
          layers = layers,
          unknownFields = unknownFields
        )
      }

      // Only layers (each element redacted by Layer.ADAPTER) and unknownFields change; the five
      // scalar fields are copied through as they are.
      public override fun redact(`value`: StartRecordingRequest): StartRecordingRequest =
          value.copy(
        layers = value.layers.redactElements(Layer.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
