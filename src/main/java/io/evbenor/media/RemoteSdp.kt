/*
 * Builds the remote SDP that Transport applies to its peer connection. Every Section ever added is
 * written in order, each with the same ICE credentials, candidates and DTLS fingerprints. A closed
 * section stays in place as a port-0 inactive m-line, so later m-lines keep their positions, and
 * only open sections are listed in the BUNDLE group.
 */
package io.evbenor.media

import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.sdp.sdpLines
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType

/**
 * The server's side of a transport, written as SDP from the ICE and DTLS parameters it sent: one
 * section per produced stream (which the server receives) or consumed stream (which it sends).
 */
internal class RemoteSdp(
    private val iceParameters: IceParameters,
    private val iceCandidates: List<IceCandidate>,
    private val dtlsParameters: DtlsParameters,
) {
    /**
     * mid ties the section to the local transceiver; Transport sets ssrc, cname and msid only for
     * consumed streams.
     */
    class Section(
        val mid: String,
        val kind: String,
        val direction: String,
        val codecs: List<LocalRtpCodecParameters>,
        val ssrc: Long? = null,
        val cname: String? = null,
        val msid: String? = null,
    ) {
        var closed = false
    }

    val sections = mutableListOf<Section>()
    /**
     * Incremented on every description call, so each SDP carries a higher o= session version than
     * the one before.
     */
    private var version = 1

    fun description(type: SessionDescriptionType): SessionDescription {
        val lines = mutableListOf("v=0", "o=- 10000 ${version++} IN IP4 0.0.0.0", "s=-", "t=0 0")
        if (iceParameters.iceLite) lines += "a=ice-lite"
        lines += "a=group:BUNDLE " + sections.filterNot { it.closed }.joinToString(" ") { it.mid }
        lines += "a=msid-semantic: WMS *"
        for (section in sections) {
            // Uses the negotiated payload type when it is set and falls back to the preferred one
            // otherwise.
            val payloadTypes = section.codecs.map { it.payloadType ?: it.preferredPayloadType }
            // Port 0 marks a closed section as rejected.
            lines += "m=${section.kind} ${if (section.closed) 0 else 7} UDP/TLS/RTP/SAVPF ${payloadTypes.joinToString(" ")}"
            lines += listOf("c=IN IP4 127.0.0.1", "a=ice-ufrag:${iceParameters.usernameFragment}", "a=ice-pwd:${iceParameters.password}")
            iceCandidates.forEach { c ->
                lines += "a=candidate:${c.foundation} 1 ${c.transport} ${c.priority} ${c.ip} ${c.port} typ ${c.type.value}" +
                    (c.tcpType?.let { " tcptype ${it.value}" } ?: "")
            }
            lines += "a=end-of-candidates"
            dtlsParameters.fingerprints.forEach { lines += "a=fingerprint:${it.algorithm} ${it.value}" }
            // In an offer, the server's side leaves the DTLS role open with actpass; in an answer
            // it is passive, which matches the client role sendDtlsOnce reports.
            lines += "a=setup:" + if (type == SessionDescriptionType.Offer) "actpass" else "passive"
            lines += listOf("a=mid:${section.mid}", "a=${if (section.closed) "inactive" else section.direction}", "a=rtcp-mux", "a=rtcp-rsize")
            section.codecs.forEach { lines += it.sdpLines() }
            if (section.msid != null && section.ssrc != null) {
                lines += listOf("a=msid:${section.msid}", "a=ssrc:${section.ssrc} cname:${section.cname}", "a=ssrc:${section.ssrc} msid:${section.msid}")
            }
        }
        return SessionDescription(type, lines.joinToString("\r\n", postfix = "\r\n"))
    }
}
