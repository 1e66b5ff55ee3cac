/*
 * Shows a meeting's stage inside one inflated layout and picks one of two presentations on each
 * refresh. On participant page 0, any screen shares, plugins or a pinned participant go into a
 * custom area with selectable tabs and a side strip of active peers; otherwise active participants
 * fill a 12-span grid. activate must run first, because it sets the lateinit meeting that every
 * other method reads and registers the listeners that call refresh on participant, plugin and room
 * events. The mode string records whether the grid or the strip was filled last, and switching
 * between them recreates the adapter. Tab choices reach other participants through
 * meeting.meta.syncTab only when the spotlight permission and the sync toggle allow it.
 */
package dyte.io.uikit.view.dytegrid

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dyte.io.uikit.R
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.DyteUtils
import dyte.io.uikit.utils.ViewUtils
import dyte.io.uikit.utils.ViewUtils.gone
import dyte.io.uikit.utils.ViewUtils.visible
import dyte.io.uikit.utils.getDisplayDensity
import dyte.io.uikit.view.DyteImageButton
import dyte.io.uikit.view.DyteTabSyncToggleButton
import dyte.io.uikit.view.DyteVideoPeer
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.spotlight.ActiveTab

/**
 * Property initializers such as pluginWebViews, peerHelper and the listeners run before each
 * constructor body, so init can rely on them. isInFocusMode is still false there, because
 * enableFocusMode can only be called on a view that has already been constructed.
 */
class DyteGridViewV2 : LinearLayout {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private lateinit var rvPeers: RecyclerView
    private lateinit var clCustomGrid: ConstraintLayout
    private lateinit var rvPeersHorizontal: RecyclerView
    private lateinit var clCustomRenderer: RelativeLayout
    private lateinit var llCustomRendererTags: RecyclerView
    private lateinit var syncToggle: DyteTabSyncToggleButton
    private lateinit var dvpCustom: DyteVideoPeer
    private lateinit var ivPinned: View
    private lateinit var emptyStageView: LinearLayoutCompat
    private lateinit var emptyStageTitleTextView: AppCompatTextView
    private lateinit var emptyStageMessageTextView: AppCompatTextView
    /**
     * Holds either "active", set after refreshPeersPage fills the grid, or "custom", set after
     * refreshHorizontalPeers fills the strip. Each of those methods rebuilds its adapter when the
     * other one ran last.
     */
    private var mode = "active"
    private lateinit var fullScreenView: DyteImageButton

    private lateinit var meeting: DyteMobileClient
    /**
     * Flipped only by the full-screen button. True means the peer strip rvPeersHorizontal is
     * hidden.
     */
    private var isInFullScreen: Boolean = false

    /**
     * Adapter of the side strip rvPeersHorizontal. It is separate from adapter, which feeds the
     * grid rvPeers.
     */
    private lateinit var rvPeersAdapter: PeersPageAdapter
    private lateinit var tagsAdapter: RenderTagsAdapter

    /**
     * Caches each plugin's WebView by plugin id. It is filled on activation and emptied on
     * deactivation, so addPluginView reattaches the same view each time that plugin's tab is
     * shown.
     */
    private val pluginWebViews = HashMap<String, WebView>()

