package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers

/** Gives each part its own serial scope, so the work it queues runs one job at a time. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
abstract class ControllerScopeProvider {
    internal val serialScope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, javaClass.simpleName))
}
