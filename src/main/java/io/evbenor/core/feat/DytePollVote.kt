/*
 * One voter on a poll option: their user id and name.
 */
package io.evbenor.core.feat

data class DytePollVote(val userId: String, val name: String)