    /* With Horizontal list */
    private val gridLayoutManager: GridLayoutManager by lazy {
        // Uses twelve spans per row, and the span of each GridChildData decides how many tiles
        // share a row. For example, span 6 puts two tiles in a row and span 4 puts three.
        GridLayoutManager(
            context,
            12,
            GridLayoutManager.VERTICAL,
            false
        )
    }
    /**
     * Used for the peer strip in portrait orientation; verticalLayoutManager takes its place in
     * any other orientation.
     */
    private val horizontalLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
    }
    private val verticalLayoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
    }

    /**
     * Turns participant lists into GridChildData for both the grid and the strip, with different
     * flags for each.
     */
    private val peerHelper = PeerHelper()

    private lateinit var adapter: PeersPageAdapter

    /**
     * Every callback redraws the stage. onScreenShareStarted also syncs the local user's own
     * screen share as the active tab, but only when they may spotlight and the sync toggle is
     * activated.
     */
    private val participantEventsListener = object : DyteParticipantEventsListener {
        override fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) {
            super.onScreenShareStarted(participant)
            refresh()
            if (participant.id == meeting.localUser.id && meeting.localUser.permissions.miscellaneous.canSpotLight && syncToggle.isActivated) {
                meeting.meta.syncTab(participant.id, type = ActiveTabType.SCREENSHARE)
            }
        }

        override fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) {
            super.onScreenShareEnded(participant)
            refresh()
        }

        override fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) {
            super.onActiveParticipantsChanged(active)
            refresh()
        }

        override fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) {
            super.onParticipantPinned(participant)
            refresh()
        }

        override fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) {
            super.onParticipantUnpinned(participant)
            refresh()
        }
    }


    private val pluginEventsListener = object : DytePluginEventsListener {
        override fun onPluginActivated(plugin: DytePlugin) {
            super.onPluginActivated(plugin)
            // Cached before refresh runs, so addPluginView finds this view when the new plugin's
            // tab is shown.
            pluginWebViews[plugin.id] = plugin.pluginView

            // Only the local user who enabled the plugin syncs it as the active tab.
            if (meeting.localUser.id == plugin.enabledBy) {
                meeting.meta.syncTab(plugin.id, type = ActiveTabType.PLUGIN)
            }
            refresh()
        }

        override fun onPluginDeactivated(plugin: DytePlugin) {
            super.onPluginDeactivated(plugin)
            pluginWebViews.remove(plugin.id)
            refresh()
        }

        override fun onPluginFileRequest(plugin: DytePlugin) {
        }


    }
    /**
     * Follows tab changes pushed by other participants, and forces a full redraw once joining the
     * room completes.
     */
    private val selfRejoinListener = object : DyteMeetingRoomEventsListener {
        override fun onActiveTabUpdate(activeTab: ActiveTab) {
            super.onActiveTabUpdate(activeTab)
            // Updates that come from the local user are skipped, because handleTabClick has
            // already shown that tab locally before syncing it.
            if (activeTab.userId != meeting.localUser.id) {
                onActiveTab(activeTab)
            }
        }

        override fun onMeetingRoomJoinCompleted() {
            super.onMeetingRoomJoinCompleted()
            // force = true recreates the grid adapter, but only if refresh ends up showing the
            // grid.
            refresh(true)
        }
    }

    /**
     * Called by tagsAdapter when a tab is tapped. It scrolls to the tab and shows it locally, then
     * asks the tag to sync only if the user may spotlight. The sync callback built in refresh also
     * requires the sync toggle to be activated, so both checks must pass before anything is sent.
     */
    private fun handleTabClick(
        tag: RenderTag,
        pos: Int
    ) {
        llCustomRendererTags.smoothScrollToPosition(pos)
        tag.show()
        if (meeting.localUser.permissions.miscellaneous.canSpotLight) {
            tag.sync()
        }
    }

    private fun init(context: Context) {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children.
        inflate(context, R.layout.view_grid_2, this)
        rvPeers = findViewById(R.id.rvPeers)
        clCustomGrid = findViewById(R.id.clCustomGrid)
        rvPeersHorizontal = findViewById(R.id.rvPeersHorizontal)
        clCustomRenderer = findViewById(R.id.rlCustomRenderer)
        llCustomRendererTags = findViewById(R.id.hsvTags)
        syncToggle = findViewById(R.id.syncToggle)

        tagsAdapter = RenderTagsAdapter { tag, pos ->
            handleTabClick(tag, pos)
        }

        llCustomRendererTags.layoutManager =
            LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        llCustomRendererTags.adapter = tagsAdapter


        dvpCustom = findViewById(R.id.dvpFloating)

        ivPinned = findViewById(R.id.ivPinned)
        emptyStageView = findViewById(R.id.linearlayout_dytegrid_empty_stage_container)
        emptyStageTitleTextView = findViewById(R.id.textview_dytegrid_empty_stage_title)
        emptyStageMessageTextView = findViewById(R.id.textview_dytegrid_empty_stage_message)
        fullScreenView = findViewById(R.id.ivFullScreen)
        if (isInFocusMode) {
            gone(fullScreenView)
        } else {
            visible(fullScreenView)
            refreshFullScreenButton()
            // Entering full screen hides the peer strip and leaving shows it again. The flag flips
            // after the check, so the check reads the old state.
            fullScreenView.setOnClickListener {
                if (isInFullScreen) visible(rvPeersHorizontal) else gone(rvPeersHorizontal)
                isInFullScreen = !isInFullScreen
                refreshFullScreenButton()
            }
        }

        // Before flipping its own activated state, the toggle pushes the currently selected tab
        // when its id differs from the one returned by getSelfActiveTab. With no selected tab, or
        // with matching ids, nothing is sent.
        syncToggle.setOnClickListener {
            val active = meeting.meta.getSelfActiveTab()
            val activeTabId: String? = active?.id
            // getOrNull returns null for an out-of-range selectedTabIndex, such as when the tab
            // list is empty, instead of throwing.
            val selectedTab = tagsAdapter.currentList.getOrNull(tagsAdapter.selectedTabIndex)
            selectedTab?.let {
                if (activeTabId != it.id) {
                    meeting.meta.syncTab(it.id, it.type)
                }
            }

            with(syncToggle) {
                isActivated = !isActivated
            }
        }
    }

    private fun refreshFullScreenButton() {
        // The icon shows the action the next tap performs: the exit icon while in full screen, the
        // enter icon otherwise.
        val fullScreenIcon =
            if (isInFullScreen) R.drawable.exit_full_screen else R.drawable.fullscreen
        fullScreenView.setImageResource(fullScreenIcon)
    }

    /**
     * Fills the side strip with active peers. Coming from the grid (mode "active"), it always
     * builds a fresh adapter and passes forceRender = true to peerHelper; otherwise it reuses the
     * existing adapter and only submits a new list. isPinnedVisible = false leaves out the pinned
     * participant, who is then shown large in dvpCustom.
     */
    private fun refreshHorizontalPeers(isPinnedVisible: Boolean = true) {
        val fetchAll = mode == "active"
        if (rvPeersHorizontal.adapter == null || fetchAll) {
            rvPeersAdapter = PeersPageAdapter()
            // The layout manager is chosen from orientation only when a new adapter is made, so
            // within one view instance a later rotation without a mode change keeps the earlier
            // manager.
            rvPeersHorizontal.layoutManager =
                if (ViewUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) horizontalLayoutManager else verticalLayoutManager
            rvPeersHorizontal.adapter = rvPeersAdapter
        }

        val gridChilds: ArrayList<GridChildData> = arrayListOf()
        val pinnedParticipant = meeting.participants.pinned
        val peers =
            if (isPinnedVisible) meeting.participants.active else meeting.participants.active.filter { it.id != pinnedParticipant?.id }
        val childs = peerHelper.getChilds(
            peers,
            forHorizontal = true,
            forceRender = fetchAll,
            isPortrait = ViewUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT
        )
        gridChilds.addAll(childs)

        rvPeersAdapter.submitList(gridChilds)
        // Marks the strip as filled last, so the next refreshPeersPage rebuilds the grid adapter.
        mode = "custom"
    }

    /**
     * Shows the grid of active participants and hides the custom area. shouldRefreshAdapter, or a
     * switch from the strip (mode "custom"), replaces the grid adapter. The same flag is passed to
     * peerHelper as its force flag.
     */
    private fun refreshPeersPage(shouldRefreshAdapter: Boolean = false) {

        visible(rvPeers)
        gone(clCustomGrid)

        val forceRefreshAdapter = shouldRefreshAdapter || mode == "custom"
        if (rvPeers.adapter == null || forceRefreshAdapter) {
            adapter = PeersPageAdapter()
            rvPeers.layoutManager = gridLayoutManager
            rvPeers.adapter = adapter
        }

        with(rvPeers.layoutManager as GridLayoutManager) {
            // The span lookup is reinstalled on every call, whether or not the adapter was
            // replaced.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // This reads the adapter field on every call, so it keeps working after the
                    // adapter is replaced. Each child's span counts against the 12 spans of
                    // gridLayoutManager.
                    return (adapter.currentList[position] as GridChildData).span
                }
            }
        }


        // If the current page has emptied, for example page 2 after its participants left, the
        // view steps back to page 0 before it reads the active list again.
        if (meeting.participants.active.isEmpty() && meeting.participants.currentPageNumber > 0) {
            meeting.participants.setPage(0)
        }

        val participants = meeting.participants.active
        val activeChilds = peerHelper.getChilds(
            participants,
            false, forceRefreshAdapter,
            isPortrait = ViewUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT
        )
        adapter.submitList(ArrayList(activeChilds))
        mode = "active"
    }

    /**
     * Shows a screen share in the large peer view, passing true as the second argument to refresh.
     * It hides the plugin container and the pin badge, so only the share is visible.
     */
    private fun addScreenSharePeer(screenShareParticipant: DyteJoinedMeetingParticipant) {
        dvpCustom.refresh(screenShareParticipant, true)
        gone(clCustomRenderer)
        visible(dvpCustom)
        gone(ivPinned)
    }

    /**
     * Reuses the cached WebView for the plugin, or caches the plugin's own view on first use. It
     * then moves the view into clCustomRenderer at full width and height. The renderer is cleared
     * first, so only one plugin view is attached at a time.
     */
    private fun addPluginView(plugin: DytePlugin) {
        var pluginView = pluginWebViews[plugin.id]
        if (pluginView == null) {
            pluginView = plugin.pluginView
            pluginWebViews[plugin.id] = pluginView
        }

        clCustomRenderer.removeAllViews()

        // Remove the view from its existing parent, if any
        (pluginView.parent as? ViewGroup)?.removeView(pluginView)

        clCustomRenderer.addView(pluginView)

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        pluginView.layoutParams = layoutParams
        visible(clCustomRenderer)
        gone(dvpCustom)
        gone(ivPinned)
    }

    /**
     * Applies a tab pushed by another participant. Ids missing from the current tab list are
     * ignored; otherwise the tab is selected, scrolled to and shown, without syncing it back.
     */
    private fun onActiveTab(tab: ActiveTab) {
        val list = tagsAdapter.currentList
        val pos = list.indexOfFirst { it.id == tab.id }
        if (pos != -1) {
            list.getOrNull(pos)?.let {
                tagsAdapter.updateSelectedTab(pos)
                llCustomRendererTags.smoothScrollToPosition(pos)
                it.show()
            }
        }
    }

    private fun refreshTabs(
        tabs: List<RenderTag>,
        activeTab: ActiveTab?
    ) {
        // Defaults to the last tab, for example index 2 of three tabs, unless the given active tab
        // is in the list. With an empty list the index is -1, getOrNull yields null and nothing is
        // shown; this is what the single-share and single-plugin paths in refresh pass.
        var selectedIndex = tabs.size - 1
        activeTab?.let { tab ->
            val index = tabs.indexOfFirst { it.id == tab.id }
            if (index != -1) {
                selectedIndex = index
            }
        }
        tagsAdapter.submitList(tabs)
        tabs.getOrNull(selectedIndex)?.let {
            tagsAdapter.updateSelectedTab(selectedIndex)
            llCustomRendererTags.smoothScrollToPosition(selectedIndex)
            it.show()
        }
    }

    /**
     * Must be called before refresh or any click, since they read the lateinit meeting. The first
     * redraw happens before the listeners are registered.
     */
    fun activate(meeting: DyteMobileClient) {
        this.meeting = meeting
        refresh(true)
        // Removing first keeps repeated activate calls from registering these listeners twice.
        meeting.removeParticipantEventsListener(participantEventsListener)
        meeting.removePluginEventsListener(pluginEventsListener)
        meeting.removeMeetingRoomEventsListener(selfRejoinListener)

        meeting.addParticipantEventsListener(participantEventsListener)
        meeting.addPluginEventsListener(pluginEventsListener)
        meeting.addMeetingRoomEventsListener(selfRejoinListener)
    }


    /**
     * Set only by enableFocusMode and never cleared. While it is set, refresh hides the
     * full-screen button and the peer strip.
     */
    private var isInFocusMode = false

    fun enableFocusMode() {
        isInFocusMode = true
    }

    /**
     * Chooses what the stage shows from the meeting's current state. An empty webinar stage takes
     * priority. Next, on page 0, come a pinned participant alone, screen shares, plugins, or a mix
     * of both, and each of those cases returns early. Only other pages, or page 0 with nothing to
     * spotlight, reach refreshPeersPage, and that is the only place force is used.
     */
    fun refresh(force: Boolean = false) {
        val screenShares = meeting.participants.screenShares
        val plugins = meeting.plugins.active
        val showSpotLightTabs = meeting.localUser.permissions.miscellaneous.canSpotLight
        val pinnedParticipant = meeting.participants.pinned

        if (isInFocusMode) {
            gone(fullScreenView)
        } else visible(fullScreenView)

        // Applies only to webinars with no active peers, screen shares, plugins or pinned
        // participant; other meeting types never show the empty-stage view.
        if (meeting.meta.meetingType == DyteMeetingType.WEBINAR && (meeting.participants.active.isEmpty() && screenShares.isEmpty() && plugins.isEmpty() && pinnedParticipant == null)) {
            gone(rvPeers)
            gone(clCustomGrid)
            showEmptyStageView()
            return
        } else hideEmptyStageView()

        // Hide everything before we set them visible

        gone(ivPinned)
        // The branches below make visible only what they need, starting from this hidden state.
        gone(dvpCustom)
        gone(clCustomRenderer)

        if (meeting.participants.currentPageNumber == 0) {
            gone(rvPeers)
            visible(clCustomGrid)


            // Each tag's first callback draws its content locally, and its second pushes it to
            // others only while the sync toggle is activated.
            val screenShareRenderTags = screenShares.map { screenShare ->
                RenderTag(screenShare, {
                    addScreenSharePeer(screenShare)
                }) { id, type ->
                    if (syncToggle.isActivated) {
                        meeting.meta.syncTab(id = id, type = type)
                    }
                }
            }

            val pluginRenderTags = plugins.map { plugin ->
                RenderTag(plugin, {
                    addPluginView(plugin)
                }) { id, type ->
                    if (syncToggle.isActivated) {
                        meeting.meta.syncTab(id = id, type = type)
                    }
                }
            }
            // With no shares or plugins, a pinned participant is shown large with the pin badge
            // and without the sync toggle, and is left out of the strip. With no pinned
            // participant, control falls through to the grid.
            if (screenShares.isEmpty() && plugins.isEmpty()) {
                pinnedParticipant?.let {
                    dvpCustom.refresh(it)
                    gone(clCustomRenderer)
                    visible(dvpCustom)
                    gone(syncToggle)
                    visible(ivPinned)
                    if (!isInFocusMode)
                        refreshHorizontalPeers(false)
                    else gone(rvPeersHorizontal)
                    return
                }
            } else if (screenShares.isNotEmpty() && plugins.isEmpty()) {
                // A single share gets no tab bar or sync toggle. Passing an empty list to
                // refreshTabs clears the tag adapter and selects nothing.
                if (screenShares.size == 1) {
                    gone(llCustomRendererTags)
                    gone(syncToggle)
                    addScreenSharePeer(screenShares.first())
                    refreshTabs(
                        tabs = mutableListOf(),
                        activeTab = meeting.meta.getSelfActiveTab()
                    )
                } else {
                    syncToggle.visibility = if (showSpotLightTabs) View.VISIBLE else View.GONE
                    visible(llCustomRendererTags)
                    refreshTabs(
                        tabs = screenShareRenderTags,
                        activeTab = meeting.meta.getSelfActiveTab()
                    )
                }
                if (!isInFocusMode)
                    refreshHorizontalPeers()
                else gone(rvPeersHorizontal)
                return
            } else if (screenShares.isEmpty() && plugins.isNotEmpty()) {
                // Mirrors the screen-share case: one plugin is shown directly, while several get a
                // tab bar and a sync toggle gated on the spotlight permission.
                if (plugins.size == 1) {
                    gone(syncToggle)
                    gone(llCustomRendererTags)
                    addPluginView(plugins.first())
                    refreshTabs(
                        tabs = mutableListOf(),
                        activeTab = meeting.meta.getSelfActiveTab()
                    )
                } else {
                    syncToggle.visibility = if (showSpotLightTabs) View.VISIBLE else View.GONE
                    visible(llCustomRendererTags)
                    refreshTabs(
                        tabs = pluginRenderTags,
                        activeTab = meeting.meta.getSelfActiveTab()
                    )
                }
                if (!isInFocusMode)
                    refreshHorizontalPeers()
                else gone(rvPeersHorizontal)
                return
            } else {
                visible(llCustomRendererTags)
                syncToggle.visibility = if (showSpotLightTabs) View.VISIBLE else View.GONE
                // Screen-share tabs come before plugin tabs, so when the active tab is unknown or
                // not in the list, the last plugin is selected; with two shares and one plugin,
                // that is index 2.
                val allTabs = screenShareRenderTags + pluginRenderTags
                refreshTabs(
                    tabs = allTabs,
                    activeTab = meeting.meta.getSelfActiveTab()
                )
                if (!isInFocusMode)
                    refreshHorizontalPeers()
                else gone(rvPeersHorizontal)
                return
            }
        }

        refreshPeersPage(force)
    }

    /**
     * A user who may join the stage gets the presenter title plus a message; anyone else gets the
     * viewer title with the message hidden.
     */
    private fun showEmptyStageView() {
        visible(emptyStageView)
        if (DyteUtils.canJoinStage(meeting.localUser)) {
            emptyStageTitleTextView.setText(R.string.dytegrid_empty_stage_title_for_presenter)
            emptyStageMessageTextView.setText(R.string.dytegrid_empty_stage_message)
            visible(emptyStageMessageTextView)
        } else {
            emptyStageTitleTextView.setText(R.string.dytegrid_empty_stage_title_for_viewer)
            gone(emptyStageMessageTextView)
        }
    }

    private fun hideEmptyStageView() {
        gone(emptyStageView)
    }

    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        // Rounds the empty-stage background with the THREE radius size scaled by display density,
        // so the corners keep the same physical size across screens.
        emptyStageView.background = GradientDrawable().apply {
            setColor(designTokens.colors.videoBackground)
            cornerRadius = designTokens.borderRadius.getRadius(
                DyteBorderRadiusToken.BorderRadiusSize.THREE,
                this@DyteGridViewV2.getDisplayDensity()
            )
        }

        emptyStageTitleTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)
        emptyStageMessageTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)

        // The button first takes the passed tokens, then has its background and icon tints set
        // from tokens.
        fullScreenView.applyDesignTokens(designTokens)
        fullScreenView.backgroundTintList =
            ColorStateList.valueOf(tokens.colors.background.shade900)
        fullScreenView.imageTintList =
            ColorStateList.valueOf(tokens.colors.text.onBackground.shade1000)
    }
}
