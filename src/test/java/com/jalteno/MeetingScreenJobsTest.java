/*
 * Exercises the meeting screen of a call opened by MeetingCall.open through the kit's own views
 * and the patient's SDK client: chat both ways, grid paging and spotlight tabs, toast
 * notifications, and the ways the screen closes. Helpers find views on the activity, collect what
 * the patient's client hears, answer pickers and the capture prompt, join extra clients to the
 * same meeting, and record the meeting view model's states. Every wait goes through
 * MeetingCall.waitFor, and each test closes its call through try-with-resources.
 */
package com.jalteno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.stubmeeting.Preset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.R;
import dyte.io.uikit.screens.DyteMeetingViewModel;
import dyte.io.uikit.screens.DyteMeetingViewModel.DyteMeetingState;
import dyte.io.uikit.screens.chat.DyteImageViewerActivity;
import dyte.io.uikit.view.DyteLeaveMeetingView;
import dyte.io.uikit.view.dytegrid.DyteGridViewV2;
import io.evbenor.core.DyteMeetingBuilder;
import io.evbenor.core.DyteMobileClient;
import io.evbenor.core.feat.DyteChatMessage;
import io.evbenor.core.feat.DyteFileMessage;
import io.evbenor.core.feat.DyteImageMessage;
import io.evbenor.core.feat.DytePlugin;
import io.evbenor.core.feat.DyteTextMessage;
import io.evbenor.core.listeners.DyteChatEventsListener;
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener;
import io.evbenor.core.models.ActiveTabType;
import io.evbenor.core.models.DyteJoinedMeetingParticipant;
import io.evbenor.core.models.DyteMeetingInfoV2;
import kotlin.Unit;

