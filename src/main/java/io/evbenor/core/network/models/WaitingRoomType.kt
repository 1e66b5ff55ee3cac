package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * SKIP lets everyone in; ON_PRIVILEGED_USER_ENTRY holds joiners until a host lets them in;
 * SKIP_ON_ACCEPT lets a joiner once accepted straight in afterwards.
 */
@Serializable
enum class WaitingRoomType { SKIP, ON_PRIVILEGED_USER_ENTRY, SKIP_ON_ACCEPT }
