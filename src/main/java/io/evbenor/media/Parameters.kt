/*
 * Holds the DTLS and ICE parameters a mediasoup transport exchanges with the server. Each enum's
 * fromString maps a wire string case-insensitively and throws IllegalArgumentException on an
 * unknown value.
 */
package io.evbenor.media

enum class DtlsRole(val value: String) {
    Auto("auto"), Client("client"), Server("server");

    companion object {
        /**
         * Lowercases the input before matching, so "CLIENT" yields Client and "peer" throws.
         */
        fun fromString(role: String): DtlsRole =
            entries.firstOrNull { it.value == role.lowercase() } ?: throw IllegalArgumentException("Unknown DTLS role $role")

        fun value(role: DtlsRole): String = role.value
    }
}

/**
 * RemoteSdp writes algorithm and value together as one a=fingerprint line.
 */
data class DtlsFingerprint(val algorithm: String, val value: String)

data class DtlsParameters(val role: DtlsRole, val fingerprints: List<DtlsFingerprint>)

/**
 * When iceLite is true, RemoteSdp adds an a=ice-lite line.
 */
data class IceParameters(val usernameFragment: String, val password: String, val iceLite: Boolean)

/**
 * value is the lowercase transport name; IceCandidate.transport defaults to it, e.g. "udp" for
 * UDP.
 */
enum class Protocol(val value: String) {
    UDP("udp"), TCP("tcp");

    companion object {
        fun fromString(protocol: String): Protocol =
            entries.firstOrNull { it.value == protocol.lowercase() } ?: throw IllegalArgumentException("Unknown protocol $protocol")
    }
}

/**
 * value is the candidate type as RemoteSdp writes it after "typ" in an a=candidate line.
 */
enum class IceCandidateType(val value: String) {
    Host("host"), Srflx("srflx"), Prflx("prflx"), Relay("relay");

    companion object {
        fun fromString(type: String): IceCandidateType =
            entries.firstOrNull { it.value == type.lowercase() } ?: throw IllegalArgumentException("Unknown candidate type $type")
    }
}

enum class TcpType(val value: String) {
    Active("active"), Passive("passive"), So("so");

    companion object {
        fun fromString(type: String): TcpType =
            entries.firstOrNull { it.value == type.lowercase() } ?: throw IllegalArgumentException("Unknown TCP type $type")
    }
}

/** One of the server's ICE candidates for a transport. */
data class IceCandidate(
    val foundation: String?,
    val priority: Long,
    val ip: String,
    val protocol: Protocol,
    val port: Int,
    val type: IceCandidateType,
    val tcpType: TcpType? = null,
    val transport: String = protocol.value,
    val raddr: String? = null,
    val rport: Int? = null,
)

/** A transport event: its name and what it carries. */
data class EmitData(val name: String, val data: Map<String, Any?>? = null)
