/*
 * Routes answer from the in-memory state in MeetingStandIn, and reads or changes of meeting state
 * such as the recording id or livestream URL happen inside synchronized(standIn.lock). The
 * participant, meetingParticipant and v1Participant helpers send the refusal themselves and then
 * return null, so each route must return as soon as it gets null or it would respond twice.
 * Starting or stopping a recording or livestream also broadcasts an event to the meeting through
 * standIn.roomNode, and a second start returns the URL or id that is already set. An upload takes
 * three calls: POST /file-upload stores an Upload under a new id with a random key, PUT with that
 * key stores the bytes and content type, and GET serves them.
 */
package com.jalteno.stubmeeting

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The REST routes ApiClient and PresignedUrlApiService call. Each call but the presigned upload
 * names its participant by the bearer token; an unknown one is refused with 401 and a message in
 * every shape the client reads ({message}, {error:{code,message}}).
 */
internal fun Route.rest(standIn: MeetingStandIn) {
    post("/v2/internals/rooms") {
        val p = call.participant(standIn) ?: return@post
        call.ok(buildJsonObject {
            putJsonObject("data") {
                put("title", p.meeting.title)
                put("roomNodeLink", standIn.roomNodeLink)
                put("useHive", p.meeting.hive)
            }
        })
    }
    post("/graphql") {
        val p = call.participant(standIn) ?: return@post
        val roomName = call.json()["variables"]?.jsonObject?.get("roomName")?.jsonPrimitive?.contentOrNull
        val meeting = synchronized(standIn.lock) { standIn.meetingByRoomName(roomName) }
        if (meeting == null || meeting !== p.meeting) {
            call.ok(buildJsonObject {
                put("errors", buildJsonArray { add(buildJsonObject { put("message", "No open session for room $roomName") }) })
            })
            return@post
        }
        call.ok(buildJsonObject {
            putJsonObject("data") {
                putJsonObject("session") {
                    put("title", meeting.title)
                    put("roomNodeLink", standIn.roomNodeLink)
                    put("useHiveMedia", meeting.hive)
                    put("roomName", meeting.roomName)
                    put("password", "")
                }
            }
        })
    }
    get("/iceservers") {
        val p = call.participant(standIn) ?: return@get
        call.ok(buildJsonObject {
            put("iceServers", buildJsonArray {
                add(buildJsonObject { put("url", "stun:127.0.0.1:3478") })
                add(buildJsonObject {
                    put("url", "turn:127.0.0.1:3478")
                    put("username", p.id)
                    put("credential", p.token.substringAfterLast('.'))
                })
            })
        })
    }
    get("/v2/internals/participant-details") {
        val p = call.participant(standIn) ?: return@get
        call.ok(buildJsonObject {
            put("success", true)
            putJsonObject("data") {
                put("participant", p.toJson())
                put("preset", p.preset.toV2Json())
            }
        })
    }
    get("/auth/basicUserDetails") {
        val p = call.participant(standIn) ?: return@get
        if (call.request.queryParameters["authToken"] != p.token) return@get call.refuse(HttpStatusCode.Unauthorized, "The auth token does not match")
        call.ok(buildJsonObject { put("user", p.toJson()) })
    }
    post("/v1/userpreset") {
        val p = call.participant(standIn) ?: return@post
        val body = call.json()
        if (body["roomName"]?.jsonPrimitive?.contentOrNull != p.meeting.roomName) {
            return@post call.refuse(HttpStatusCode.Forbidden, "${p.name} is not invited to that room")
        }
        call.ok(buildJsonObject { putJsonObject("data") { put("preset", p.preset.toV1Json()) } })
    }

    // Recordings: v2 by meeting id, v1 by organisation and room name.
    post("/v2/recordings") {
        val p = call.participant(standIn) ?: return@post
        if (call.json()["meetingId"]?.jsonPrimitive?.contentOrNull != p.meeting.id) return@post call.refuse(HttpStatusCode.Forbidden, "Not this participant's meeting")
        val id = call.startRecording(standIn, p) ?: return@post
        call.ok(buildJsonObject { putJsonObject("data") { put("id", id); put("status", "RECORDING") } })
    }
    put("/v2/recordings/{id}") {
        val p = call.participant(standIn) ?: return@put
        val body = call.json()
        val action = (body["action"] ?: body["status"])?.jsonPrimitive?.contentOrNull
        if (!call.changeRecording(standIn, p, call.parameters["id"], action)) return@put
        call.ok(buildJsonObject { putJsonObject("data") { put("id", call.parameters["id"]); put("status", action) } })
    }
    get("/v2/recordings/active-recording/{meetingId}") {
        val p = call.participant(standIn) ?: return@get
        val id = synchronized(standIn.lock) { p.meeting.recordingId.takeIf { call.parameters["meetingId"] == p.meeting.id } }
            ?: return@get call.refuse(HttpStatusCode.NotFound, "No active recording")
        call.ok(buildJsonObject { putJsonObject("data") { put("id", id) } })
    }
    post("/v1/organizations/{org}/rooms/{room}/recording") {
        val p = call.v1Participant(standIn) ?: return@post
        val id = call.startRecording(standIn, p) ?: return@post
        call.ok(buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } })
    }
    put("/v1/organizations/{org}/rooms/{room}/recordings/{id}") {
        val p = call.v1Participant(standIn) ?: return@put
        val action = call.json()["recordingAction"]?.jsonPrimitive?.contentOrNull
        if (!call.changeRecording(standIn, p, call.parameters["id"], action)) return@put
        call.ok(buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", call.parameters["id"]) } } })
    }
    get("/v1/organizations/{org}/rooms/{room}/active-recording/") {
        val p = call.v1Participant(standIn) ?: return@get
        val id = synchronized(standIn.lock) { p.meeting.recordingId } ?: return@get call.refuse(HttpStatusCode.NotFound, "No active recording")
        call.ok(buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } })
    }

    // Plugins: the catalogue, one plugin, its page and config beside it, and a token to open it.
    get("/v2/plugins/user") {
        call.participant(standIn) ?: return@get
        call.ok(buildJsonObject {
            putJsonObject("data") { put("plugins", buildJsonArray { standIn.plugins().forEach { add(it.toJson()) } }) }
        })
    }
    get("/v2/plugins/view/{id}") {
        call.participant(standIn) ?: return@get
        val plugin = standIn.plugin(call.parameters["id"]) ?: return@get call.refuse(HttpStatusCode.NotFound, "No such plugin")
        call.ok(buildJsonObject { putJsonObject("data") { put("plugin", plugin.toJson()) } })
    }
    post("/v2/plugins/authorize/{id}") {
        val p = call.participant(standIn) ?: return@post
        val plugin = standIn.plugin(call.parameters["id"]) ?: return@post call.refuse(HttpStatusCode.NotFound, "No such plugin")
        val peerId = call.json()["peerId"]?.jsonPrimitive?.contentOrNull
        val token = "${plugin.id}.${p.id}.$peerId.${UUID.randomUUID()}"
        standIn.pluginTokens[token] = plugin.id
        call.ok(buildJsonObject { putJsonObject("data") { put("token", token) } })
    }
    get("/plugins/{id}/dyte-config.json") {
        call.participant(standIn) ?: return@get
        val plugin = standIn.plugin(call.parameters["id"]) ?: return@get call.refuse(HttpStatusCode.NotFound, "No such plugin")
        call.ok(buildJsonObject { put("name", plugin.name); put("version", "1.0.0") })
    }
    get("/plugins/{id}") {
        val plugin = standIn.plugin(call.parameters["id"]) ?: return@get call.refuse(HttpStatusCode.NotFound, "No such plugin")
        if (standIn.pluginTokens[call.request.queryParameters["auth"]] != plugin.id) {
            return@get call.refuse(HttpStatusCode.Unauthorized, "Unknown plugin token")
        }
        call.respondText("<html><body><h1>${plugin.name}</h1></body></html>", ContentType.Text.Html)
    }

    // Livestreams of a v2 meeting; the room hears each start and stop.
    get("/v2/meetings/{id}/active-livestream") {
        val p = call.meetingParticipant(standIn) ?: return@get
        val url = synchronized(standIn.lock) { p.meeting.livestreamUrl } ?: return@get call.refuse(HttpStatusCode.NotFound, "No active livestream")
        call.ok(buildJsonObject { putJsonObject("data") { put("url", url) } })
    }
    post("/v2/meetings/{id}/livestreams") {
        val p = call.meetingParticipant(standIn) ?: return@post
        if (!p.preset.canLiveStream) return@post call.refuse(HttpStatusCode.Forbidden, "${p.name} may not livestream")
        val url = synchronized(standIn.lock) {
            p.meeting.livestreamUrl ?: "${standIn.apiBaseUrl}/livestreams/${standIn.nextId("livestream")}/index.m3u8"
                .also { p.meeting.livestreamUrl = it; standIn.roomNode.broadcast(p.meeting, "livestream_started", JsonObject(emptyMap())) }
        }
        call.ok(buildJsonObject { putJsonObject("data") { put("url", url); put("status", "LIVE") } })
    }
    post("/v2/meetings/{id}/active-livestream/stop") {
        val p = call.meetingParticipant(standIn) ?: return@post
        if (!p.preset.canLiveStream) return@post call.refuse(HttpStatusCode.Forbidden, "${p.name} may not livestream")
        val url = synchronized(standIn.lock) { p.meeting.livestreamUrl?.also {
            p.meeting.livestreamUrl = null
            standIn.roomNode.broadcast(p.meeting, "livestream_stopped", JsonObject(emptyMap()))
        } }
            ?: return@post call.refuse(HttpStatusCode.NotFound, "No active livestream")
        call.ok(buildJsonObject { putJsonObject("data") { put("message", "Stopped $url") } })
    }

    // The presigned upload: the room's UUID names the room; the put URL carries its own key.
    post("/file-upload") {
        val body = call.json()
        val fileName = body["fileName"]?.jsonPrimitive?.contentOrNull
        val room = synchronized(standIn.lock) { standIn.meetingByRoomUuid(body["roomUUID"]?.jsonPrimitive?.contentOrNull) }
        if (fileName.isNullOrBlank() || room == null) return@post call.refuse(HttpStatusCode.Forbidden, "No such room for the upload")
        val id = standIn.nextId("upload")
        val upload = MeetingStandIn.Upload(fileName, UUID.randomUUID().toString()).also { standIn.uploads[id] = it }
        val location = "${standIn.apiBaseUrl}/uploads/$id/${fileName.encodeURLPath()}"
        call.ok(buildJsonObject {
            putJsonObject("data") { put("putLocation", "$location?key=${upload.key}"); put("getLocation", location) }
        })
    }
    put("/uploads/{id}/{name}") {
        val upload = standIn.uploads[call.parameters["id"]]
        if (upload == null || upload.key != call.request.queryParameters["key"]) return@put call.refuse(HttpStatusCode.Forbidden, "Not a valid upload URL")
        upload.contentType = call.request.contentType().toString()
        upload.bytes = call.receive<ByteArray>()
        call.respondText("", status = HttpStatusCode.OK)
    }
    get("/uploads/{id}/{name}") {
        val upload = standIn.uploads[call.parameters["id"]]
        val bytes = upload?.bytes ?: return@get call.refuse(HttpStatusCode.NotFound, "No such file")
        call.respondBytes(bytes, upload.contentType?.let { ContentType.parse(it) })
    }
}

