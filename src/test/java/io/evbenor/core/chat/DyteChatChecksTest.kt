/*
 * Builds a real DyteChat through DyteChatFactory on top of a real MetaController and
 * SelfController, both fed a participant decoded from a JSON preset. The controller container,
 * platform utilities and tracer are interface proxies that throw on any call. If a check ever
 * reached one of them, the test would fail naming the method. One test walks sendTextMessage
 * through its refusals and acceptances in order, and the rate limit it sets last counts the
 * earlier accepted sends.
 */
package io.evbenor.core.chat

import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.controllers.EventController
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MeetingInfo
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionController
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.host.HostController
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.GridInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.PeerIdGenerator
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The checks a text message passes before it is sent, in their order, through DyteChat as the
 * chat factory builds it for a participant whose preset (as the API sends it) allows public text
 * and refuses private text. No server is needed: the checks come before the socket.
 */
@RunWith(RobolectricTestRunner::class)
class DyteChatChecksTest {

    @Test
    fun aTextMessagePassesPermissionRateLimitBlankAndLengthChecks() {
        val chat = chat()

        // Sending to a peer is a private message, and the preset sets private text to false.
        assertEquals(ChatErrorCodes.Chat_Not_Supported.code, chat.sendTextMessage("hi", listOf("peer-2"))?.code)
        // Text that is only whitespace is refused as an invalid argument.
        assertEquals(ChatErrorCodes.Invalid_Argument.code, chat.sendTextMessage("   ")?.code)

        // The limit counts what a reader sees: "e" with a combining accent is one character.
        assertNull(chat.setCharacterLimit(3))
        // Three letters, each followed by a combining accent, make six chars but three visible
        // characters, so they fit a limit of 3.
        assertNull(chat.sendTextMessage("e\u0301e\u0301e\u0301"))
        // Four plain letters exceed the limit of 3.
        assertEquals(ChatErrorCodes.Character_Limit_Exceeded.code, chat.sendTextMessage("abcd")?.code)

        // The three messages above that passed the permission check were counted.
        assertNull(chat.setMessageRateLimit(4, 60))
        // Four per sixty seconds: the three counted sends plus "ok" reach the limit exactly.
        assertNull(chat.sendTextMessage("ok"))
        // The fifth counted message breaches the limit.
        val breached = chat.sendTextMessage("one too many")
        assertEquals(ChatErrorCodes.Rate_Limit_Breached.code, breached?.code)
        // The error's userInfo carries the seconds left until reset as a Long, which must lie
        // within the 60-second interval.
        assertEquals(true, (breached?.userInfo?.get(ChatErrorCodes.KEY_SECONDS_UNTIL_RESET) as Long) in 1..60)
    }

    private fun chat(): DyteChat {
        val container = unused<IControllerContainer>()
        val platform = unused<IDytePlatformUtilsProvider>()
        val scope = CoroutineScope(Dispatchers.Default)
        // Decodes the preset with the API's own JSON settings, so the chat permissions come from
        // the same parsing the API path uses.
        val participantInfo = ParticipantInfo.getParticipantInfoFromV2(
            BaseApiService.json.decodeFromString<UserDataWrapper>(PARTICIPANT_DETAILS),
        )
        // A MetaController for a meeting with audio and video off, given the decoded participant.
        val metaController = MetaController(
            MeetingInfo("token", "room", MeetingConfig(enableAudio = false, enableVideo = false)),
            container, PeerIdGenerator(), scope,
        ).apply { setParticipantInfo(participantInfo) }
        val roomNodeSocket = RoomNodeSocketService(container)
        val socketService = SockratesSocketService("ws://127.0.0.1:9/ws", "room", "token", "peer-1")
        val hostController = HostController(container)
        // A SelfController built from real controllers around the proxies; only its self
        // participant is kept, whose permissions set the private-chat flag passed below.
        val self = SelfController(
            PermissionController(platform), EventEmitter(), "peer-1", true, null, roomNodeSocket, null,
            participantInfo, ParticipantController(container, hostController, GridInfo(9), scope),
            metaController, hostController, socketService, scope, null, EventController(container),
            unused<IDyteTracer>(), null,
        ).self
        // The factory is given that participant's ids, name and private-chat permission, and
        // create() returns the chat under test.
        return DyteChatFactory(
            "peer-1", participantInfo.id, participantInfo.name, self, self.permissions.privateChat, null, null,
            roomNodeSocket, socketService, "https://api.evbenor.io", platform, SocketMessageResponseParser(),
            DyteMeetingType.GROUP_CALL, "room-uuid", null,
        ).create("socket-service")
    }

    /** Parts the text checks never reach: any call on them fails the test. */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            error("${T::class.simpleName}.${method.name} is not used here")
        } as T

    private companion object {
        /**
         * Public chat allows text; private chat does not. The other fields complete the preset and
         * do not bear on these checks.
         */
        const val PARTICIPANT_DETAILS = """{"success": true, "data": {
            "participant": {"id": "user-1", "name": "Ada"},
            "preset": {
                "name": "participant",
                "config": {"viewType": "GROUP_CALL", "maxScreenShareCount": 1, "streamsConfig": {"mobile": 9}},
                "permissions": {
                    "acceptWaitingRequests": false, "canAcceptProductionRequests": false, "canLiveStream": false,
                    "canRecord": false, "canEditDisplayName": false, "disableParticipantAudio": false,
                    "disableParticipantVideo": false, "kickParticipant": false, "pinParticipant": false,
                    "hiddenParticipant": false, "recorderType": "NONE", "waitingRoomType": "SKIP",
                    "chat": {"public": {"canSend": true, "text": true, "files": true},
                             "private": {"canSend": true, "canReceive": true, "text": false, "files": false}},
                    "media": {"audio": {"canProduce": "ALLOWED"}, "video": {"canProduce": "ALLOWED"},
                              "screenshare": {"canProduce": "NOT_ALLOWED"}},
                    "polls": {"canCreate": false, "canVote": false, "canView": false},
                    "plugins": {"canClose": false, "canStart": false}
                },
                "ui": {"designTokens": {"borderRadius": "ROUNDED", "borderWidth": "THIN", "colors": {
                    "brand": {"500": "#2160FD"}, "background": {"1000": "#000000"}, "danger": "#FF2D2D",
                    "text": "#EEEEEE", "textOnBrand": "#EEEEEE", "success": "#62A504", "videoBg": "#191919",
                    "warning": "#FFCD07"}}}
            }}}"""
    }
}
