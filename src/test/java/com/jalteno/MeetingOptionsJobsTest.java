/*
 * Drives the meeting options sheet in a call set up by MeetingCall.open, tapping its entries and
 * checking that both the doctor's UI-kit meeting and the patient's SDK client show the effect. The
 * helpers find fragments by searching the screen's fragment managers recursively, find list rows
 * by their exact title text, and wrap every wait in MeetingCall.waitFor, which polls for up to 30
 * seconds. Each test opens its own call in try-with-resources, so the call is closed even when an
 * assertion fails. The branch tests vary the presets given to open and check which entries show,
 * hide or dim.
 */
package com.jalteno;

import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalteno.stubmeeting.Preset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.R;
import dyte.io.uikit.screens.chat.DyteChatBottomSheet;
import dyte.io.uikit.screens.groupcall.DyteGroupCallFragment;
import dyte.io.uikit.screens.meetingoptions.DyteMeetingOptionBottomSheet;
import dyte.io.uikit.screens.participant.DyteParticipantsFragment;
import dyte.io.uikit.screens.plugins.DytePluginsBottomSheet;
import dyte.io.uikit.screens.polls.DytePollsBottomSheet;
import dyte.io.uikit.screens.settings.DyteSettingsFragment;
import dyte.io.uikit.view.DyteDeviceSelector;
import io.evbenor.core.DyteMeetingBuilder;
import io.evbenor.core.DyteMobileClient;
import io.evbenor.core.controllers.DyteRecordingState;
import io.evbenor.core.feat.DytePlugin;
import io.evbenor.core.models.DyteAudioDevice;
import io.evbenor.core.models.DyteMeetingInfoV2;
import io.evbenor.core.models.DyteSelfParticipant;
import io.evbenor.core.models.DyteVideoDevice;
import io.evbenor.core.models.WaitListStatus;
import kotlin.Unit;

