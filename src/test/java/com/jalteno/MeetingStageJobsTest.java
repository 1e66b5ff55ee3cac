/*
 * Drives a real meeting screen under Robolectric against a patient-side SDK client, and checks
 * each stage change from both ends: the button text on the doctor's screen, and the doctor's stage
 * status as the patient's client reports it. Each test opens a MeetingCall with a host preset for
 * the patient and a viewer preset for the doctor, and closes it through try-with-resources. The
 * helpers share that call. requestStage clicks the bar's stage button, waits for the request to
 * reach the patient's side, and returns the doctor's participant, whose id the host then grants or
 * denies.
 */
package com.jalteno;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalteno.stubmeeting.Preset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.R;
import dyte.io.uikit.view.DyteJoinStageDialog;
import io.evbenor.core.controllers.StageStatus;
import io.evbenor.core.models.DyteJoinedMeetingParticipant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The meeting screen's stage, livestream and audio-room jobs, from a call answered in the app: the
 * doctor is the viewer on the app's screen, the patient's SDK client the host.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingStageJobsTest {

    /** A viewer who may ask for the stage, and neither speaks nor shows until let on. */
    private static Preset viewer(String viewType) {
        return new Preset("viewer", viewType, "SKIP", "CAN_REQUEST", "CAN_REQUEST", "NOT_ALLOWED", null, "CAN_REQUEST");
    }

    /** The screen's stage button; the livestream screen stacks over the setup screen, whose bar has one too. */
    private static Button stageButton(MeetingCall call) {
        // Looks in the livestream bar first, and searches the whole window only when that bar is
        // absent; in the window the first matching view found is taken.
        View liveStreamBar = call.screen.findViewById(R.id.liveStreamControlBar);
        return (liveStreamBar != null ? liveStreamBar : call.screen.getWindow().getDecorView()).findViewById(R.id.btnBarStage);
    }

    /** The doctor as the patient's client sees them. */
    private static DyteJoinedMeetingParticipant doctor(MeetingCall call) {
        // Matches by display name, so it is null until the doctor has joined on the patient's
        // side, and callers that poll it test for null first.
        return call.patient.getParticipants().getJoined().stream()
                .filter(p -> p.getName().equals(call.myName())).findFirst().orElse(null);
    }

    /** The doctor asks for the stage through the bar, and the patient's client sees the request. */
    private static DyteJoinedMeetingParticipant requestStage(MeetingCall call) {
        // The meeting's own bar, once joined: the setup screen's bar hides its stage button.
        MeetingCall.waitFor(() -> stageButton(call) != null && stageButton(call).isShown() && "Join stage".contentEquals(stageButton(call).getText()));
        // The click should turn "Join stage" into "Cancel request" on the doctor's screen, and
        // only after that is the patient's side polled for the request.
        stageButton(call).performClick();
        MeetingCall.waitFor(() -> "Cancel request".contentEquals(stageButton(call).getText()));
        // The request is found by the doctor's name; the participant returned below carries the id
        // that grantAccess and denyAccess take.
        MeetingCall.waitFor(() -> call.patient.getStage().getAccessRequests().stream().anyMatch(p -> p.getName().equals(call.myName())));
        return doctor(call);
    }

    private static void waitForDoctorOnPatientsSide(MeetingCall call, StageStatus status) {
        // The null test keeps the poll from throwing before the doctor appears in the patient's
        // joined list.
        MeetingCall.waitFor(() -> doctor(call) != null && doctor(call).getStageStatus() == status);
    }

    private static boolean emptyStageShown(MeetingCall call) {
        // A view that has not been built counts as not shown.
        View empty = call.screen.findViewById(R.id.linearlayout_dytegrid_empty_stage_container);
        return empty != null && empty.isShown();
    }

    // ---- webinar

    @Test
    public void webinarViewerSeesTheEmptyStageIsGrantedItGoesOnAndLeaves() throws Exception {
        // The host runs the webinar from off the stage, so nobody is on it at first.
        Preset host = new Preset("host", "WEBINAR", "SKIP", "CAN_REQUEST", "CAN_REQUEST", "NOT_ALLOWED", null, "ALLOWED", true, true);
        try (MeetingCall call = MeetingCall.open(false, host, viewer("WEBINAR"))) {
            MeetingCall.waitFor(() -> emptyStageShown(call));
            assertTrue(AppHost.texts(call.screen).contains("The stage is empty"));

            // Granting moves the button from "Cancel request" to "Go on stage"; the doctor is on
            // the stage only once that button is pressed.
            call.patient.getStage().grantAccess(requestStage(call).getId());
            MeetingCall.waitFor(() -> "Go on stage".contentEquals(stageButton(call).getText()));
            stageButton(call).performClick();
            MeetingCall.waitFor(() -> "Leave stage".contentEquals(stageButton(call).getText()));
            waitForDoctorOnPatientsSide(call, StageStatus.ON_STAGE);
            // With the doctor on the stage the grid has a tile, so the empty-stage placeholder
            // must go.
            MeetingCall.waitFor(() -> !emptyStageShown(call));
            call.assertBarButtonsFit();

            // Leaving returns the button to "Join stage" and, with the host still off the stage,
            // brings the empty placeholder back.
            stageButton(call).performClick();
            MeetingCall.waitFor(() -> "Join stage".contentEquals(stageButton(call).getText()));
            waitForDoctorOnPatientsSide(call, StageStatus.OFF_STAGE);
            MeetingCall.waitFor(() -> emptyStageShown(call));
        }
    }

    @Test
    public void webinarStageRequestTheHostDeniesPutsTheButtonBackToItsRequest() throws Exception {
        try (MeetingCall call = MeetingCall.open(false, Preset.host("host", "WEBINAR"), viewer("WEBINAR"))) {
            // A denial puts the doctor back to OFF_STAGE and the button back to "Join stage", so a
            // new request can be made.
            call.patient.getStage().denyAccess(requestStage(call).getId());
            MeetingCall.waitFor(() -> "Join stage".contentEquals(stageButton(call).getText()));
            waitForDoctorOnPatientsSide(call, StageStatus.OFF_STAGE);
        }
    }

    // ---- livestream and audio room

    @Test
    public void livestreamMeetingOpensTheLivestreamScreenWithTheStreamsState() throws Exception {
        try (MeetingCall call = MeetingCall.open(false, Preset.host("host", "LIVESTREAM"), viewer("LIVESTREAM"))) {
            // The state view belongs to the livestream screen, which appears only after the call
            // opens; the reference is then kept and its text polled.
            MeetingCall.waitFor(() -> call.screen.findViewById(R.id.tvLiveStreamState) != null);
            TextView state = call.screen.findViewById(R.id.tvLiveStreamState);
            assertEquals("Livestream: none", state.getText().toString());

            call.patient.getLiveStream().start();
            // A started stream adds a second line with its https address, so only the prefix is
            // compared.
            MeetingCall.waitFor(() -> state.getText().toString().startsWith("Livestream: started\nhttps://"));
            call.patient.getLiveStream().stop();
            MeetingCall.waitFor(() -> state.getText().toString().equals("Livestream: ended"));
        }
    }

    @Test
    public void livestreamViewerLetOnTheStageJoinsThroughTheJoinStageDialog() throws Exception {
        try (MeetingCall call = MeetingCall.open(false, Preset.host("host", "LIVESTREAM"), viewer("LIVESTREAM"))) {
            call.patient.getStage().grantAccess(requestStage(call).getId());
            // In a livestream a grant shows a join dialog instead of a "Go on stage" button, and
            // its positive button confirms.
            MeetingCall.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DyteJoinStageDialog && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForDoctorOnPatientsSide(call, StageStatus.ON_STAGE);

            // On the stage the doctor speaks; leaving it stops that.
            DyteUIKitBuilder.INSTANCE.meeting().getLocalUser().enableAudio();
            MeetingCall.waitFor(() -> doctor(call).getAudioEnabled());
            MeetingCall.waitFor(() -> "Leave stage".contentEquals(stageButton(call).getText()));
            stageButton(call).performClick();
            waitForDoctorOnPatientsSide(call, StageStatus.OFF_STAGE);
            // Leaving the stage is expected to switch the doctor's audio off as the patient sees
            // it.
            MeetingCall.waitFor(() -> !doctor(call).getAudioEnabled());
        }
    }

    @Test
    public void audioRoomOpensTheGroupCallScreen() throws Exception {
        // Both sides use the same participant preset; the screen counts as ready once the
        // group-call fragment is attached and the patient's name is on screen.
        try (MeetingCall call = MeetingCall.open(false, Preset.host("participant", "AUDIO_ROOM"), Preset.host("participant", "AUDIO_ROOM"))) {
            MeetingCall.waitFor(() -> call.screen.getSupportFragmentManager().findFragmentByTag("DyteGroupCallFragment") != null
                    && AppHost.texts(call.screen).contains(call.patientName()));
            assertNotNull(call.screen.findViewById(R.id.dyteGridView));
            // The audio-room bar is expected to hide the camera button.
            assertEquals(View.GONE, call.screen.findViewById(R.id.btnBarCamera).getVisibility());
        }
    }
}
