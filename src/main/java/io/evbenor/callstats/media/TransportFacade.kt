package io.evbenor.callstats.media

import io.evbenor.media.Transport
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.RtcStatsReport

internal class TransportFacade(
  private val isHive: Boolean,
  private val mediasoupTransport: Transport? = null,
  private val hiveTransport: HiveTransport? = null,
) {
  // The core names the wrapped object with a flag of its own; the object's type picks the engine.
  constructor(recv: Boolean, transport: HiveTransport) : this(true, hiveTransport = transport)
  constructor(isRecv: Boolean, wrapped: Transport) : this(false, mediasoupTransport = wrapped)

  suspend fun getStats(): List<RtcStatsReport> {
    return if (!isHive) {
      mediasoupTransport!!.getStats()
    } else {
      val stats = hiveTransport!!.getStats()
      // Hive yields one report or none; wrap it so both branches return a list.
      if (stats != null) listOf(stats) else emptyList()
    }
  }

  val id: String
    get() =
      if (isHive) {
        // Throws if the Hive transport id is null.
        hiveTransport!!.id!!
      } else {
        mediasoupTransport!!.id
      }
}
