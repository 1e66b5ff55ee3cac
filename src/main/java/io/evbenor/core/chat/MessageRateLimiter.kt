package io.evbenor.core.chat

import io.evbenor.core.chat.models.MessageRateLimit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/**
 * MessageRateLimiter class enforces a rate-limiting policy for user messages.
 *
 * It ensures that a user cannot send more than a certain number of messages within a specified
 * time interval. If the limit is exceeded, a cooldown period is applied.
 */
internal class MessageRateLimiter {
    /** Tracks if the user is currently in a cooldown period after breaching the rate limit. */
    private var isCooldownActive = false

    /** The current count of messages sent by the user. */
    private var messageCount = 0

    /** Records the start time of the current message interval, in milliseconds. */
    private var startTime = 0L

    /** Stores the time when the limit resets, in milliseconds since epoch. */
    private var resetTime = 0L

    /** Stores the current rate limit configuration. Default: 180 messages per 60 seconds. */
    private var _rateLimit: MessageRateLimit = DEFAULT_RATE_LIMIT

    /**
     * Shared event flow emitted when the rate limit cooldown period resets, allowing the user to
     * send messages again.
     */
    private val _rateLimitResetEvent = MutableSharedFlow<Unit>()
    val rateLimitResetEvent: SharedFlow<Unit>
        get() = _rateLimitResetEvent

    /** Lock to ensure thread safety when modifying rate limit parameters. */
    private val lock = ReentrantLock()

    /** Coroutines scope used for managing rate limiter operations. */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Retrieves the current rate limit configuration.
     *
     * @return The active [MessageRateLimit].
     */
    val rateLimit: MessageRateLimit
        get() = _rateLimit

