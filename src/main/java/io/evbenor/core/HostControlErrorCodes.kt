package io.evbenor.core

/** Errors of the host controls, as DyteError builds them. */
enum class HostControlErrorCodes(val code: Int, val description: String)
