/*
 * Hosts a meeting screen whose visible content follows the state emitted by DyteMeetingViewModel.
 * onCreate binds the layout views, registers a back-press handler, and observes the view model's
 * state, processing flag and stage LiveData before calling start(). Each state maps to a show
 * method that toggles the loader, error, waitlist and fragment container views, and call-type
 * states place a fragment into fragmentContainer. Removal or ending releases the meeting and then
 * finishes, and pause, resume and destroy are forwarded to every callback in
 * DyteUIKitBuilder.dyteUIKit.meetingScreenCallbacks.
 */
package dyte.io.uikit.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.groupcall.DyteGroupCallFragment
import dyte.io.uikit.screens.livestream.DyteLiveStreamFragment
import dyte.io.uikit.screens.setup.DyteSetupFragment
import dyte.io.uikit.screens.webinar.DyteWebinarFragment
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.ViewUtils.gone
import dyte.io.uikit.utils.ViewUtils.visible
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteJoinStageDialog
import dyte.io.uikit.view.DyteLeaveMeetingView
import dyte.io.uikit.view.DyteLoaderView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DyteMeetingActivity : AppCompatActivity() {

    /**
     * The lateinit fields below are assigned in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: DyteMeetingViewModel
    private lateinit var meetingRoomProgressBar: ProgressBar
    private lateinit var clLoader: DyteLoaderView
    private lateinit var clError: DyteErrorView

    private lateinit var clWaitListContainer: View
    private lateinit var clWaitingContainer: View
    private lateinit var clWaitingRejectedContainer: View
    /**
     * Gets its click listener only in showWaitListRejected, so it does nothing until that state
     * has been shown.
     */
    private lateinit var btnExit: View

    lateinit var flFragmentContainer: FrameLayout
    /**
     * Lazily wraps supportFragmentManager, and only showSetupScreen goes through it.
     */
    private val fragmentManager: FragmentManager by lazy {
        supportFragmentManager
    }

    /**
     * Hides the content and loader, then shows the error view; its action releases the meeting and
     * finishes on both the success and the failure callback of release.
     */
    private fun showError(e: Exception) {
        gone(flFragmentContainer)
        gone(clLoader)
        visible(clError)
        clError.refresh(e) {
            viewModel.meeting.release({ finish() }, { finish() })
        }
    }

    /**
     * Uses add with commit(), so the transaction runs asynchronously and the fragment is stacked
     * over whatever the container already holds rather than replacing it.
     */
    private fun showLiveStreamFragment() {
        gone(clLoader)
        supportFragmentManager.beginTransaction().add(
            R.id.fragmentContainer,
            DyteLiveStreamFragment(),
            "DyteMeetingActivity"
        ).commit()
        gone(clWaitListContainer)
        visible(flFragmentContainer)
    }

    /**
     * Hides the waitlist parent, so neither of its children can show while loading.
     */
    private fun showLoading() {
        gone(flFragmentContainer)
        gone(clError)
        gone(clWaitListContainer)
        gone(clWaitingContainer)
        visible(clLoader)
    }

    private fun showMeetingsFragment() {
        gone(clLoader)

        // replace removes any fragment already in the container, and commitNow runs the
        // transaction synchronously before the container is made visible.
        supportFragmentManager.beginTransaction().replace(
            R.id.fragmentContainer,
            DyteGroupCallFragment(),
            "DyteGroupCallFragment"
        ).commitNow()

        gone(clWaitListContainer)
        visible(flFragmentContainer)
    }

    private fun showSetupScreen() {
        gone(clLoader)
        fragmentManager.beginTransaction().add(
            R.id.fragmentContainer,
            DyteSetupFragment(), "DyteMeetingActivity"
        ).commit()
        visible(flFragmentContainer)
    }

    /**
     * Shows the waitlist parent with only its rejected child; exiting leaves the room before
     * finishing.
     */
    private fun showWaitListRejected() {
        gone(clLoader)
        gone(clError)
        gone(flFragmentContainer)

        visible(clWaitListContainer)
        gone(clWaitingContainer)
        visible(clWaitingRejectedContainer)
        btnExit.setOnClickListener {
            viewModel.meeting.leaveRoom()
            finish()
        }
    }


    private fun showWaiting() {
        gone(clLoader)
        gone(clError)
        gone(flFragmentContainer)

        visible(clWaitListContainer)
        visible(clWaitingContainer)
        gone(clWaitingRejectedContainer)
    }

    private fun showWebinarFragment() {
        gone(clLoader)

        supportFragmentManager.beginTransaction().replace(
            R.id.fragmentContainer,
            DyteWebinarFragment(),
            "DyteWebinarFragment"
        ).commitNow()

        gone(clWaitListContainer)
        visible(flFragmentContainer)
    }


    /**
     * Enabled from construction, so system back never closes the activity directly: in-call states
     * ask for confirmation through DyteLeaveMeetingView, and every other state releases the
     * meeting and then finishes.
     */
    private val onBackPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The value is null before the first emission; null matches no listed state and takes
            // the else branch.
            val currentState = viewModel.stateLiveData.value
            when {
                currentState == DyteMeetingViewModel.DyteMeetingState.GroupCall
                        || currentState == DyteMeetingViewModel.DyteMeetingState.Webinar
                        || currentState == DyteMeetingViewModel.DyteMeetingState.LiveStream
                        || currentState == DyteMeetingViewModel.DyteMeetingState.AudioRoom -> {
                    DyteLeaveMeetingView(this@DyteMeetingActivity, viewModel.meeting)
                        .show()
                }

                currentState == DyteMeetingViewModel.DyteMeetingState.Setup -> {
                    viewModel.meeting.release({
                        finish()
                    }, {
                        finish()
                    })
                }

                else -> {
                    viewModel.meeting.release({
                        finish()
                    }, {
                        finish()
                    })
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_room)
        // Passing the activity as owner ties the callback to its lifecycle, so it is removed on
        // destroy.
        onBackPressedDispatcher.addCallback(this, onBackPressCallback)
        clLoader = findViewById(R.id.clLoader)
        clError = findViewById(R.id.clError)
        flFragmentContainer = findViewById(R.id.fragmentContainer)
        clWaitListContainer = findViewById(R.id.clWaitListContainer)
        clWaitingContainer = findViewById(R.id.clWaitingContainer)
        clWaitingRejectedContainer = findViewById(R.id.clRejectedContainer)
        btnExit = findViewById(R.id.btnExit)

        meetingRoomProgressBar = findViewById(R.id.progressbar_meeting_room)
        // Tints the spinner with the brand shade500 colour token.
        meetingRoomProgressBar.indeterminateTintList =
            ColorStateList.valueOf(tokens.colors.brand.shade500)
        viewModel = ViewModelProvider(this).get(DyteMeetingViewModel::class.java)
        // Delivered only while the activity is at least started; Removed and Ended release the
        // meeting before finishing, Left finishes without releasing, and any state not listed is
        // ignored.
        viewModel.stateLiveData.observe(this@DyteMeetingActivity) {
             when(it) {
                is DyteMeetingViewModel.DyteMeetingState.Error -> showError(it.exception)
                DyteMeetingViewModel.DyteMeetingState.GroupCall,
                DyteMeetingViewModel.DyteMeetingState.AudioRoom -> showMeetingsFragment()
                 DyteMeetingViewModel.DyteMeetingState.LiveStream -> showLiveStreamFragment()
                 DyteMeetingViewModel.DyteMeetingState.Loading -> showLoading()
                 DyteMeetingViewModel.DyteMeetingState.Setup -> showSetupScreen()
                 DyteMeetingViewModel.DyteMeetingState.WaitingRoom -> showWaiting()
                 DyteMeetingViewModel.DyteMeetingState.WaitingRoomEntryRejected -> showWaitListRejected()
                 DyteMeetingViewModel.DyteMeetingState.Removed,
                DyteMeetingViewModel.DyteMeetingState.Ended -> viewModel.meeting.release({
                     finish()
                 }, {
                     finish()
                 })

                 DyteMeetingViewModel.DyteMeetingState.Left -> finish()
                 DyteMeetingViewModel.DyteMeetingState.Webinar -> showWebinarFragment()
                 else -> {}
            }
        }


        // collectLatest cancels handling of a notification when a newer one arrives, and
        // lifecycleScope stops collection when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.meetingNotificationLiveData.collectLatest(
                meetingNotificationCollector(this@DyteMeetingActivity)
            )
        }

        viewModel.meetingRoomProcessing.observe(this@DyteMeetingActivity) {
            // The !! throws a NullPointerException if null is ever posted.
            if (it!!) {
                meetingRoomProgressBar.visibility = View.VISIBLE
            } else {
                meetingRoomProgressBar.visibility = View.GONE
            }
        }

        // Only true opens the dialog; false leaves any dialog already shown untouched.
        viewModel.selfStageLiveData.observe(this@DyteMeetingActivity) {
            if(it!!) {
                val dialog = DyteJoinStageDialog(this@DyteMeetingActivity)
                dialog.show()
                dialog.activate(viewModel.meeting)
            }
        }

        // Called after all observers are registered, so the first states the view model emits are
        // handled.
        viewModel.start()
    }

    /**
     * Notifies each registered meeting-screen callback after the framework's own destroy handling.
     */
    override fun onDestroy() {
        super.onDestroy()
        DyteUIKitBuilder.dyteUIKit.meetingScreenCallbacks.forEach {
            it.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        DyteUIKitBuilder.dyteUIKit.meetingScreenCallbacks.forEach {
            it.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        DyteUIKitBuilder.dyteUIKit.meetingScreenCallbacks.forEach {
            it.onResume()
        }
    }

}
