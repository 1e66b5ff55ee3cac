/*
 * Maps the wire integers 0, 1 and 2 to three job kinds and back. The adapter decodes through
 * fromValue and uses JOB_TYPE_TRANSCRIPTION (0) as the proto3 default.
 */
package worker

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class JobType(
  override val value: Int,
) : WireEnum {
  JOB_TYPE_TRANSCRIPTION(0),
  JOB_TYPE_SUMMARY(1),
  JOB_TYPE_CONVERSATION(2),
  ;

  public companion object {
    public val ADAPTER: ProtoAdapter<JobType> = object : EnumAdapter<JobType>(
      JobType::class,
      Syntax.PROTO_3,
      JOB_TYPE_TRANSCRIPTION
    ) {
      override fun fromValue(value: Int): JobType? = JobType.fromValue(value)
    }

    /**
     * Any other integer, such as 3, yields null instead of throwing.
     */
    public fun fromValue(value: Int): JobType? = when (value) {
      0 -> JOB_TYPE_TRANSCRIPTION
      1 -> JOB_TYPE_SUMMARY
      2 -> JOB_TYPE_CONVERSATION
      else -> null
    }
  }
}