import static com.jalteno.MeetingCall.texts;
import static com.jalteno.MeetingCall.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meeting screen's jobs, reached from a call answered in the app (MeetingCall), through the
 * kit's own views: chat, the grid, webinar and livestream screens, toasts and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreenJobsTest {

    // ---- helpers

    private static View view(MeetingCall call, int id) {
        // Returns null until the view is inflated, so callers that may run early wrap it in
        // waitFor.
        return call.screen.findViewById(id);
    }

    /** Waits until the grid shows both sides. */
    private static void inTheGrid(MeetingCall call) {
        // The patient's name among the screen's texts means the patient's tile has been bound.
        waitFor(() -> view(call, R.id.dyteGridView) != null && AppHost.texts(call.screen).contains(call.patientName()));
    }

    private static DyteJoinedMeetingParticipant seenByPatient(MeetingCall call, String name) {
        // The lookup is a supplier so that waitFor can rerun it on each poll; it runs once more to
        // return the participant it found.
        Supplier<DyteJoinedMeetingParticipant> find = () -> call.patient.getParticipants().getJoined().stream()
                .filter(p -> p.getName().equals(name)).findFirst().orElse(null);
        waitFor(() -> find.get() != null);
        return find.get();
    }

    private static boolean patientSeesMe(MeetingCall call) {
        return call.patient.getParticipants().getJoined().stream().anyMatch(p -> p.getName().equals(call.myName()));
    }

    private static void toastShown(String text) {
        // ShadowToast.showedToast looks through all toasts shown so far, not only the latest, so a
        // wait passes even if other toasts come after the one named.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Opens the options sheet from the bar and taps one of its entries; returns the dialog that entry opens. */
    private static Dialog fromTheOptionsSheet(MeetingCall call, int entry) {
        // A fixed settle follows each click rather than a wait. The latest dialog after More is
        // taken as the options sheet, and the latest dialog after the entry is the one that entry
        // opened.
        view(call, R.id.btnBarMore).performClick();
        AppHost.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        AppHost.settle(300);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a chat row showing a view of this id (and this text), scrolling through the list; returns that view. */
    private static View chatRow(RecyclerView list, int id, String text) {
        View[] found = {null};
        int[] next = {0};
        // Each poll checks the rows laid out now; if none matches, it scrolls to the next
        // position, cycling modulo the item count so rows off screen get bound in turn. With five
        // items the polls scroll to 0, 1, 2, 3, 4, 0 and so on; with none it only waits.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.findViewById(id) != null && (text == null || texts(row).contains(text))) {
                    found[0] = row.findViewById(id);
                    return true;
                }
            }
            int count = list.getAdapter().getItemCount();
            if (count > 0) list.scrollToPosition(next[0]++ % count);
            return false;
        });
        return found[0];
    }

    /** Answers the upload's content picker with a file of the test's. */
    private static void pick(MeetingCall call, File file) {
        // The upload button starts a picker for a result. It must be ACTION_GET_CONTENT, and it is
        // answered with RESULT_OK and the file's URI, as a user choosing that file would.
        ShadowActivity screen = shadowOf(call.screen);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The messages from the doctor that the patient gets. */
    private static List<DyteChatMessage> heardByPatient(MeetingCall call) {
        // A copy-on-write list lets the test read it while the listener adds to it. Only messages
        // under the doctor's display name are kept, so the patient's own messages are left out.
        List<DyteChatMessage> heard = new CopyOnWriteArrayList<>();
        call.patient.addChatEventsListener(new DyteChatEventsListener() {
            @Override
            public void onNewChatMessage(DyteChatMessage message) {
                if (message.getDisplayName().equals(call.myName())) heard.add(message);
            }
        });
        return heard;
    }

    /** The patient shares a screen, granting the platform's capture prompt. */
    private static void patientSharesTheScreen(MeetingCall call) {
        call.patient.getLocalUser().enableScreenshare();
        MeetingCall.grantScreenCapture();
    }

    /** The patient's second device, joined to the call's meeting. */
    private static DyteMobileClient patientsSecondDevice(MeetingCall call) {
        // The second client reuses the patient's auth token, so it joins as the same participant
        // on another device. It is built on the meeting screen and waited for until it has joined.
        DyteMobileClient second = DyteMeetingBuilder.INSTANCE.build(call.screen);
        boolean[] joined = {false};
        second.init(new DyteMeetingInfoV2(call.patient.getMeta().getAuthToken(), false, false, "evbenor.io"),
                () -> { second.joinRoom(() -> { joined[0] = true; return Unit.INSTANCE; }, () -> Unit.INSTANCE); return Unit.INSTANCE; },
                error -> Unit.INSTANCE);
        waitFor(() -> joined[0]);
        return second;
    }

    private static DytePlugin plugin(DyteMobileClient client, String name) {
        // get throws if the client has no plugin of that name.
        return client.getPlugins().getAll().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    /** The patient's tablet, which joins after these plugins are added, opens them in turn. */
    private static DyteMobileClient tabletOpens(MeetingCall call, String... names) {
        for (String name : names) call.standIn.addPlugin(name);
        DyteMobileClient tablet = patientsSecondDevice(call);
        for (String name : names) {
            plugin(tablet, name).activate();
            waitFor(() -> DyteUIKitBuilder.INSTANCE.getMeeting().getPlugins().getActive().stream().anyMatch(p -> p.getName().equals(name)));
        }
        return tablet;
    }

    /** The tab of this name that the grid's spotlight shows, once its rebinds are laid out. */
    private static View tab(MeetingCall call, String name) {
        RecyclerView tabs = (RecyclerView) view(call, R.id.hsvTags);
        View[] found = {null};
        waitFor(() -> {
            // The tags are read only when no adapter update or layout is pending, since a rebind
            // may still change the children. The last matching child's tag text view is returned,
            // and tests click that view.
            if (tabs.hasPendingAdapterUpdates() || tabs.isLayoutRequested()) return false;
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (texts(tabs.getChildAt(i)).contains(name)) found[0] = tabs.getChildAt(i).findViewById(R.id.renderTagTextView);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The meeting screen's states from now on. */
    private static List<DyteMeetingState> states(MeetingCall call) {
        List<DyteMeetingState> states = new ArrayList<>();
        // The observer is called at once with the LiveData's current value, which remove(0) drops,
        // so the list holds only the states set after this call.
        new ViewModelProvider(call.screen).get(DyteMeetingViewModel.class).getStateLiveData().observeForever(states::add);
        states.remove(0);
        return states;
    }

    /**
     * The meeting screen closes, having gone into the given state first; the patient then hangs
     * up, and the app's call screen ends the call as before.
     */
    private static void theCallEnds(MeetingCall call, List<DyteMeetingState> states, DyteMeetingState closedIn) throws Exception {
        // The first state recorded must be the expected reason for closing. The patient then ends
        // the call through the peer, using the video id from the call screen's intent (0 if it is
        // absent), and the app's call screen must finish.
        waitFor(call.screen::isFinishing);
        assertEquals(closedIn, states.get(0));
        call.peer.invoke("end_call_v3", call.video.getIntent().getLongExtra("videoid", 0), call.me);
        waitFor(call.video::isFinishing);
    }

    /** Confirms DyteLeaveMeetingView, then waits for the screen to close and the patient to see the doctor go. */
    private static void leaveThroughTheLeaveView(MeetingCall call) throws Exception {
        // States are recorded before the leave is confirmed so that Left comes first in the list.
        List<DyteMeetingState> states = states(call);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DyteLeaveMeetingView && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button confirms the leave; the doctor must drop out of the patient's joined
        // list before the screen's closing is checked.
        waitFor(() -> !patientSeesMe(call));
        theCallEnds(call, states, DyteMeetingState.Left.INSTANCE);
    }

    // ---- 2. chat

    @Test
    public void chatSendsToEveryoneAndPrivatelyUploadsAndShowsImagesLinksAndTheLimit() throws Exception {
        try (MeetingCall call = MeetingCall.open(true, Preset.host("patient"), Preset.host("doctor"))) {
            inTheGrid(call);
            List<DyteChatMessage> heard = heardByPatient(call);
            Dialog chat = fromTheOptionsSheet(call, R.id.rlChat);
            EditText input = chat.findViewById(R.id.etChatMessage);
            RecyclerView list = chat.findViewById(R.id.rvChatMessages);

            input.setText("Hello, how are you feeling?");
            chat.findViewById(R.id.btnChatSend).performClick();
            waitFor(() -> heard.size() == 1);
            assertEquals("Hello, how are you feeling?", ((DyteTextMessage) heard.get(0)).getMessage());
            // A message to everyone carries no target ids, whether as null or as an empty list.
            assertTrue(((DyteTextMessage) heard.get(0)).getTargetUserIds() == null || heard.get(0).getTargetUserIds().isEmpty());

            // A link in a text the patient sends opens in the browser.
            call.patient.getChat().sendTextMessage("My results: https://example.com/results");
            // chatRow waits for the row, scrolling if needed. The kit turns the link into a
            // URLSpan, and clicking it must start an activity whose data is that link.
            TextView linked = (TextView) chatRow(list, R.id.chat_message_text_view, "https://example.com/results");
            URLSpan[] links = ((Spanned) linked.getText()).getSpans(0, linked.length(), URLSpan.class);
            assertEquals("https://example.com/results", links[0].getURL());
            links[0].onClick(linked);
            assertEquals("https://example.com/results", shadowOf(call.screen.getApplication()).getNextStartedActivity().getDataString());

            // Privately, through the participant selector.
            chat.findViewById(R.id.btnChatSelector).performClick();
            AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position 1 in the selector picks the patient, as the "To:" label then shows.
            selector.getListView().performItemClick(null, 1, 1);
            AppHost.settle(200);
            assertEquals("To: " + call.patientName(), ((TextView) chat.findViewById(R.id.btnChatSelector)).getText().toString());
            input.setText("Just between us");
            chat.findViewById(R.id.btnChatSend).performClick();
            waitFor(() -> heard.size() == 2);
            assertEquals("Just between us", ((DyteTextMessage) heard.get(1)).getMessage());
            // The private message targets the patient's user id, and the list now shows only that
            // conversation, so the earlier public text is no longer in it.
            assertTrue(heard.get(1).getTargetUserIds().contains(call.patient.getLocalUser().getUserId()));
            chatRow(list, R.id.chat_message_text_view, "Just between us");
            assertFalse(texts(list).contains("Hello, how are you feeling?"));

            // Back to everyone: an image and a file through the upload.
            chat.findViewById(R.id.btnChatSelector).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            AppHost.settle(200);
            File cache = call.screen.getCacheDir();
            // An 8 by 8 bitmap compressed to PNG gives a real image, and a text file gives a
            // non-image. Both are written to the cache directory and handed to the pickers that
            // the image and file buttons open.
            File image = new File(cache, "rash.png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            chat.findViewById(R.id.btnChatImage).performClick();
            pick(call, image);
            File report = new File(cache, "report.txt");
            Files.write(report.toPath(), "Blood pressure 120/80".getBytes(StandardCharsets.UTF_8));
            chat.findViewById(R.id.btnChatFile).performClick();
            pick(call, report);
            // The patient has heard four messages from the doctor: the two texts, then the image
            // and the file.
            waitFor(() -> heard.size() == 4);
            assertTrue(heard.stream().anyMatch(m -> m instanceof DyteImageMessage));
            assertTrue(heard.stream().anyMatch(m -> m instanceof DyteFileMessage && ((DyteFileMessage) m).getName().equals("report.txt")));
            chatRow(list, R.id.chat_file_message_text_view_file_name, "report.txt");

            // The image opens in the viewer, which closes again.
            chatRow(list, R.id.chat_image_message_image_view, null).performClick();
            // Tapping the image starts the viewer by intent; AppHost.launch starts that intent so
            // the viewer's image can be checked and its close button pressed.
            Intent open = shadowOf(call.screen.getApplication()).getNextStartedActivity();
            DyteImageViewerActivity viewer = AppHost.launch(DyteImageViewerActivity.class, open);
            ImageView shown = viewer.findViewById(R.id.image_viewer_image_view);
            waitFor(() -> shown.getDrawable() != null);
            viewer.findViewById(R.id.image_viewer_button_close).performClick();
            assertTrue(viewer.isFinishing());

            // The counter shows within 10 of the limit; at the limit, a toast.
            TextView counter = chat.findViewById(R.id.labelCharLimit);
            // With a limit of 200, say: 189 characters keep the counter hidden, 190 show it as
            // "190 / 200" with no toast yet, and exactly 200 raise the maximum-length toast.
            int limit = DyteUIKitBuilder.INSTANCE.getMeeting().getChat().getCharacterLimit();
            input.setText("a".repeat(limit - 11));
            assertEquals(View.GONE, counter.getVisibility());
            input.setText("a".repeat(limit - 10));
            assertEquals(View.VISIBLE, counter.getVisibility());
            assertEquals((limit - 10) + " / " + limit, counter.getText().toString());
            assertFalse(ShadowToast.showedToast("You have reached the max character limit."));
            input.setText("a".repeat(limit));
            assertTrue(ShadowToast.showedToast("You have reached the max character limit."));
        }
    }

    // ---- 3. the grid

    @Test
    public void theGridPagesItsTilesAndShowsTheClock() throws Exception {
        // The doctor's grid holds one tile a page.
        Preset doctor = new Preset("doctor", "GROUP_CALL", "SKIP", "ALLOWED", "ALLOWED", "ALLOWED", null, null, false, false, false,
                false, false, false, false, false, false, true, false, true, true, true, true, true, true, true, true, true, true, true, true, 1, 1);
        // Only the doctor's grid is paged one tile a page, so page 0 holds the doctor's own tile
        // and page 1 holds the patient's.
        try (MeetingCall call = MeetingCall.open(false, Preset.host("patient"), doctor)) {
            waitFor(() -> view(call, R.id.rvPeers) != null);
            View page = view(call, R.id.rvPeers);
            waitFor(() -> texts(page).equals(call.myName() + "\n"));
            // The page is set on the doctor's meeting directly, not by a swipe, and the same
            // rvPeers view must rebind to the patient's tile.
            DyteUIKitBuilder.INSTANCE.getMeeting().getParticipants().setPage(1);
            waitFor(() -> texts(page).equals(call.patientName() + "\n"));

            // The clock counts the time since the meeting started.
            TextView clock = (TextView) view(call, R.id.clockView);
            String shown = clock.getText().toString();
            // The clock shows two two-digit fields separated by a colon.
            assertTrue(shown, shown.matches("\\d\\d:\\d\\d"));
            waitFor(() -> {
                // Each poll moves the main looper on by one second. Comparing the strings works
                // because the fields have a fixed width, so "00:05" sorts after "00:04".
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return clock.getText().toString().compareTo(shown) > 0;
            });
        }
    }

    @Test
    public void aPinnedParticipantIsSpotlitWithFullScreenAndFocus() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            // The patient pins its own participant, looked up by the patient's name. The doctor's
            // screen must then show the patient in the floating spotlight and only the doctor in
            // the horizontal strip, with the pinned icon shown and the main grid hidden.
            seenByPatient(call, call.patientName()).pin();
            View strip = view(call, R.id.rvPeersHorizontal);
            waitFor(() -> texts(view(call, R.id.dvpFloating)).equals(call.patientName() + "\n"));
            waitFor(() -> texts(strip).equals(call.myName() + "\n"));
            assertEquals(View.VISIBLE, view(call, R.id.ivPinned).getVisibility());
            assertEquals(View.GONE, view(call, R.id.rvPeers).getVisibility());

            // Full screen hides the strip, and brings it back.
            View fullScreen = view(call, R.id.ivFullScreen);
            // The full-screen button toggles the strip: the first click hides it and the second
            // brings it back.
            fullScreen.performClick();
            assertEquals(View.GONE, strip.getVisibility());
            fullScreen.performClick();
            assertEquals(View.VISIBLE, strip.getVisibility());

            // Focus keeps only the spotlight.
            DyteGridViewV2 grid = (DyteGridViewV2) view(call, R.id.dyteGridView);
            grid.enableFocusMode();
            // Focus mode applies on refresh(false). After that, the strip and the full-screen
            // button are gone and only the spotlight is left.
            grid.refresh(false);
            assertEquals(View.GONE, strip.getVisibility());
            assertEquals(View.GONE, fullScreen.getVisibility());
            assertEquals(View.VISIBLE, view(call, R.id.dvpFloating).getVisibility());
        }
    }

    @Test
    public void aScreenShareAndAPluginAreSpotlitInTabs() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            View spotlight = view(call, R.id.dvpFloating);
            View pluginView = view(call, R.id.rlCustomRenderer);
            patientSharesTheScreen(call);
            // With only the share running, the spotlight shows the patient and no tabs appear;
            // tabs come only once a plugin is also spotlit.
            waitFor(() -> texts(spotlight).equals(call.patientName() + "\n"));
            assertEquals(View.GONE, view(call, R.id.hsvTags).getVisibility());

            // A plugin opens too: the two get tabs, the plugin's chosen; the tab the doctor picks shows.
            DyteMobileClient tablet = tabletOpens(call, "Whiteboard");
            // tab waits for the plugin's tab to be laid out. The plugin view must then take the
            // spotlight's place, and the sync toggle must show.
            tab(call, "Whiteboard");
            waitFor(() -> pluginView.getVisibility() == View.VISIBLE && spotlight.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, view(call, R.id.syncToggle).getVisibility());
            // Picking the patient's tab swaps back: the spotlight shows again and the plugin view
            // goes.
            tab(call, call.patientName()).performClick();
            assertEquals(View.VISIBLE, spotlight.getVisibility());
            assertEquals(View.GONE, pluginView.getVisibility());
            // close does not release the tablet, so it is released here.
            tablet.release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
        }
    }

    @Test
    public void theSyncToggleStopsAndResumesSyncingTheTabPicked() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            List<String> synced = new CopyOnWriteArrayList<>();
            // Records each tab id that the patient's client hears as synced, in order.
            call.patient.addMeetingRoomEventsListener(new DyteMeetingRoomEventsListener() {
                @Override
                public void onActiveTabUpdate(String id, ActiveTabType tabType) {
                    synced.add(id);
                }
            });
            DyteMobileClient tablet = tabletOpens(call, "Whiteboard", "Notes");
            String board = plugin(tablet, "Whiteboard").getId(), notes = plugin(tablet, "Notes").getId();
            View toggle = view(call, R.id.syncToggle);
            tab(call, "Whiteboard").performClick();
            // With sync on, picking Whiteboard syncs it, so the list becomes exactly [board].
            waitFor(() -> synced.equals(List.of(board)));

            // Off, a pick is not synced; on again, the toggle syncs the tab shown, and picks are synced again.
            toggle.performClick();
            tab(call, "Notes").performClick();
            // With sync off, picking Notes adds nothing. Turning sync on syncs the tab shown,
            // Notes, making two entries, and picking Whiteboard adds a third, giving [board,
            // notes, board].
            toggle.performClick();
            waitFor(() -> synced.size() == 2);
            tab(call, "Whiteboard").performClick();
            waitFor(() -> synced.size() == 3);
            assertEquals(List.of(board, notes, board), synced);

            // A tab the patient syncs is picked on the doctor's grid.
            tablet.getMeta().syncTab(notes, ActiveTabType.PLUGIN);
            waitFor(() -> tab(call, "Notes").isSelected());
            tablet.release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
        }
    }

    // ---- 6. toasts

    @Test
    public void theViewModelsNotificationsShowAsToasts() throws Exception {
        try (MeetingCall call = MeetingCall.open(true, Preset.host("patient"), Preset.host("doctor"))) {
            inTheGrid(call);
            // Each action of the patient must raise the matching toast on the doctor's screen.
            // Since showedToast looks at all toasts, the waits do not check the order of the
            // toasts.
            call.patient.getChat().sendTextMessage("Good morning, doctor");
            toastShown(call.patientName() + ": Good morning, doctor");
            File cache = call.screen.getCacheDir();
            File image = new File(cache, "swelling.png");
            // The file holds only the bytes written here; what is checked is the toast, not the
            // image.
            Files.write(image.toPath(), new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
            call.patient.getChat().sendImageMessage(Uri.fromFile(image), error -> Unit.INSTANCE);
            toastShown(call.patientName() + ": Shared new image");
            File notes = new File(cache, "notes.txt");
            Files.write(notes.toPath(), "Since Monday".getBytes(StandardCharsets.UTF_8));
            call.patient.getChat().sendFileMessage(Uri.fromFile(notes), error -> Unit.INSTANCE);
            toastShown(call.patientName() + ": Shared new file");
            call.patient.getPolls().create("Better today?", List.of("Yes", "No"), false, false);
            toastShown("New poll created by " + call.patientName());

            // The patient's second device joins and leaves.
            DyteMobileClient second = patientsSecondDevice(call);
            toastShown(call.patientName() + " just joined");
            second.release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
            toastShown(call.patientName() + " left");

            call.standIn.dropSocket(DyteUIKitBuilder.INSTANCE.getMeeting().getLocalUser().getId());
            toastShown("Connection lost. Trying to reconnect...");
            toastShown("Connection restored");
        }
    }

    // ---- 7. leave

    @Test
    public void leaveFromTheBarLeavesTheMeeting() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            // Before Leave is tapped, every visible bar button must be at least 48 dp wide and lie
            // within the screen.
            call.assertBarButtonsFit();
            view(call, R.id.btnBarLeave).performClick();
            leaveThroughTheLeaveView(call);
        }
    }

    @Test
    public void backPressOpensTheLeaveViewWhichLeaves() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            // Back goes through the dispatcher, so the screen's back callback opens the leave
            // view.
            call.screen.getOnBackPressedDispatcher().onBackPressed();
            leaveThroughTheLeaveView(call);
        }
    }

    @Test
    public void aParticipantTheHostRemovesHasTheScreenClosed() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            // States are recorded before the kick so that Removed comes first; the patient finds
            // the doctor by name and removes them.
            List<DyteMeetingState> states = states(call);
            seenByPatient(call, call.myName()).kick();
            theCallEnds(call, states, DyteMeetingState.Removed.INSTANCE);
        }
    }

    @Test
    public void aMeetingThatEndsClosesTheScreen() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            inTheGrid(call);
            List<DyteMeetingState> states = states(call);
            // kickAll from the patient's client must close the doctor's screen with Ended as its
            // first state.
            call.patient.getParticipants().kickAll();
            theCallEnds(call, states, DyteMeetingState.Ended.INSTANCE);
        }
    }
}
