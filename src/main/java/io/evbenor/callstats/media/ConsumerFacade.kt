/*
 * Presents a consumer from either of two media engines, mediasoup or Hive, through one set of
 * accessors for call statistics. Which secondary constructor is used sets isHive, and every member
 * reads only the matching wrapped object; the other stays null. The primary constructor needs an
 * object matching its flag, since most members dereference it with !!.
 */
package io.evbenor.callstats.media

import io.evbenor.media.Consumer
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.webrtc.RtcStatsReport

internal class ConsumerFacade(
  private val isHive: Boolean,
  private val mediasoupConsumer: Consumer? = null,
  private val hiveConsumer: HiveConsumer? = null,
) {
  // The core names the wrapped object with a flag of its own; the object's type picks the engine.
  constructor(isHive: Boolean, consumerWrapper: HiveConsumer) : this(true, hiveConsumer = consumerWrapper)
  constructor(useTcp: Boolean, consumer: Consumer) : this(false, mediasoupConsumer = consumer)

  val id: String
    get() =
      if (isHive) {
        hiveConsumer!!.id
      } else {
        mediasoupConsumer!!.id
      }

  val appData: Map<String, Any?>
    get() =
      if (isHive) {
        // Hive app data may be null, so it falls back to an empty map and callers always get a
        // map.
        hiveConsumer!!.appData ?: emptyMap()
      } else {
        mediasoupConsumer!!.appData
      }

  val producerId: String
    get() =
      if (isHive) {
        hiveConsumer!!.producerId
      } else {
        mediasoupConsumer!!.producerID
      }

  fun getProducingPeerId(): String {
    return if (isHive) {
      hiveConsumer!!.peerId
    } else {
      // mediasoup keeps the producing peer's id in appData under "peerId"; a missing or non-string
      // value gives an empty string.
      mediasoupConsumer!!.appData["peerId"] as? String ?: ""
    }
  }

  fun getSsrc(): Long? =
    if (isHive) {
      hiveConsumer!!.ssrc
    } else {
      // The SSRC is taken from the first RTP encoding, and a null encodings list gives null.
      mediasoupConsumer!!.rtpParameters.encodings?.first()?.ssrc
    }

  suspend fun getStats(): RtcStatsReport? =
    if (isHive) {
      // Unlike the other Hive branches, a null Hive consumer here gives null instead of throwing.
      hiveConsumer?.getStats()
    } else {
      mediasoupConsumer!!.getStats()
    }
}