private fun String.encodeURLPath() = java.net.URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

private fun Participant.toJson() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("picture", picture)
    put("clientSpecificId", clientSpecificId)
    put("organizationId", meeting.orgId)
}

private fun MeetingStandIn.Plugin.toJson() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("description", description)
    put("picture", null as String?)
    put("baseURL", baseUrl)
}

private suspend fun ApplicationCall.json(): JsonObject =
    runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

private suspend fun ApplicationCall.ok(body: JsonObject) = respondText(body.toString(), ContentType.Application.Json)

private suspend fun ApplicationCall.refuse(status: HttpStatusCode, message: String) = respondText(
    buildJsonObject {
        put("success", false)
        put("message", message)
        putJsonObject("error") { put("code", status.value); put("message", message) }
    }.toString(),
    ContentType.Application.Json, status,
)

/** The participant the bearer token names; null once the call is refused. */
private suspend fun ApplicationCall.participant(standIn: MeetingStandIn): Participant? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer")?.trim()
    return standIn.participant(token) ?: run {
        refuse(HttpStatusCode.Unauthorized, "Unknown auth token: this meeting service did not hand it out")
        null
    }
}

/** A participant of the meeting that the path's {id} names. */
private suspend fun ApplicationCall.meetingParticipant(standIn: MeetingStandIn): Participant? {
    val p = participant(standIn) ?: return null
    if (parameters["id"] == p.meeting.id) return p
    refuse(HttpStatusCode.Forbidden, "Not this participant's meeting")
    return null
}

