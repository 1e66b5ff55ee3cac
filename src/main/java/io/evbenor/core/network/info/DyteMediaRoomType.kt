package io.evbenor.core.network.info

/** Which media server a meeting uses: Hive, or mediasoup over the room node. */
enum class DyteMediaRoomType { HIVE, MEDIASOUP }
