/*
 * Models a call's outcome as Success with a value or Failure with a reason; the Nothing type
 * arguments let each case fit any result type.
 */
package io.evbenor.sockrates.client

public sealed class SockratesResult<out SuccessT, out FailureT : FailureReason> {

    public data class Failure<FailureT : FailureReason>(
        val reason: FailureT
    ) : SockratesResult<Nothing, FailureT>()

    public data class Success<SuccessT>(
        val value: SuccessT
    ) : SockratesResult<SuccessT, Nothing>()
}
