package io.evbenor.core.feat

import io.evbenor.core.host.IHostController

/** Someone waiting to be let into the meeting. A host lets them in or turns them away. */
class DyteWaitlistedParticipant internal constructor(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String?,
    private val hostController: IHostController,
) {
    fun acceptWaitListedRequest() = hostController.acceptWaitlistedRequest(id)

    fun rejectWaitListedRequest() = hostController.rejectWaitlistedRequest(id)
}