/** A participant of the organisation and room that a v1 path names. */
private suspend fun ApplicationCall.v1Participant(standIn: MeetingStandIn): Participant? {
    val p = participant(standIn) ?: return null
    if (parameters["org"] == p.meeting.orgId && parameters["room"] == p.meeting.roomName) return p
    refuse(HttpStatusCode.Forbidden, "Not this participant's room")
    return null
}

/** Starts the meeting's recording and tells the room; null once refused. */
private suspend fun ApplicationCall.startRecording(standIn: MeetingStandIn, p: Participant): String? {
    if (!p.preset.canRecord) {
        refuse(HttpStatusCode.Forbidden, "${p.name} may not record")
        return null
    }
    val id = synchronized(standIn.lock) {
        p.meeting.recordingId ?: standIn.nextId("recording").also {
            p.meeting.recordingId = it
            standIn.roomNode.broadcast(p.meeting, "recording_started", JsonObject(emptyMap()))
        }
    }
    return id
}

/** Pauses, resumes or stops the recording [id]; false once refused. */
private suspend fun ApplicationCall.changeRecording(standIn: MeetingStandIn, p: Participant, id: String?, action: String?): Boolean {
    val message = synchronized(standIn.lock) {
        when {
            !p.preset.canRecord -> "${p.name} may not record"
            id == null || id != p.meeting.recordingId -> "No active recording $id"
            action == "stop" -> {
                p.meeting.recordingId = null
                standIn.roomNode.broadcast(p.meeting, "recording_stopped", JsonObject(emptyMap()))
                null
            }
            action == "pause" || action == "resume" -> null
            else -> "Unknown recording action $action"
        }
    }
    message?.let { refuse(HttpStatusCode.BadRequest, it) }
    return message == null
}
