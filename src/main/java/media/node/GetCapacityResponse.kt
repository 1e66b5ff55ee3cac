/*
 * Holds one capacity report as an immutable protobuf message with five 64-bit integer fields, and
 * encodes and decodes it through the Wire library. Construction, copy and decode all lead to the
 * same constructor, and the companion ADAPTER does every conversion between an instance and its
 * wire bytes. Tags the decoder does not recognise are kept in unknownFields, which equality,
 * hashing and encoding all carry along. Fields 1 to 4 are left out of the encoding when they are
 * zero, while field 5 is nullable and is written without a zero check.
 */
package media.node

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Fields 1 to 4 are marked OMIT_IDENTITY and default to 0, so a decoded 0 cannot be told apart
 * from an absent field. Field 5 defaults to null instead, so "not reported" stays separate from an
 * explicit 0.
 */
class GetCapacityResponse(
  @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT64", label = WireField.Label.OMIT_IDENTITY, jsonName = "reservedCapacityUnits")
  val reserved_capacity_units: Long = 0L,
  @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT64", label = WireField.Label.OMIT_IDENTITY, jsonName = "availableCapacityUnits")
  val available_capacity_units: Long = 0L,
  @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#INT64", label = WireField.Label.OMIT_IDENTITY, jsonName = "usedCapacityUnits")
  val used_capacity_units: Long = 0L,
  @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#INT64", label = WireField.Label.OMIT_IDENTITY, jsonName = "currentUsagePercent")
  val current_usage_percent: Long = 0L,
  @field:WireField(tag = 5, adapter = "com.squareup.wire.ProtoAdapter#INT64", jsonName = "currentMemoryUsage")
  val current_memory_usage: Long? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetCapacityResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Calling this always throws, and Kotlin callers cannot see it. Use copy to derive a changed
   * instance.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCapacityResponse) return false
    // Unknown fields count toward equality, so two messages with the same five values but
    // different unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (reserved_capacity_units != other.reserved_capacity_units) return false
    if (available_capacity_units != other.available_capacity_units) return false
    if (used_capacity_units != other.used_capacity_units) return false
    if (current_usage_percent != other.current_usage_percent) return false
    if (current_memory_usage != other.current_memory_usage) return false
    return true
  }

  override fun hashCode(): Int {
    // Reads the cached value kept in Message. A result of 0 means "not yet computed", so a message
    // whose hash really works out to 0 is hashed again on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field. For example, with a running value
      // of 2 and reserved_capacity_units = 1, the result becomes 2*37 + 1 = 75.
      result = result * 37 + reserved_capacity_units.hashCode()
      result = result * 37 + available_capacity_units.hashCode()
      result = result * 37 + used_capacity_units.hashCode()
      result = result * 37 + current_usage_percent.hashCode()
      result = result * 37 + (current_memory_usage?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """reserved_capacity_units=$reserved_capacity_units"""
    result += """available_capacity_units=$available_capacity_units"""
    result += """used_capacity_units=$used_capacity_units"""
    result += """current_usage_percent=$current_usage_percent"""
    // A null field 5 is left out of the text entirely, while zero-valued fields 1 to 4 are still
    // printed.
    if (current_memory_usage != null) result += """current_memory_usage=$current_memory_usage"""
    return result.joinToString(prefix = "GetCapacityResponse{", separator = ", ", postfix = "}")
  }

  /**
   * Each parameter defaults to the current value, so naming only the fields you want to change
   * keeps all the others, including unknownFields.
   */
  fun copy(
    reserved_capacity_units: Long = this.reserved_capacity_units,
    available_capacity_units: Long = this.available_capacity_units,
    used_capacity_units: Long = this.used_capacity_units,
    current_usage_percent: Long = this.current_usage_percent,
    current_memory_usage: Long? = this.current_memory_usage,
    unknownFields: ByteString = this.unknownFields,
  ): GetCapacityResponse = GetCapacityResponse(reserved_capacity_units, available_capacity_units,
      used_capacity_units, current_usage_percent, current_memory_usage, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<GetCapacityResponse> = object : ProtoAdapter<GetCapacityResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetCapacityResponse::class, 
      "type.googleapis.com/media.node.GetCapacityResponse", 
      Syntax.PROTO_3, 
      null, 
      "media/hub_node.proto"
    ) {
      // Must return exactly the byte count that encode writes. A zero field adds nothing here and
      // is skipped there. For example, reserved_capacity_units = 1 costs one tag byte plus one
      // varint byte, which is 2. A negative INT64 always takes a 10-byte varint, so -1 costs 11.
      override fun encodedSize(value: GetCapacityResponse): Int {
        var size = value.unknownFields.size
        if (value.reserved_capacity_units != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1,
            value.reserved_capacity_units)
        if (value.available_capacity_units != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2,
            value.available_capacity_units)
        if (value.used_capacity_units != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3,
            value.used_capacity_units)
        if (value.current_usage_percent != 0L) size +=
            ProtoAdapter.INT64.encodedSizeWithTag(4, value.current_usage_percent)
        // There is no zero check here, so an explicit 0 in field 5 is counted and written, keeping
        // it distinct from null.
        size += ProtoAdapter.INT64.encodedSizeWithTag(5, value.current_memory_usage)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetCapacityResponse) {
        // Fields are written in ascending tag order, and the raw unknown bytes are appended after
        // them.
        if (value.reserved_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.reserved_capacity_units)
        if (value.available_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.available_capacity_units)
        if (value.used_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
            value.used_capacity_units)
        if (value.current_usage_percent != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.current_usage_percent)
        ProtoAdapter.INT64.encodeWithTag(writer, 5, value.current_memory_usage)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written in reverse tag order for the reverse writer.
      override fun encode(writer: ReverseProtoWriter, value: GetCapacityResponse) {
        // Unknown bytes are written first because this writer fills from the end. They therefore
        // land last in the output, matching the forward encoder.
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INT64.encodeWithTag(writer, 5, value.current_memory_usage)
        if (value.current_usage_percent != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4,
            value.current_usage_percent)
        if (value.used_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3,
            value.used_capacity_units)
        if (value.available_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2,
            value.available_capacity_units)
        if (value.reserved_capacity_units != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.reserved_capacity_units)
      }

      override fun decode(reader: ProtoReader): GetCapacityResponse {
        // These start values match the constructor defaults, so any tag absent from the input
        // comes back as 0 or null.
        var reserved_capacity_units: Long = 0L
        var available_capacity_units: Long = 0L
        var used_capacity_units: Long = 0L
        var current_usage_percent: Long = 0L
        var current_memory_usage: Long? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each branch assigns rather than accumulates, so if a tag occurs more than once, the
            // last value read is kept.
            1 -> reserved_capacity_units = ProtoAdapter.INT64.decode(reader)
            2 -> available_capacity_units = ProtoAdapter.INT64.decode(reader)
            3 -> used_capacity_units = ProtoAdapter.INT64.decode(reader)
            4 -> current_usage_percent = ProtoAdapter.INT64.decode(reader)
            5 -> current_memory_usage = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetCapacityResponse(
          reserved_capacity_units = reserved_capacity_units,
          available_capacity_units = available_capacity_units,
          used_capacity_units = used_capacity_units,
          current_usage_percent = current_usage_percent,
          current_memory_usage = current_memory_usage,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so only the unrecognised bytes are dropped and all five
      // values are kept.
      override fun redact(value: GetCapacityResponse): GetCapacityResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixes the Java serialization identity of the class.
    private const val serialVersionUID: Long = 0L
  }
}
