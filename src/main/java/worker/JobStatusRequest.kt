/*
 * Defines an immutable proto3 message that carries one job identifier, together with the Wire
 * adapter that sizes, encodes, decodes and redacts it. Bytes under tags the adapter does not
 * recognise are kept in unknownFields. They are compared in equals, folded into hashCode and
 * written back on encode, so a decode and re-encode round trip keeps fields this type does not
 * model. encodedSize and both encode methods test the same empty-string default, so the size they
 * report matches the bytes they write.
 */
package worker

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

public class JobStatusRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "jobId"
  )
  public val job_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<JobStatusRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Equality also compares unknownFields, so two requests with the same job_id but different
   * unrecognised bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is JobStatusRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (job_id != other.job_id) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode, with 0 meaning not yet computed; a value whose hash
   * works out to exactly 0 is recomputed on every call. Caching works because every field is
   * immutable.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + job_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * job_id is always listed, even when empty, and passes through sanitize before joining, giving
   * for example JobStatusRequest{job_id=abc}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """job_id=${sanitize(job_id)}"""
    return result.joinToString(prefix = "JobStatusRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(job_id: String = this.job_id, unknownFields: ByteString = this.unknownFields):
      JobStatusRequest = JobStatusRequest(job_id, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<JobStatusRequest> = object :
        ProtoAdapter<JobStatusRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      JobStatusRequest::class, 
      "type.googleapis.com/worker.JobStatusRequest", 
      Syntax.PROTO_3, 
      null, 
      "worker/worker.proto"
    ) {
      override fun encodedSize(value: JobStatusRequest): Int {
        var size = value.unknownFields.size
        // Under proto3 identity rules an empty job_id is not written, so a default request with no
        // unknown fields has size 0.
        if (value.job_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.job_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: JobStatusRequest) {
        if (value.job_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.job_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the back, so unknownFields are written first in
      // order to end up last, which matches the forward encoder's byte order.
      override fun encode(writer: ReverseProtoWriter, value: JobStatusRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.job_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.job_id)
      }

      override fun decode(reader: ProtoReader): JobStatusRequest {
        var job_id: String = ""
        // Every tag is visited in stream order. A repeated tag 1 leaves the last value, and any
        // other tag is captured into the returned unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> job_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return JobStatusRequest(
          job_id = job_id,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown fields; job_id is kept unchanged.
      override fun redact(value: JobStatusRequest): JobStatusRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
