package io.evbenor.callstats.utils

/** What the call-stats parts share: the logger. */
class DependencyProvider(val logger: Logger)
