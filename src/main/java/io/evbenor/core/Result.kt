package io.evbenor.core

/**
 * Result

 * [io.evbenor.core.Result] is an alternative to callbacks. You can use a simple when statement to get the output as `Success` or `Failure`
 */
sealed class Result<out SuccessType, out FailureType> {
    /**
     * Success
     *
     * @property value The value to be returned to the caller
     */
    data class Success<out SuccessType>(val value: SuccessType): Result<SuccessType, Nothing>()

    /**
     * Failure
     *
     * @property value The value to be returned to the caller
     */
    data class Failure<out FailureType>(val value: FailureType): Result<Nothing, FailureType>()
}
