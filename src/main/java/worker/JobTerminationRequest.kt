/*
 * Defines an immutable proto3 message asking for a job to be terminated, holding a job identifier
 * and an optional reason, with the Wire adapter that sizes, encodes, decodes and redacts it.
 * job_id follows proto3 identity rules: an empty string counts as absent and is not written.
 * reason is nullable, so null marks it absent while an empty string is still sent. Unrecognised
 * tags are kept in unknownFields and flow through equality, hashing and re-encoding.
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

public class JobTerminationRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "jobId"
  )
  public val job_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public val reason: String? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<JobTerminationRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * unknownFields are compared too, and a null reason differs from an empty-string reason.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is JobTerminationRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (job_id != other.job_id) return false
    if (reason != other.reason) return false
    return true
  }

  /**
   * The hash is cached as in other messages, where 0 means not computed. A null reason contributes
   * 0 through Kotlin's nullable hashCode.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + job_id.hashCode()
      result = result * 37 + reason.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """job_id=${sanitize(job_id)}"""
    // reason is left out of the text when null. An empty string still appears as reason=.
    if (reason != null) result += """reason=${sanitize(reason)}"""
    return result.joinToString(prefix = "JobTerminationRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(
    job_id: String = this.job_id,
    reason: String? = this.reason,
    unknownFields: ByteString = this.unknownFields
  ): JobTerminationRequest = JobTerminationRequest(job_id, reason, unknownFields)

  public companion object {
    public val ADAPTER: ProtoAdapter<JobTerminationRequest> = object :
        ProtoAdapter<JobTerminationRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      JobTerminationRequest::class, 
      "type.googleapis.com/worker.JobTerminationRequest", 
      Syntax.PROTO_3, 
      null, 
      "worker/worker.proto"
    ) {
      override fun encodedSize(value: JobTerminationRequest): Int {
        var size = value.unknownFields.size
        if (value.job_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.job_id)
        // There is no default check here: the library call adds nothing for a null reason, but an
        // empty string costs 2 bytes, one key byte (tag 2, length-delimited) and one zero length
        // byte.
        size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.reason)
        return size
      }

      override fun encode(writer: ProtoWriter, value: JobTerminationRequest) {
        if (value.job_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.job_id)
        // reason is written after job_id, so tags leave in ascending order, followed by the
        // unknown bytes.
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reason)
        writer.writeBytes(value.unknownFields)
      }

      // Steps run in the reverse order of the forward encoder because this writer prepends; the
      // final bytes are the same.
      override fun encode(writer: ReverseProtoWriter, value: JobTerminationRequest) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reason)
        if (value.job_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.job_id)
      }

      override fun decode(reader: ProtoReader): JobTerminationRequest {
        var job_id: String = ""
        // reason starts as null so that a missing tag 2 decodes as absent rather than as an empty
        // string.
        var reason: String? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> job_id = ProtoAdapter.STRING.decode(reader)
            2 -> reason = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return JobTerminationRequest(
          job_id = job_id,
          reason = reason,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are cleared; job_id and reason survive redaction.
      override fun redact(value: JobTerminationRequest): JobTerminationRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
