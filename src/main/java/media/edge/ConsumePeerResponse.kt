/*
 * Holds a three-field response message (a status flag, an optional producer-to-consumer id map and
 * an optional session description) and converts it to and from protobuf bytes through the
 * companion ADAPTER. The adapter's encodedSize, both encode methods and decode agree on tags 1, 2
 * and 3. Any other tags read while decoding are carried in unknownFields, so re-encoding writes
 * them back. Instances are immutable: copy builds changed versions, and equals and hashCode cover
 * the three fields plus unknownFields.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import kotlin.DeprecationLevel
import media.ProducerIdToConsumerMap
import media.SessionDescription
import okio.ByteString

/**
 * status defaults to false, which is also the value the adapter leaves off the wire, so a decoded
 * message without tag 1 reads as false.
 */
public class ConsumePeerResponse(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = OMIT_IDENTITY
  )
  public val status: Boolean = false,
  @WireField(
    tag = 2,
    adapter = "media.ProducerIdToConsumerMap#ADAPTER",
    label = OMIT_IDENTITY,
    jsonName = "consumerIdsMap"
  )
  public val consumer_ids_map: ProducerIdToConsumerMap? = null,
  @WireField(
    tag = 3,
    adapter = "media.SessionDescription#ADAPTER"
  )
  public val description: SessionDescription? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConsumePeerResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; build instances with the constructor or copy instead, and the annotation hides
   * this method from Kotlin callers.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConsumePeerResponse) return false
    // Unknown fields take part in equality, so two messages with equal known fields but different
    // unrecognised tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (consumer_ids_map != other.consumer_ids_map) return false
    if (description != other.description) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, and zero means not yet computed, so a
    // hash that works out to zero is recomputed on every call. Each step multiplies the running
    // value by 37 before adding the next field, with null fields adding 0.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + (consumer_ids_map?.hashCode() ?: 0)
      result = result * 37 + (description?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // status is listed even when false, while null fields are left out, so a default instance
    // prints as ConsumePeerResponse{status=false}.
    result += """status=$status"""
    if (consumer_ids_map != null) result += """consumer_ids_map=$consumer_ids_map"""
    if (description != null) result += """description=$description"""
    return result.joinToString(prefix = "ConsumePeerResponse{", separator = ", ", postfix = "}")
  }

  public fun copy(
    status: Boolean = this.status,
    consumer_ids_map: ProducerIdToConsumerMap? = this.consumer_ids_map,
    description: SessionDescription? = this.description,
    unknownFields: ByteString = this.unknownFields,
  ): ConsumePeerResponse = ConsumePeerResponse(status, consumer_ids_map, description, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<ConsumePeerResponse> = object :
        ProtoAdapter<ConsumePeerResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConsumePeerResponse::class, 
      "type.googleapis.com/media.edge.ConsumePeerResponse", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: ConsumePeerResponse): Int {
        var size = value.unknownFields.size
        // Only a true status is counted, matching encode, which skips false; the total here must
        // equal the bytes encode writes.
        if (value.status != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.status)
        size += ProducerIdToConsumerMap.ADAPTER.encodedSizeWithTag(2,
            value.consumer_ids_map)
        size += SessionDescription.ADAPTER.encodedSizeWithTag(3, value.description)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ConsumePeerResponse) {
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
        ProducerIdToConsumerMap.ADAPTER.encodeWithTag(writer, 2, value.consumer_ids_map)
        SessionDescription.ADAPTER.encodeWithTag(writer, 3, value.description)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ConsumePeerResponse) {
        // The reverse writer fills its buffer from the end, so fields are written in reverse
        // order, unknown fields first, to give the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        SessionDescription.ADAPTER.encodeWithTag(writer, 3, value.description)
        ProducerIdToConsumerMap.ADAPTER.encodeWithTag(writer, 2, value.consumer_ids_map)
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): ConsumePeerResponse {
        var status: Boolean = false
        var consumer_ids_map: ProducerIdToConsumerMap? = null
        var description: SessionDescription? = null
        // forEachTag reads tags until the message ends and returns the bytes kept by
        // readUnknownField; a repeated tag overwrites the earlier value, so the last occurrence
        // wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> status = ProtoAdapter.BOOL.decode(reader)
            2 -> consumer_ids_map = ProducerIdToConsumerMap.ADAPTER.decode(reader)
            3 -> description = SessionDescription.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConsumePeerResponse(
          status = status,
          consumer_ids_map = consumer_ids_map,
          description = description,
          unknownFields = unknownFields
        )
      }

      // Nested messages are redacted by their own adapters and unknown fields are dropped, while
      // status is kept unchanged.
      override fun redact(value: ConsumePeerResponse): ConsumePeerResponse = value.copy(
        consumer_ids_map = value.consumer_ids_map?.let(ProducerIdToConsumerMap.ADAPTER::redact),
        description = value.description?.let(SessionDescription.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
