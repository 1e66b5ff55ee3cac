/*
 * DTLS settings of a transport: certificate fingerprints and role, each optional.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class DtlsParameters(val fingerprints: List<Fingerprint>? = null, val role: String? = null)

@Serializable
data class Fingerprint(val algorithm: String? = null, val value: String? = null)
