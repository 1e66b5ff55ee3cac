/*
 * Maps the two stream kinds to their wire numbers: 0 for webcam and 1 for screen share. The
 * ADAPTER delegates lookups to fromValue, which returns null for any other number. Webcam is the
 * proto3 default value.
 */
package belsano.stream

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class StreamKind(
    override val `value`: Int,
) : WireEnum {
    STREAM_KIND_WEBCAM(0),
    STREAM_KIND_SCREEN_SHARE(1),
    ;

    companion object {
        val ADAPTER: ProtoAdapter<StreamKind> = object : EnumAdapter<StreamKind>(
            StreamKind::class, Syntax.PROTO_3, StreamKind.STREAM_KIND_WEBCAM
        ) {
            override fun fromValue(`value`: Int): StreamKind? {
                return StreamKind.fromValue(value)
            }
        }

        fun fromValue(`value`: Int): StreamKind? = when (value) {
            0 -> STREAM_KIND_WEBCAM
            1 -> STREAM_KIND_SCREEN_SHARE
            else -> null
        }
    }
}
