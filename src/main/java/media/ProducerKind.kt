/*
 * Maps the protobuf numbers 0 and 1 to the AUDIO and VIDEO producer kinds.
 */
package media

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ProducerKind(
  override val `value`: Int
) : WireEnum {
  AUDIO(0),
  VIDEO(1);

  companion object {
    /**
     * AUDIO is passed as the identity value, the proto3 default.
     */
    val ADAPTER: ProtoAdapter<ProducerKind> = object : EnumAdapter<ProducerKind>(
      ProducerKind::class, 
      Syntax.PROTO_3, 
      AUDIO
    ) {
      override fun fromValue(`value`: Int): ProducerKind? = ProducerKind.fromValue(value)
    }

    /**
     * Numbers other than 0 and 1 give null.
     */
    fun fromValue(`value`: Int): ProducerKind? = when (value) {
      0 -> AUDIO
      1 -> VIDEO
      else -> null
    }
  }
}
