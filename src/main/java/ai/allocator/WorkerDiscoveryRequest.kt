/*
 * Holds an immutable proto3 worker discovery request with id, host, port and worker type, and
 * converts it to and from wire bytes through the companion adapter. Encoding skips fields still at
 * their defaults and writes any unrecognized bytes kept in unknownFields, so data this class does
 * not know survives a decode and re-encode. Changes go through copy, since builders are
 * unavailable.
 */
package ai.allocator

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

/**
 * Each field's tag and adapter in its annotation must match the tag numbers the companion adapter
 * uses; OMIT_IDENTITY marks default values as not sent.
 */
class WorkerDiscoveryRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val host: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val port: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "workerType",
  )
  val worker_type: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WorkerDiscoveryRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin callers and always throws; use copy to derive changed instances.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WorkerDiscoveryRequest) return false
    // Unknown bytes count toward equality, so two requests with equal fields but different
    // unrecognized data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (host != other.host) return false
    if (port != other.port) return false
    if (worker_type != other.worker_type) return false
    return true
  }

  override fun hashCode(): Int {
    // A stored value of zero means not yet computed; the result is cached in the superclass field
    // after the first call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + host.hashCode()
      result = result * 37 + port.hashCode()
      result = result * 37 + worker_type.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Strings go through sanitize while port is printed as is; unknownFields are left out of the
    // text.
    result += """id=${sanitize(id)}"""
    result += """host=${sanitize(host)}"""
    result += """port=$port"""
    result += """worker_type=${sanitize(worker_type)}"""
    return result.joinToString(prefix = "WorkerDiscoveryRequest{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value, and the result is a new instance.
   */
  fun copy(
    id: String = this.id,
    host: String = this.host,
    port: Int = this.port,
    worker_type: String = this.worker_type,
    unknownFields: ByteString = this.unknownFields,
  ): WorkerDiscoveryRequest = WorkerDiscoveryRequest(id, host, port, worker_type, unknownFields)

  companion object {
    val ADAPTER: ProtoAdapter<WorkerDiscoveryRequest> = object :
        ProtoAdapter<WorkerDiscoveryRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      WorkerDiscoveryRequest::class, 
      "type.googleapis.com/ai.allocator.WorkerDiscoveryRequest", 
      Syntax.PROTO_3, 
      null, 
      "ai/allocator.proto"
    ) {
      override fun encodedSize(value: WorkerDiscoveryRequest): Int {
        // Starts from the raw unknown bytes. Example: id "abc" adds 5 bytes (tag, length 3, text)
        // and port 8080 adds 3 (tag byte plus a two-byte varint), giving 8 with no other fields
        // set.
        var size = value.unknownFields.size
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.host != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.host)
        if (value.port != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.port)
        if (value.worker_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.worker_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: WorkerDiscoveryRequest) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.host != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.host)
        if (value.port != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.port)
        if (value.worker_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.worker_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: WorkerDiscoveryRequest) {
        // The reverse writer fills its buffer from the end, so the steps run in the opposite order
        // to produce the same bytes as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.worker_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.worker_type)
        if (value.port != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.port)
        if (value.host != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.host)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      override fun decode(reader: ProtoReader): WorkerDiscoveryRequest {
        var id: String = ""
        var host: String = ""
        var port: Int = 0
        var worker_type: String = ""
        // Repeated tags overwrite earlier values so the last one wins; unrecognized tags are read
        // into the returned unknownFields, and missing tags leave the defaults.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> host = ProtoAdapter.STRING.decode(reader)
            3 -> port = ProtoAdapter.INT32.decode(reader)
            4 -> worker_type = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WorkerDiscoveryRequest(
          id = id,
          host = host,
          port = port,
          worker_type = worker_type,
          unknownFields = unknownFields
        )
      }

      // Only unknown bytes are dropped; no field here is marked redacted, so all four values stay.
      override fun redact(value: WorkerDiscoveryRequest): WorkerDiscoveryRequest = 
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
