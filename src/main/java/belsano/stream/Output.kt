/*
 * Holds an output sink as a protobuf oneof named "output", with at most one of upload_config,
 * rtmp_config or dyte_bucket set, plus any unknown fields kept from decoding. The companion
 * ADAPTER measures, writes, reads and redacts values. It hands each option to that option's own
 * adapter by tag 1, 2 or 3. Decoding gathers the options into locals and then calls the
 * constructor, so the init check applies to decoded, copied and hand-built values alike. Equality
 * and hashing cover the unknown bytes as well as the three options.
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
import com.squareup.wire.internal.countNonNull
import okio.ByteString

/**
 * Output sink. At most one field may be set.
 */
public class Output(
  @field:WireField(
    tag = 1,
    adapter = "belsano.stream.UploadConfig#ADAPTER",
    jsonName = "uploadConfig",
    oneofName = "output",
  )
  public val upload_config: UploadConfig? = null,
  @field:WireField(
    tag = 2,
    adapter = "belsano.stream.RtmpConfig#ADAPTER",
    jsonName = "rtmpConfig",
    oneofName = "output",
  )
  public val rtmp_config: RtmpConfig? = null,
  @field:WireField(
    tag = 3,
    adapter = "belsano.stream.DyteBucket#ADAPTER",
    jsonName = "dyteBucket",
    oneofName = "output",
  )
  public val dyte_bucket: DyteBucket? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Output, Nothing>(ADAPTER, unknownFields) {
  init {
    // The check runs on every construction, so copy(rtmp_config = x) on a value that already has
    // upload_config fails with IllegalArgumentException unless upload_config is also passed as
    // null.
    require(countNonNull(upload_config, rtmp_config, dyte_bucket) <= 1) {
      "At most one of upload_config, rtmp_config, dyte_bucket may be non-null"
    }
  }

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError. The HIDDEN deprecation keeps Kotlin callers from seeing it, so
   * changed values are made with copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Output) return false
    // Unknown fields take part in equality, so two values with the same option but different bytes
    // kept from decoding are not equal.
    if (unknownFields != other.unknownFields) return false
    if (upload_config != other.upload_config) return false
    if (rtmp_config != other.rtmp_config) return false
    if (dyte_bucket != other.dyte_bucket) return false
    return true
  }

  public override fun hashCode(): Int {
    // hashCode here is a cache field inherited from Message, and zero means not yet computed, so a
    // value whose hash really is zero is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 and adds the field hash, using 0 for null. With only
      // rtmp_config = r set and unknown-field hash u, the result is ((u*37 + 0)*37 +
      // r.hashCode())*37 + 0.
      result = result * 37 + (upload_config?.hashCode() ?: 0)
      result = result * 37 + (rtmp_config?.hashCode() ?: 0)
      result = result * 37 + (dyte_bucket?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (upload_config != null) result += """upload_config=$upload_config"""
    if (rtmp_config != null) result += """rtmp_config=$rtmp_config"""
    if (dyte_bucket != null) result += """dyte_bucket=$dyte_bucket"""
    return result.joinToString(prefix = "Output{", separator = ", ", postfix = "}")
  }

  public fun copy(
    upload_config: UploadConfig? = this.upload_config,
    rtmp_config: RtmpConfig? = this.rtmp_config,
    dyte_bucket: DyteBucket? = this.dyte_bucket,
    unknownFields: ByteString = this.unknownFields,
  ): Output = Output(upload_config, rtmp_config, dyte_bucket, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Output> = object : ProtoAdapter<Output>(
      FieldEncoding.LENGTH_DELIMITED, 
      Output::class, 
      "type.googleapis.com/belsano.stream.Output", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      // encodedSizeWithTag adds nothing for a null field, so the size is the unknown bytes plus
      // the tag, length prefix and body of the one option that is set.
      public override fun encodedSize(`value`: Output): Int {
        var size = value.unknownFields.size
        size += UploadConfig.ADAPTER.encodedSizeWithTag(1, value.upload_config)
        size += RtmpConfig.ADAPTER.encodedSizeWithTag(2, value.rtmp_config)
        size += DyteBucket.ADAPTER.encodedSizeWithTag(3, value.dyte_bucket)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Output) {
        UploadConfig.ADAPTER.encodeWithTag(writer, 1, value.upload_config)
        RtmpConfig.ADAPTER.encodeWithTag(writer, 2, value.rtmp_config)
        DyteBucket.ADAPTER.encodeWithTag(writer, 3, value.dyte_bucket)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so unknown fields come first and tags go
      // in descending order, which yields the same byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: Output) {
        writer.writeBytes(value.unknownFields)
        DyteBucket.ADAPTER.encodeWithTag(writer, 3, value.dyte_bucket)
        RtmpConfig.ADAPTER.encodeWithTag(writer, 2, value.rtmp_config)
        UploadConfig.ADAPTER.encodeWithTag(writer, 1, value.upload_config)
      }

      public override fun decode(reader: ProtoReader): Output {
        var upload_config: UploadConfig? = null
        var rtmp_config: RtmpConfig? = null
        var dyte_bucket: DyteBucket? = null
        // forEachTag reads to the end of the message and returns the bytes of every unmatched tag.
        // A repeated tag overwrites the earlier value, but if the input carries more than one of
        // tags 1 to 3, the constructor's init check throws.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> upload_config = UploadConfig.ADAPTER.decode(reader)
            2 -> rtmp_config = RtmpConfig.ADAPTER.decode(reader)
            3 -> dyte_bucket = DyteBucket.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Output(
          upload_config = upload_config,
          rtmp_config = rtmp_config,
          dyte_bucket = dyte_bucket,
          unknownFields = unknownFields
        )
      }

      // Each set option is redacted by its own adapter and the unknown bytes are dropped, while
      // null options stay null, so the one-option rule still holds.
      public override fun redact(`value`: Output): Output = value.copy(
        upload_config = value.upload_config?.let(UploadConfig.ADAPTER::redact),
        rtmp_config = value.rtmp_config?.let(RtmpConfig.ADAPTER::redact),
        dyte_bucket = value.dyte_bucket?.let(DyteBucket.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
