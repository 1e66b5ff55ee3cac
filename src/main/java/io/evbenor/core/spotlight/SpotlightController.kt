/*
 * Keeps the currently spotlit tab and puts every outgoing spotlight request behind the self
 * participant's canSpotLight permission, while subclasses decide how requests are actually sent.
 * The two send entry points check the permission, then call the abstract Internal methods, and any
 * exception is logged rather than thrown. Incoming assertions go through handleSpotlightAssertion,
 * which reads userId and currentTab {id, type} and publishes an ActiveTab into _spotlitActiveTab.
 * The companion converts ActiveTabType to and from the wire strings, so outgoing payloads match
 * the parsing of incoming ones.
 */
package io.evbenor.core.spotlight

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

abstract internal class SpotlightController internal constructor(
    protected val controllerContainer: IControllerContainer,
    protected val scope: CoroutineScope
) {
    /**
     * Null until the first assertion parses successfully; only handleSpotlightAssertion writes it
     * in this class.
     */
    protected val _spotlitActiveTab = MutableStateFlow<ActiveTab?>(null)

    //currently spotlit active tab
    val spotlitActiveTab: StateFlow<ActiveTab?>
        get() = _spotlitActiveTab

    protected val logger = DyteLogger

    /**
     * Read through the controller container on every access, so it always reflects the current
     * self object rather than one captured at construction.
     */
    protected val selfParticipant: DyteSelfParticipant
        get() = controllerContainer.selfController.self

    /**
     * Also re-read on each call, so the permission is checked at send time, not when the
     * controller was created.
     */
    protected val selfCanSpotLight: Boolean
        get() = controllerContainer.selfController.self.permissions.miscellaneous.canSpotLight

    open fun init() {}

    /**
     * Spotlights the currently active tab
     */
    internal suspend fun spotlightActiveTab(id: String, tabType: ActiveTabType) {
        // An unauthorised caller gets no exception, only a logged error and an early return.
        if (!selfCanSpotLight) {
            logger.error("Spotlight::spotlightActiveTab::user not authorised")
            return
        }
        // Failures in the subclass's send are swallowed here, so callers cannot tell whether the
        // request went out.
        try {
            spotlightActiveTabInternal(id, tabType)
        } catch (ex: Exception) {
            logger.error("Spotlight::spotlightActiveTab::failed ${ex.message}")
        }
    }

    protected abstract suspend fun spotlightActiveTabInternal(id: String, tabType: ActiveTabType)

    /**
     * Spotlights the currently active tab to a peer
     * [peerId] to spotlight to
     * [tabId] The tab id
     * [tabType] The type of tab to spotlight [ActiveTabType.SCREENSHARE] or [ActiveTabType.PLUGIN] are currently supported.
     */
    protected suspend fun spotlightActiveTabToPeer(
        peerId: String, tabId: String, tabType: ActiveTabType
    ) {
        if (!selfCanSpotLight) {
            logger.error(
                "Spotlight::spotlightActiveTabToPeer::user not authorised"
            )
            return
        }
        try {
            spotlightActiveTabToPeerInternal(peerId, tabId, tabType)
        } catch (ex: Exception) {
            logger.error("Spotlight::spotlightActiveTabToPeer::failed ${ex.message}")
        }
    }

    protected abstract suspend fun spotlightActiveTabToPeerInternal(
        peerId: String, tabId: String, tabType: ActiveTabType
    )

    /**
     * @internal
     * Handles the payload and tries to get currently active tab
     */
    protected fun handleSpotlightAssertion(spotlightAssertion: JsonObject) {
        try {
            // A missing userId does not reject the assertion; it logs a warning and continues with
            // an empty userId.
            val userId =
                spotlightAssertion["userId"]?.jsonPrimitive?.content
                    ?: run {
                        logger.warn("SpotlightController::handle spotlight assertion::userId not found")
                        ""
                    }
            // error() throws IllegalStateException, and a non-object currentTab makes jsonObject
            // throw; the catch below handles both, so any malformed assertion leaves the current
            // spotlit tab unchanged.
            val currentTab = spotlightAssertion["currentTab"]
                ?: error("key currentTab not found")
            val tabId = currentTab.jsonObject["id"]?.jsonPrimitive?.content
                ?: error("key id not found in currentTab object")
            val tabType =
                currentTab.jsonObject["type"]?.jsonPrimitive?.content
                    ?: error("key type not found in currentTab object")
            // Matching is exact: "plugin" becomes PLUGIN, but "PLUGIN" returns null and the
            // assertion is dropped.
            val tabTypeEnum =
                getActiveTab(tabType) ?: error("invalid active tab type $tabType")
            val activeTab = ActiveTab(
                tabId,
                tabTypeEnum,
                userId
            )
            logger.info("Spotlight::assertion received", mapOf("spotlight" to activeTab.toString()))
            _spotlitActiveTab.value = activeTab
        } catch (ex: Exception) {
            logger.warn(
                "SpotlightController::handle spotlight assertion failed::${ex.message}",
                mapOf("assertion" to spotlightAssertion.toString())
            )
        }
    }

    protected companion object {
        internal const val MESSAGE_TYPE_SPOTLIGHT = "spotlight"
        private const val SCREENSHARE = "screenshare"
        private const val PLUGIN = "plugin"

        /**
         * The when is exhaustive, so a new ActiveTabType constant will not compile until it is
         * given a wire string here and in getActiveTab.
         */
        fun ActiveTabType.getValue(): String = when (this) {
            ActiveTabType.SCREENSHARE -> SCREENSHARE
            ActiveTabType.PLUGIN -> PLUGIN
        }

        /**
         * Produces {"id": id, "type": wire string}, the same shape handleSpotlightAssertion reads
         * back from currentTab.
         */
        fun getCurrentTabJsonObject(id: String, tabType: ActiveTabType): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("type", tabType.getValue())
            }
        }


        fun getActiveTab(value: String): ActiveTabType? {
            if (value == SCREENSHARE) return ActiveTabType.SCREENSHARE
            if (value == PLUGIN) return ActiveTabType.PLUGIN
            return null
        }
    }
}
