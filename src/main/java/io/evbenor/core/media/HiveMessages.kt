package io.evbenor.core.media

import io.evbenor.core.utils.JsonUtils
import io.evbenor.media.utils.LocalRtpParameters
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import media.SessionDescription
import media.Target

/** What a producer's app data says it sends. */
enum class TrackType { Media, ShareScreen }

/** A producer's app data as the SFU gets it. */
internal class JSONData(val json: JsonObject) {
    val type: TrackType
        get() = if (json["screenShare"]?.jsonPrimitive?.booleanOrNull == true) TrackType.ShareScreen else TrackType.Media
}

/** The map as JSON; values JSON has no form for are left out. */
internal fun Map<String, Any?>.eraseType(): JsonObject = with(JsonUtils) { toJsonObject() }

/** The SFU's answer to a description this peer sent it, or a description this peer answers with. */
internal class RenegotiateReponse(val description: SessionDescription)

/** Asks the SFU for the id of a producer just added to the publisher transport. */
internal class CreateProducerRequest(
    val target: Target,
    val type: ProducerType,
    val rtpParameters: LocalRtpParameters,
    val paused: Boolean,
    val appData: JSONData,
) {
    /** The request as JSON: the producer's section (mid), codecs, SSRCs and RTCP name. */
    fun toJson(): JsonObject = buildJsonObject {
        put("target", target.name)
        put("type", type.name)
        put("paused", paused)
        put("appData", appData.json)
        put("rtpParameters", buildJsonObject {
            put("mid", rtpParameters.mid)
            put("codecs", buildJsonArray {
                rtpParameters.codecs.forEach { codec ->
                    add(buildJsonObject {
                        put("mimeType", codec.mimeType)
                        put("payloadType", codec.payloadType)
                        put("clockRate", codec.clockRate)
                        put("channels", codec.numChannels)
                        put("parameters", codec.parameters.eraseType())
                    })
                }
            })
            put("encodings", buildJsonArray {
                rtpParameters.encodings.orEmpty().forEach { encoding -> add(buildJsonObject { put("ssrc", encoding.ssrc) }) }
            })
            put("rtcp", buildJsonObject { put("cname", rtpParameters.rtcp?.cname) })
        })
    }
}
