/*
 * Maps the proto3 enum numbers 0 and 1 to video and audio kinds, and ADAPTER reads and writes them
 * by number with MEDIA_KIND_VIDEO as the identity value.
 */
package belsano.stream

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class MediaKind(override val value: Int) : WireEnum {
  MEDIA_KIND_VIDEO(0),
  MEDIA_KIND_AUDIO(1),
  ;

  companion object {
    val ADAPTER: ProtoAdapter<MediaKind> = object : EnumAdapter<MediaKind>(
      MediaKind::class,
      Syntax.PROTO_3,
      MEDIA_KIND_VIDEO
    ) {
      override fun fromValue(value: Int): MediaKind? = MediaKind.fromValue(value)
    }

    /**
     * Any other number gives null, and ADAPTER's fromValue delegates here.
     */
    fun fromValue(value: Int): MediaKind? = when (value) {
      0 -> MEDIA_KIND_VIDEO
      1 -> MEDIA_KIND_AUDIO
      else -> null
    }
  }
}
