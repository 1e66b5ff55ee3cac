/*
 * Models a proto3 message that holds two repeated lists of peer strings, together with the codec
 * that turns it into bytes and back. The class keeps both lists immutable, compares and hashes by
 * value including unknown fields, and caches its hash. The companion ADAPTER does the work:
 * encodedSize sizes a value, and the two encode overloads write it forward or back to front.
 * Decode rebuilds a value while keeping unrecognised tags, and redact strips those tags.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize

import okio.ByteString

class InitialPeers(
  audio_peers: List<String> = emptyList(),
  compulsory_peers: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<InitialPeers, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "audioPeers",
  )
  /**
   * Field 1 is stored through immutableCopyOf, so the list cannot be changed through this
   * property.
   */
  public val audio_peers: List<String> = immutableCopyOf("audio_peers", audio_peers)

  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "compulsoryPeers",
  )
  public val compulsory_peers: List<String> = immutableCopyOf("compulsory_peers", compulsory_peers)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Builders are unavailable and the method is hidden from Kotlin, so use copy to derive a changed
   * instance.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is InitialPeers) return false
    if (unknownFields != other.unknownFields) return false
    if (audio_peers != other.audio_peers) return false
    if (compulsory_peers != other.compulsory_peers) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode field caches the result, and 0 means not yet computed, so a value
    // whose real hash is 0 is recomputed on each call. For example, unknownFields hash u and list
    // hashes a and c give (u*37 + a)*37 + c.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + audio_peers.hashCode()
      result = result * 37 + compulsory_peers.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out, so a message with both lists empty prints as InitialPeers{}.
    if (audio_peers.isNotEmpty()) result += """audio_peers=${sanitize(audio_peers)}"""
    if (compulsory_peers.isNotEmpty()) result +=
        """compulsory_peers=${sanitize(compulsory_peers)}"""
    return result.joinToString(prefix = "InitialPeers{", separator = ", ", postfix = "}")
  }

  public fun copy(
    audio_peers: List<String> = this.audio_peers,
    compulsory_peers: List<String> = this.compulsory_peers,
    unknownFields: ByteString = this.unknownFields,
  ): InitialPeers = InitialPeers(audio_peers, compulsory_peers, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<InitialPeers> = object : ProtoAdapter<InitialPeers>(
      FieldEncoding.LENGTH_DELIMITED, 
      InitialPeers::class, 
      "type.googleapis.com/belsano.stream.InitialPeers", 
      Syntax.PROTO_3, 
      null, 
      "belsano/stream.proto"
    ) {
      override fun encodedSize(value: InitialPeers): Int {
        var size = value.unknownFields.size
        // Empty lists add nothing, and each string adds its own tag and length prefix because
        // repeated strings are not packed.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.audio_peers)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(2, value.compulsory_peers)
        return size
      }

      override fun encode(writer: ProtoWriter, value: InitialPeers) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.audio_peers)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.compulsory_peers)
        // Unknown fields go after the known ones, so bytes this code does not recognise survive a
        // decode and re-encode.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so the steps run opposite to the forward encode and
      // give the same bytes: tag 1 entries, then tag 2 entries, then unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: InitialPeers) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.compulsory_peers)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.audio_peers)
      }

      override fun decode(reader: ProtoReader): InitialPeers {
        val audio_peers = mutableListOf<String>()
        val compulsory_peers = mutableListOf<String>()
        // Each tag 1 or 2 occurrence appends one string, so entries keep their wire order, and any
        // other tag is collected into the unknownFields bytes that forEachTag returns.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> audio_peers.add(ProtoAdapter.STRING.decode(reader))
            2 -> compulsory_peers.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return InitialPeers(
          audio_peers = audio_peers,
          compulsory_peers = compulsory_peers,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so redaction only drops unknown fields and keeps both peer
      // lists.
      override fun redact(value: InitialPeers): InitialPeers = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
