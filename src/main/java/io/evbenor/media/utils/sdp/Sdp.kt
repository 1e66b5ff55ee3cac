/*
 * Turns session description text into a list of m= sections and reads codecs, header extensions,
 * mid, SSRC, CNAME and msid out of each section's a= lines; sdpLines goes the other way and writes
 * one codec back as rtpmap, fmtp and rtcp-fb lines. parse fills each section's attributes in SDP
 * order, and every reader picks lines by name prefix, so the first matching line wins. The json
 * value holds the decoding settings that the signalling code shares.
 */
package io.evbenor.media.utils.sdp

import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** The JSON settings the media clients and their callers decode signalling payloads with. */
val json = Json {
    // Payload fields with no matching property are skipped instead of failing the decode, and
    // lenient mode accepts relaxed JSON such as unquoted strings.
    ignoreUnknownKeys = true
    isLenient = true
}

/** The string as an Int, or null when it is null or not a whole number. */
fun String?.toIntIfInt(): Int? = this?.trim()?.toIntOrNull()

/** One m= section of a session description, with its a= lines (without the "a="). */
class MediaSection(val kind: String, val port: Int, val payloadTypes: List<Int>) {
    // Filled by parse in SDP order, so value() returns the first line given for a name.
    val attributes = mutableListOf<String>()

    // The colon in the prefix keeps "ssrc" from matching "ssrc-group:" lines; only the first colon
    // is cut, so "ssrc:1234 cname:abc" gives "1234 cname:abc".
    fun values(name: String): List<String> = attributes.filter { it.startsWith("$name:") }.map { it.substringAfter(':') }

    fun value(name: String): String? = values(name).firstOrNull()

    // Matches whole value-less lines such as "sendonly", not prefixes.
    fun has(flag: String): Boolean = flag in attributes

    val mid: String? get() = value("mid")

    /** The first SSRC the section sends on, and its CNAME. */
    val ssrc: Long? get() = value("ssrc")?.substringBefore(' ')?.toLongOrNull()
    // From "1234 cname:abc" this gives "abc"; SSRC lines without a cname are passed over.
    val cname: String? get() = values("ssrc").firstOrNull { " cname:" in it }?.substringAfter("cname:")

    /** The a=msid stream id and track id, or null. */
    val msid: Pair<String, String>? get() = value("msid")?.split(' ')?.takeIf { it.size >= 2 }?.let { it[0] to it[1] }

    // Keeps the m= line's payload type order and skips types without an rtpmap; "111 opus/48000/2"
    // gives mimeType "audio/opus", clockRate 48000, numChannels 2.
    fun codecs(): List<LocalRtpCodecParameters> = payloadTypes.mapNotNull { pt ->
        val rtpmap = values("rtpmap").firstOrNull { it.startsWith("$pt ") }?.substringAfter(' ')?.split('/')
            ?: return@mapNotNull null
        // Null when the payload type has no fmtp line, which leaves parameters empty.
        val fmtp = values("fmtp").firstOrNull { it.startsWith("$pt ") }?.substringAfter(' ')
        LocalRtpCodecParameters(
            kind = RTCRtpMediaType.fromString(kind),
            mimeType = "$kind/${rtpmap[0]}",
            preferredPayloadType = pt,
            clockRate = rtpmap.getOrNull(1).toIntIfInt(),
            numChannels = rtpmap.getOrNull(2).toIntIfInt(),
            parameters = fmtp?.split(';')?.associate { p ->
                val value = p.substringAfter('=', "").trim()
                // "minptime=10;useinbandfec=1" becomes {minptime=10, useinbandfec=1} as Ints; a
                // bare key with no '=' is stored with "" as its value.
                p.substringBefore('=').trim() to (value.toIntIfInt() ?: value)
            }.orEmpty().toMutableMap(),
            rtcpFeedback = values("rtcp-fb").filter { it.startsWith("$pt ") }.map {
                // "nack pli" gives type "nack", parameter "pli"; "transport-cc" gives a null
                // parameter.
                val fb = it.substringAfter(' ').split(' ', limit = 2)
                RtcpFeedback(fb[0], fb.getOrNull(1))
            }.toMutableList(),
            payloadType = pt,
        )
    }

    fun headerExtensions(): List<RtpHeaderExtensionParameters> = values("extmap").map {
        // "2/sendonly urn:x" gives id 2: the direction after '/' and anything after the URI are
        // dropped.
        RtpHeaderExtensionParameters(id = it.substringBefore(' ').substringBefore('/').toIntIfInt(), uri = it.substringAfter(' ').substringBefore(' '))
    }

    companion object {
        fun parse(sdp: String): List<MediaSection> {
            val sections = mutableListOf<MediaSection>()
            for (line in sdp.lineSequence().map { it.trim() }) {
                if (line.startsWith("m=")) {
                    val fields = line.substring(2).split(' ')
                    // drop(3) skips media, port and protocol; non-numeric formats are dropped, and
                    // a non-numeric port throws.
                    sections += MediaSection(fields[0], fields[1].toInt(), fields.drop(3).mapNotNull { it.toIntOrNull() })
                } else if (line.startsWith("a=")) {
                    // Session-level a= lines that come before the first m= line have no section
                    // and are dropped.
                    sections.lastOrNull()?.attributes?.add(line.substring(2))
                }
            }
            return sections
        }
    }
}

/** The rtpmap, fmtp and rtcp-fb lines that describe the codec under its payload type. */
fun LocalRtpCodecParameters.sdpLines(): List<String> {
    // The negotiated payload type wins over the router's preferred one.
    val pt = payloadType ?: preferredPayloadType
    val name = mimeType.substringAfter('/')
    // Channels are written only above 1: opus at 2 gives "opus/48000/2", while mono audio and
    // video give just name/clockRate.
    val lines = mutableListOf("a=rtpmap:$pt $name/$clockRate" + (numChannels?.takeIf { it > 1 }?.let { "/$it" } ?: ""))
    val fmtp = parameters.mapNotNull { (key, value) ->
        when (value) {
            // Null values are left out, "" writes the bare key (the reverse of parse), and JSON
            // primitives use their content, so strings go out without quotes.
            null, is JsonNull -> null
            "" -> key
            is JsonPrimitive -> "$key=${value.content}"
            else -> "$key=$value"
        }
    }
    if (fmtp.isNotEmpty()) lines += "a=fmtp:$pt " + fmtp.joinToString(";")
    // A null or empty parameter writes just the feedback type.
    rtcpFeedback.forEach { lines += "a=rtcp-fb:$pt ${it.type}" + (it.parameter?.takeIf { p -> p.isNotEmpty() }?.let { p -> " $p" } ?: "") }
    return lines
}
