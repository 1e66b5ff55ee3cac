/*
 * Presents a producer from either mediasoup or Hive through one set of accessors for id, SSRC and
 * stats. Which secondary constructor is used sets isHive, and that flag picks the wrapped object
 * in every member.
 */
package io.evbenor.callstats.media

import io.evbenor.media.Producer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.RtcStatsReport

internal class ProducerFacade(
  private val isHive: Boolean,
  private val mediasoupProducer: Producer? = null,
  private val hiveProducer: HiveProducer? = null,
) {
  // The core names the wrapped object with a flag of its own; the object's type picks the engine.
  constructor(isSendTransport: Boolean, producer: HiveProducer) : this(true, hiveProducer = producer)
  constructor(isVideo: Boolean, producer: Producer) : this(false, mediasoupProducer = producer)

  val id: String
    get() =
      if (isHive) {
        hiveProducer!!.id
      } else {
        mediasoupProducer!!.id
      }

  fun getSsrc(): Long? =
    if (isHive) {
      hiveProducer!!.ssrc
    } else {
      // The mediasoup SSRC is parsed from the localID string, and a non-numeric value gives null.
      mediasoupProducer!!.localID.toLongOrNull()
    }

  suspend fun getStats(): RtcStatsReport? =
    if (isHive) {
      // A null Hive producer gives null stats rather than throwing.
      hiveProducer?.getStats()
    } else {
      mediasoupProducer!!.getStats()
    }
}