import static com.jalteno.MeetingCall.texts;
import static com.jalteno.MeetingCall.grantScreenCapture;
import static com.jalteno.MeetingCall.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meeting options sheet (DyteMeetingOptionBottomSheet), opened from the group-call screen's
 * More button in a call answered in the app, and the sheets and dialogs its entries open.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingOptionsJobsTest {

    // ---- helpers

    /** Taps the group-call screen's More: the options sheet's view, once it is up (and an earlier one gone). */
    private static View options(MeetingCall call) {
        // Waits first for any sheet from an earlier tap to go, because find would otherwise return
        // that old sheet and the lines below would read its view instead of the new one's.
        waitFor(() -> find(call.screen.getSupportFragmentManager(), DyteMeetingOptionBottomSheet.class) == null);
        // More sits in the group-call fragment's view, so it is reached through sheet, which also
        // waits for that view to exist.
        sheet(call, DyteGroupCallFragment.class).requireView().findViewById(R.id.btnBarMore).performClick();
        return sheet(call, DyteMeetingOptionBottomSheet.class).getView();
    }

    /** The screen, sheet or dialog of this class, once its view is up. */
    private static <T extends Fragment> T sheet(MeetingCall call, Class<T> cls) {
        Object[] found = {null};
        // The assignment inside the condition refreshes found on every poll; a fragment that is
        // added but has no view yet keeps the wait going.
        waitFor(() -> (found[0] = find(call.screen.getSupportFragmentManager(), cls)) != null && cls.cast(found[0]).getView() != null);
        return cls.cast(found[0]);
    }

    /**
     * Depth-first search through each fragment and then its child manager, returning the first
     * added fragment of the class. A matching fragment that is not added is skipped, but its
     * children are still searched. Null means none was found, which options relies on to tell that
     * the old sheet has gone.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> cls) {
        for (Fragment f : manager.getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The row (list_item_dyte_action_row) of a list sheet titled so, or null. */
    private static View row(View view, String title) {
        // A match is the title TextView itself, and its parent is taken as the row so the row's
        // action buttons can be found from it. Titles must match exactly, which is why callers
        // include suffixes such as " (waiting)" or the leading spaces of poll options.
        if (view.getId() == R.id.tvActionRowTitle && ((TextView) view).getText().toString().equals(title)) {
            return (View) view.getParent();
        }
        // Children are searched in view order, so if two rows share a title the earlier one is
        // returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), title);
                if (row != null) return row;
            }
        }
        return null;
    }

    /** Taps the action of the row titled so, once the row offers it. */
    private static void tap(View sheet, String title, String action) {
        // A one-slot array lets the lambda given to waitFor hand back the button it found, since a
        // lambda may only capture effectively final locals.
        Button[] button = {null};
        waitFor(() -> {
            View row = row(sheet, title);
            if (row == null) return false;
            // Either action button of the row may carry the action. A hidden button, or one with
            // other text, is ignored, so the wait lasts until the row offers that action, for
            // example until Admit appears on a waitlisted row. If both buttons matched, the second
            // would be used.
            for (int id : new int[]{R.id.btnActionRowFirst, R.id.btnActionRowSecond}) {
                Button b = row.findViewById(id);
                if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(action)) button[0] = b;
            }
            return button[0] != null;
        });
        button[0].performClick();
    }

    private static boolean shown(View sheet, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Another device joins the call's meeting with its own SDK client, under a preset the meeting is given. */
    private static DyteMobileClient join(MeetingCall call, String name, Preset preset) {
        // open has already waited for the patient's client to join, so its meta holds the meeting
        // id.
        String meetingId = call.patient.getMeta().getMeetingId();
        // The meeting has the call's two presets; this one comes in beside them.
        call.standIn.meeting(meetingId).getPresets().put(preset.getName(), preset);
        String token = call.standIn.addParticipant(meetingId, name, preset.getName()).getToken();
        DyteMobileClient client = DyteMeetingBuilder.INSTANCE.build(Robolectric.buildActivity(Activity.class).setup().get());
        // Unlike MeetingCall.open, this does not wait for the join; callers instead wait on what
        // they check next, such as the size of the waitlist.
        client.init(new DyteMeetingInfoV2(token, false, false, "evbenor.io"),
                () -> { client.joinRoom(() -> Unit.INSTANCE, () -> Unit.INSTANCE); return Unit.INSTANCE; },
                error -> Unit.INSTANCE);
        return client;
    }

    private static void release(DyteMobileClient client) {
        // Both callbacks do nothing, so a release error does not fail the test.
        client.release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
    }

    // ---- jobs

    @Test
    public void participantsListTheMeetingAndTheHostAdmitsOneWaitingAndRejectsAnother() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            Preset waiting = new Preset("waiting", "GROUP_CALL", "ON_PRIVILEGED_USER_ENTRY");
            DyteMobileClient ada = join(call, "Ada", waiting);
            DyteMobileClient bayo = join(call, "Bayo", waiting);
            // Both joiners must be on the doctor's waitlist before the sheet opens, so that the
            // newParticipant dot reflects them.
            waitFor(() -> DyteUIKitBuilder.INSTANCE.meeting().getParticipants().getWaitlisted().size() == 2);
            View options = options(call);
            assertTrue(shown(options, R.id.newParticipant));

            options.findViewById(R.id.rlParticipant).performClick();
            View list = sheet(call, DyteParticipantsFragment.class).getView();
            // Opening the participant list clears the dot on the options sheet, which is still up
            // beneath it.
            assertFalse(shown(options, R.id.newParticipant));
            // The doctor's own row carries the " (you)" suffix, while the patient's row shows the
            // plain name.
            assertNotNull(row(list, call.myName() + " (you)"));
            assertNotNull(row(list, call.patientName()));
            tap(list, "Ada (waiting)", "Admit");
            tap(list, "Bayo (waiting)", "Reject");
            // After admit and reject, Ada's row loses its " (waiting)" suffix and Bayo's
            // waitlisted row is gone.
            waitFor(() -> row(list, "Ada") != null && row(list, "Bayo (waiting)") == null);
            // The decisions must also reach each joiner's own client, and Ada must appear as
            // joined on the patient's client, so the admit went through the meeting and not only
            // the list.
            waitFor(() -> ada.getLocalUser().getWaitListStatus() == WaitListStatus.ACCEPTED
                    && bayo.getLocalUser().getWaitListStatus() == WaitListStatus.REJECTED);
            waitFor(() -> call.patient.getParticipants().getJoined().stream().anyMatch(p -> p.getName().equals("Ada")));
            // MeetingCall.close releases only the patient and the doctor's meeting, so the two
            // extra clients are released here.
            release(ada);
            release(bayo);
        }
    }

    @Test
    public void aPollIsCreatedVotedAndShowsItsResultAndTheOtherSidesPollMarksTheDot() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            View options = options(call);
            // The poll is created after the sheet is up, so the wait sees its newPoll dot appear.
            call.patient.getPolls().create("Tea or coffee?", List.of("Tea", "Coffee"), false, false);
            waitFor(() -> shown(options, R.id.newPoll));

            options.findViewById(R.id.rlPoll).performClick();
            View polls = sheet(call, DytePollsBottomSheet.class).getView();
            assertFalse(shown(options, R.id.newPoll));
            ((EditText) polls.findViewById(R.id.etPollQuestion)).setText("Next visit?");
            ((EditText) polls.findViewById(R.id.etPollOptions)).setText("Monday\nFriday");
            // Options are entered one per line, and the list titles each one as two spaces, the
            // option, a colon and its vote count, which is why the row titles below begin with
            // spaces.
            polls.findViewById(R.id.btnCreatePoll).performClick();
            tap(polls, "  Friday: 0", "Vote");
            // Voting moves Friday from 0 to 1 while Monday stays at 0. On the patient's side,
            // options index 1 is the second option entered, Friday, and it must show one vote.
            waitFor(() -> row(polls, "  Friday: 1") != null && row(polls, "  Monday: 0") != null);
            waitFor(() -> call.patient.getPolls().getPolls().stream().anyMatch(p -> p.getQuestion().equals("Next visit?")
                    && p.getOptions().get(1).getCount() == 1));
        }
    }

    @Test
    public void settingsShowTheSelfPreviewAndSwitchTheCameraAndTheSpeaker() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            // The phone: a back and a front camera, a speaker and an earpiece.
            Application app = RuntimeEnvironment.getApplication();
            // Each camera is registered under the number of its facing constant as its id, which
            // gives two distinct cameras.
            for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
                CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
                shadowOf(app.getSystemService(CameraManager.class)).addCamera(String.valueOf(facing), camera);
            }
            // Two output devices give the audio selector two entries.
            shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(List.of(
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
            DyteSelfParticipant self = DyteUIKitBuilder.INSTANCE.meeting().getLocalUser();
            options(call).findViewById(R.id.rlSettings).performClick();
            View settings = sheet(call, DyteSettingsFragment.class).getView();
            // The self-preview tile is recognised by its texts, which include the doctor's meeting
            // name.
            assertTrue(texts(settings.findViewById(R.id.dyteparticipanttileview_settings_screen)).contains(call.myName()));

            DyteDeviceSelector camera = settings.findViewById(R.id.clVideoSpinner);
            assertTrue(camera.isEnabled() && camera.getSpinner().getAdapter().getCount() == 2);
            // Chooses the index that is not selected: a selection of 1 gives 0 and any other gives
            // 1, so the switch works whichever camera was picked first. The same index is read
            // from the SDK's device list, so the check relies on both lists sharing their order.
            int otherCameraAt = camera.getSpinner().getSelectedItemPosition() == 1 ? 0 : 1;
            DyteVideoDevice otherCamera = self.getVideoDevices().get(otherCameraAt);
            camera.getSpinner().setSelection(otherCameraAt);
            // Picking in the spinner must change the SDK's selected device to that entry.
            waitFor(() -> otherCamera.equals(self.getSelectedVideoDevice()));

            DyteDeviceSelector speaker = settings.findViewById(R.id.clAudioSpinner);
            assertTrue(speaker.isEnabled() && speaker.getSpinner().getAdapter().getCount() == 2);
            // Chosen as for the camera, over the audio devices.
            int otherSpeakerAt = speaker.getSpinner().getSelectedItemPosition() == 1 ? 0 : 1;
            DyteAudioDevice otherSpeaker = self.getAudioDevices().get(otherSpeakerAt);
            speaker.getSpinner().setSelection(otherSpeakerAt);
            waitFor(() -> otherSpeaker.equals(self.getSelectedAudioDevice()));
        }
    }

    @Test
    public void aPluginIsListedOpenedInItsWebViewAndClosed() throws Exception {
        try (MeetingCall call = MeetingCall.open(false, Preset.host("participant"), Preset.host("participant"), "Whiteboard")) {
            options(call).findViewById(R.id.rlPlugins).performClick();
            View plugins = sheet(call, DytePluginsBottomSheet.class).getView();
            DytePlugin board = DyteUIKitBuilder.INSTANCE.meeting().getPlugins().getAll().get(0);
            DytePlugin patientsBoard = call.patient.getPlugins().getAll().get(0);
            tap(plugins, "Whiteboard", "Open");
            // Opening must make the plugin active on both sides and load its base URL with an auth
            // query into the doctor's plugin web view.
            waitFor(() -> board.isActive() && patientsBoard.isActive()
                    && String.valueOf(shadowOf(board.getPluginView()).getLastLoadedUrl()).startsWith(board.getBaseURL() + "?auth="));
            tap(plugins, "Whiteboard", "Close");
            // Closing deactivates it on both sides and leaves the web view at about:blank.
            waitFor(() -> !board.isActive() && !patientsBoard.isActive()
                    && "about:blank".equals(shadowOf(board.getPluginView()).getLastLoadedUrl()));
        }
    }

    @Test
    public void recordingStartsAndStopsAndTheIndicatorShowsWhileItRuns() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            View options = options(call);
            // The indicator belongs to the meeting screen, not the sheet, and the sheet stays up
            // across both taps so its label can be read each time.
            View indicator = call.screen.findViewById(R.id.recordingIndicator);
            TextView label = options.findViewById(R.id.tvRecording);
            assertEquals("Start recording", label.getText().toString());
            assertEquals(View.GONE, indicator.getVisibility());
            // The first tap on the row starts recording; the wait also requires the patient's
            // client to report RECORDING, so the state came through the meeting.
            options.findViewById(R.id.rlRecording).performClick();
            waitFor(() -> indicator.getVisibility() == View.VISIBLE && label.getText().toString().equals("Stop recording")
                    && call.patient.getRecording().getRecordingState() == DyteRecordingState.RECORDING);
            // The second tap stops it, and the label, the indicator and the patient's state all
            // return to where they started.
            options.findViewById(R.id.rlRecording).performClick();
            waitFor(() -> indicator.getVisibility() == View.GONE && label.getText().toString().equals("Start recording")
                    && call.patient.getRecording().getRecordingState() == DyteRecordingState.IDLE);
        }
    }

    @Test
    public void aMessageFromThePatientMarksTheChatDotThatReadingTheChatClears() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            // the doctor's client loads the chat's history as it inits, and hears new messages once in the room
            waitFor(() -> DyteUIKitBuilder.INSTANCE.meeting().getLocalUser().getRoomJoined());
            call.patient.getChat().sendTextMessage("Hello doctor");
            // One message in the doctor's chat shows it was heard before the sheet opens, so
            // newChat is already shown when the sheet appears.
            waitFor(() -> DyteUIKitBuilder.INSTANCE.meeting().getChat().getMessages().size() == 1);
            View options = options(call);
            assertTrue(shown(options, R.id.newChat));
            options.findViewById(R.id.rlChat).performClick();
            DyteChatBottomSheet chat = sheet(call, DyteChatBottomSheet.class);
            waitFor(() -> texts(chat.requireView()).contains("Hello doctor"));
            // Dismissing the chat sheet after it has shown the message is what clears the dot on
            // the options sheet.
            chat.dismiss();
            waitFor(() -> !shown(options, R.id.newChat));
        }
    }

    @Test
    public void muteAllTurnsThePatientsAudioOff() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            // Waiting for the patient's audio to be on first means the later off state follows the
            // tap.
            waitFor(() -> call.patient.getLocalUser().getAudioEnabled());
            options(call).findViewById(R.id.rlMuteAll).performClick();
            waitFor(() -> !call.patient.getLocalUser().getAudioEnabled());
        }
    }

    @Test
    public void aScreenShareStartsAndStopsFromTheSheet() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            View options = options(call);
            assertEquals("Start Screenshare", ((TextView) options.findViewById(R.id.ssLable)).getText().toString());
            options.findViewById(R.id.rlScreenShare).performClick();
            // The tap opens the platform's capture prompt; grantScreenCapture answers it with
            // RESULT_OK and starts the capture service.
            grantScreenCapture();
            waitFor(() -> call.patient.getParticipants().getScreenShares().stream().anyMatch(p -> p.getName().equals(call.myName())));
            // options waits for the previous sheet to be gone before tapping More, so this opens a
            // fresh sheet whose label must turn to Stop.
            View again = options(call);
            waitFor(() -> ((TextView) again.findViewById(R.id.ssLable)).getText().toString().equals("Stop Screenshare"));
            again.findViewById(R.id.rlScreenShare).performClick();
            // Tapping again stops the share, and the patient then sees no screen shares at all.
            waitFor(() -> call.patient.getParticipants().getScreenShares().isEmpty());
        }
    }

    // ---- branches

    @Test
    public void withTheSharesAtTheLimitScreenShareIsDimmedAndOnlyToasts() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            // The patient's own share is the one the doctor's meeting must count before the sheet
            // opens.
            call.patient.getLocalUser().enableScreenshare();
            grantScreenCapture();
            waitFor(() -> DyteUIKitBuilder.INSTANCE.meeting().getParticipants().getScreenShares().size() == 1);
            View options = options(call);
            // With one share running, the row is drawn at 0.4 alpha and shows the limit icon.
            // Tapping it only raises the toast, and the sheet stays open, since find still returns
            // it.
            assertEquals(0.4f, options.findViewById(R.id.rlScreenShare).getAlpha(), 0.01f);
            assertTrue(shown(options, R.id.ivScreenShareLimitReached));
            options.findViewById(R.id.rlScreenShare).performClick();
            assertEquals("Limit reached", ShadowToast.getTextOfLatestToast());
            assertNotNull(find(call.screen.getSupportFragmentManager(), DyteMeetingOptionBottomSheet.class));
        }
    }

    @Test
    public void withoutThePermissionsTheirEntriesHideAndABlockedCameraDisablesItsSelector() throws Exception {
        // May neither share its screen nor use the camera, record, mute others, run polls or open plugins.
        Preset bare = new Preset("bare", "GROUP_CALL", "SKIP", "ALLOWED", "NOT_ALLOWED", "NOT_ALLOWED", null, null,
                false, false, false, false, false, false, false, false, false, true, false,
                true, true, true, true, true, true, true, false, false, false, false);
        // The doctor takes the bare preset, while the patient stays a host.
        try (MeetingCall call = MeetingCall.open(false, Preset.host("participant"), bare)) {
            View options = options(call);
            // The entries the preset rules out must be hidden, not merely disabled, while
            // participants, settings and chat stay shown.
            for (int id : new int[]{R.id.rlPoll, R.id.rlPlugins, R.id.rlRecording, R.id.rlMuteAll, R.id.rlScreenShare}) {
                assertFalse(shown(options, id));
            }
            for (int id : new int[]{R.id.rlParticipant, R.id.rlSettings, R.id.rlChat}) {
                assertTrue(shown(options, id));
            }
            options.findViewById(R.id.rlSettings).performClick();
            View settings = sheet(call, DyteSettingsFragment.class).getView();
            DyteDeviceSelector camera = settings.findViewById(R.id.clVideoSpinner);
            // Both the camera selector and its label are disabled, while the audio selector stays
            // enabled.
            assertFalse(camera.isEnabled() || camera.getLabelTv().isEnabled());
            assertTrue(((DyteDeviceSelector) settings.findViewById(R.id.clAudioSpinner)).isEnabled());
        }
    }

    @Test
    public void offAWebinarsStageScreenShareIsNotOfferedThoughThePresetAllowsIt() throws Exception {
        Preset viewer = new Preset("viewer", "WEBINAR", "SKIP", "CAN_REQUEST", "CAN_REQUEST", "ALLOWED");
        // The patient hosts the webinar and the doctor joins under the viewer preset, so the sheet
        // must leave out screen share yet still offer the participant list.
        try (MeetingCall call = MeetingCall.open(false, Preset.host("host", "WEBINAR"), viewer)) {
            View options = options(call);
            assertFalse(shown(options, R.id.rlScreenShare));
            assertTrue(shown(options, R.id.rlParticipant));
        }
    }
}