    /**
     * Sets a new rate limit policy with a custom cooldown period.
     *
     * @param maxMessages Maximum number of messages allowed in an interval.
     * @param intervalInSeconds Duration of the interval in seconds.
     * @param cooldownInSeconds Duration of the cooldown period in seconds.
     * @throws IllegalArgumentException If any parameter is less than or equal to zero.
     */
    private fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long,
    ) {
        require(maxMessages > 0) { "Message limit must be greater than 0." }
        require(intervalInSeconds > 0) { "Interval must be greater than 0." }
        require(cooldownInSeconds > 0) { "Cooldown period must be greater than 0." }

        lock.withLock {
            // Since only one set of parameters (maxMessages and intervalInSeconds) is used to
            // determine
            // whether the rate limit is breached, the cooldown duration has no impact.
            // Hence, for the sake of simplicity, only intervalInSeconds is stored in the
            // MessageRateLimit instance.
            _rateLimit = MessageRateLimit(maxMessages, intervalInSeconds)
        }
    }

    /**
     * Sets a new rate limit policy.
     *
     * @param maxMessages Maximum number of messages allowed in an interval.
     * @param intervalInSeconds Duration of the interval in seconds.
     * @throws IllegalArgumentException If `maxMessages` or `intervalInSeconds` is less than or equal
     * to zero.
     */
    fun setRateLimit(maxMessages: Int, intervalInSeconds: Long) {
        require(maxMessages > 0) { "Message limit must be greater than 0." }
        require(intervalInSeconds > 0) { "Interval must be greater than 0." }

        // Changing the limit does not reset the count or the window. The new limit applies from
        // the next check.
        lock.withLock {
            // Since only one set of parameters (maxMessages and intervalInSeconds) is used to
            // determine
            // whether the rate limit is breached, the cooldown duration has no impact.
            // Hence, for the sake of simplicity, only intervalInSeconds is stored in the
            // MessageRateLimit instance.
            _rateLimit = MessageRateLimit(maxMessages, intervalInSeconds)
        }
    }

    /**
     * Checks whether a new message can be sent based on the rate limit policy.
     *
     * @return [RateLimitCheckResult] indicating if the message is allowed, or if the limit is
     * breached.
     */
    fun checkRateLimit(): RateLimitCheckResult {
        // The whole check runs in one critical section, so two concurrent senders cannot both take
        // the last free slot.
        return lock.withLock {
            val now = Clock.System.now().toEpochMilliseconds()

            // During a cooldown, attempts are rejected without being counted, and the reported
            // time comes from the stored window end.
            if (isCooldownActive) {
                val secondsUntilReset = getSecondsUntilReset(now, resetTime)
                return RateLimitCheckResult.LimitBreached(secondsUntilReset)
            }

            // Fixed window, not sliding. Because startTime starts at 0, the first check always
            // opens a new window. A window also resets here once the cooldown has passed, because
            // the cooldown ends exactly at the window's end.
            if (now - startTime >= rateLimit.intervalInSeconds * 1000) {
                startTime = now
                messageCount = 0
            }

            // Reaching this line means the window has not ended, so the breach cooldown is always
            // between 1 ms and one interval long. For example, with 180 per 60 s and the 181st
            // attempt 20 s into the window, the cooldown is 40000 ms and 40 seconds are reported.
            return if (messageCount >= rateLimit.maxMessages) {
                handleRateLimitBreached(
                    startTime,
                    rateLimit.intervalInSeconds * 1000,
                    now,
                )
            } else {
                messageCount++
                RateLimitCheckResult.Allowed
            }
        }
    }

    /**
     * Calculates the time remaining (in seconds) until the rate limit resets.
     *
     * @param currentTime Current time in milliseconds.
     * @param resetTime The reset time in milliseconds.
     * @return The number of seconds until the rate limit resets.
     */
    private fun getSecondsUntilReset(currentTime: Long, resetTime: Long): Long {
        val timeUntilReset = resetTime - currentTime
        // Integer division truncates, so 1500 ms reports 1. A negative value, which happens when
        // the cooldown coroutine has not yet run, reports 0.
        return if (timeUntilReset > 0) timeUntilReset / 1000 else 0L
    }

    /**
     * Handles a rate-limit breach by calculating the remaining cooldown time and starting a
     * cooldown period.
     *
     * @param intervalStartTime Start time of the current interval in milliseconds.
     * @param intervalDurationInMillis Duration of the interval in milliseconds.
     * @param breachTime Time when the breach occurred.
     * @return [RateLimitCheckResult.LimitBreached] with the cooldown period in seconds.
     */
    private fun handleRateLimitBreached(
        intervalStartTime: Long,
        intervalDurationInMillis: Long,
        breachTime: Long,
    ): RateLimitCheckResult.LimitBreached {
        val intervalEnd = intervalStartTime + intervalDurationInMillis
        val cooldownDuration = intervalEnd - breachTime

        resetTime = intervalEnd

        startCooldownPeriod(cooldownDuration)

        // This also truncates, so a cooldown under one second reports 0 even though sending stays
        // blocked.
        return RateLimitCheckResult.LimitBreached(cooldownDuration / 1000)
    }

    /**
     * Starts a cooldown period during which message limits are enforced.
     *
     * @param cooldownDuration Duration of the cooldown in milliseconds.
     */
    private fun startCooldownPeriod(cooldownDuration: Long) {
        // This is only called from checkRateLimit, which already holds the reentrant lock.
        isCooldownActive = true

        scope.launch {
            // TimeoutCancellationException is a CancellationException, so it must be caught before
            // the general handler. Otherwise a normal expiry would skip the reset event.
            try {
                // awaitCancellation never returns, so the timeout is the only normal way out.
                withTimeout(cooldownDuration) {
                    awaitCancellation() // Waits until the coroutine is cancelled
                }
            } catch (e: TimeoutCancellationException) {
                // Cooldown resets here
                lock.withLock {
                    isCooldownActive = false
                    // startTime is left unchanged. The next check finds the window elapsed and
                    // starts a fresh one.
                    messageCount = 0
                }
                // The event is emitted outside the lock so a slow collector cannot block
                // checkRateLimit. With no replay, subscribers that are not collecting at this
                // moment miss it.
                _rateLimitResetEvent.emit(Unit)
            } catch (e: Exception) {
                // Handle any other unexpected errors
                lock.withLock { isCooldownActive = false }
            }
        }
    }

    /** Represents the possible outcomes when checking the rate limit. */
    sealed interface RateLimitCheckResult {
        /** Indicates that the user is allowed to send a message. */
        object Allowed : RateLimitCheckResult

        /** Indicates that the rate limit has been breached. */
        data class LimitBreached(val secondsUntilReset: Long) : RateLimitCheckResult
    }

    companion object {
        /** Default rate limit policy: 180 messages per 60 seconds. */
        private val DEFAULT_RATE_LIMIT: MessageRateLimit
            get() = MessageRateLimit(maxMessages = 180, intervalInSeconds = 60)
    }
}
