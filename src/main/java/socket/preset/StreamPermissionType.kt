/*
 * Lists four stream permission values with their wire numbers, and gives an adapter that maps
 * numbers back to constants when decoding, with NONE (0) as the proto3 default.
 */
package socket.preset

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class StreamPermissionType(
  override val `value`: Int,
) : WireEnum {
  STREAM_PERMISSION_TYPE_NONE(0),
  STREAM_PERMISSION_TYPE_ALLOWED(1),
  STREAM_PERMISSION_TYPE_NOT_ALLOWED(2),
  STREAM_PERMISSION_TYPE_CAN_REQUEST(3),
  ;

  public companion object {
    public val ADAPTER: ProtoAdapter<StreamPermissionType> = object : EnumAdapter<StreamPermissionType>(
      StreamPermissionType::class, 
      Syntax.PROTO_3, 
      STREAM_PERMISSION_TYPE_NONE
    ) {
      public override fun fromValue(`value`: Int): StreamPermissionType? = StreamPermissionType.fromValue(value)
    }

    /**
     * Any number other than 0 to 3 gives null, which the adapter reports as
     * EnumConstantNotFoundException; StreamPermission then keeps that number as an unknown field.
     */
    public fun fromValue(`value`: Int): StreamPermissionType? = when (value) {
      0 -> STREAM_PERMISSION_TYPE_NONE
      1 -> STREAM_PERMISSION_TYPE_ALLOWED
      2 -> STREAM_PERMISSION_TYPE_NOT_ALLOWED
      3 -> STREAM_PERMISSION_TYPE_CAN_REQUEST
      else -> null
    }
  }
}
