/*
 * Defines a protobuf response message with no declared fields. Its only state is the unknown-field
 * bytes it was decoded with. The ADAPTER reads every tag into those bytes and writes them back
 * unchanged. It reports their length as the encoded size, so fields a sender adds survive a decode
 * and encode round trip. Equality, hashing, copy and redaction all work from that one ByteString.
 */
package belsano.stream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import kotlin.DeprecationLevel
import okio.ByteString

class StopStreamResponse(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopStreamResponse, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Hidden from Kotlin callers and always throws AssertionError, so instances come only from the
     * constructor, copy or decode.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Two instances are equal only when their retained unknown bytes match, so any two empty
     * instances are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StopStreamResponse) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "StopStreamResponse{}"

    fun copy(unknownFields: ByteString = this.unknownFields): StopStreamResponse = StopStreamResponse(unknownFields)

    companion object {
        val ADAPTER: ProtoAdapter<StopStreamResponse> = object : ProtoAdapter<StopStreamResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            StopStreamResponse::class, 
            "type.googleapis.com/belsano.stream.StopStreamResponse", 
            Syntax.PROTO_3, 
            null, 
            "belsano/stream.proto"
        ) {
            // With no known fields the size is exactly the retained bytes, so an empty instance
            // encodes to zero bytes.
            override fun encodedSize(value: StopStreamResponse): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: StopStreamResponse) {
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, but with a single chunk to write
            // the result matches the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: StopStreamResponse) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag goes to readUnknownField, so any field on the wire is kept in
            // unknownFields rather than dropped.
            override fun decode(reader: ProtoReader): StopStreamResponse {
                val unknownFields = reader.forEachTag { tag ->
                    reader.readUnknownField(tag)
                }
                return StopStreamResponse(
                    unknownFields = unknownFields
                )
            }

            // Redaction discards the unknown bytes, leaving a value that encodes to nothing.
            override fun redact(value: StopStreamResponse): StopStreamResponse = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
