package com.jalteno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalteno.adapter.ExploreDataAdapter2;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.RequestController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;
import com.jalteno.views2.ExploreSearch;
import com.jalteno.views2.ManageSubscriptions;
import com.jalteno.views2.Notifications;
import com.jalteno.views2.PayCoins;
import com.jalteno.views2.RateDoctor;
import com.jalteno.views2.Requests;
import com.jalteno.views2.SessionChat;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Explore, doctor search, profiles, ratings, requests, my doctors or patients and notifications,
 * from the app's start, signed in, against the replacement server. The other party acts from its
 * own device: through the hub or the REST API.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
    /**
     * Shared across tests so each registered username gets a suffix no earlier call in the run has
     * used.
     */
    private static final AtomicInteger next = new AtomicInteger();
    private final Context context = RuntimeEnvironment.getApplication();

    private String register(String role, String field) {
        return register(role, field, "Tess");
    }

    /** Registers and verifies a new user through the app's own sign-up calls; the password is name + "-pw". */
    private String register(String role, String field, String firstname) {
        AppHost.server();
        String name = "ej" + System.nanoTime() % 1000000 + next.incrementAndGet(), email = name + "@example.com";
        AccountController account = new AccountController(context);
        assertTrue(account.createaccount(firstname, "Tee" + name, name, name + "-pw", email, "female", "1990-01-01",
                role, field, "+234800").isStatus());
        // An OTP is sent before checkOTP reads the server's lastCode, so the code checked is the
        // one issued for this email.
        account.sendOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL);
        assertTrue(account.checkOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL, AppHost.server().lastCode()).isStatus());
        return name;
    }

    /** A call to the replacement server from another user's own device. */
    private static String rest(String method, String path, JSONObject body, String username) throws Exception {
        // The password is always username + "-pw", the same one register sets, so rest can act
        // only as users that register created.
        String auth = Base64.getEncoder().encodeToString((username + ":" + username + "-pw").getBytes());
        // body is null for the GET calls in this class.
        return httputils.HttpAction("http://127.0.0.1:8457/" + path, body, method, "Basic " + auth);
    }

    private static void sendRequest(String from, String to) throws Exception {
        rest("POST", "api/request", new JSONObject().put("username", to).put("dermpin", "").put("message", "Add Request"), from);
    }

    private static JSONArray requestsOf(String username) throws Exception {
        // Reads the first page, ten entries, of the user's requests from the response's
        // "collection" array.
        return new JSONObject(rest("GET", "api/user/request?pg=1&sz=10", null, username)).getJSONArray("collection");
    }

    /** A new activated doctor who has approved a new patient's request: {doctor, patient}. */
    private String[] relatedPair() throws Exception {
        // The doctor is activated before the patient sends a request.
        String doctor = register("doctor", "dentist"), patient = register("user", "");
        AppHost.server().activate(doctor, true);
        sendRequest(patient, doctor);
        // A new doctor has only this patient's request, so entry 0 is that request, and the doctor
        // approves it by id.
        rest("PUT", "api/request", new JSONObject().put("id", requestsOf(doctor).getJSONObject(0).getInt("id"))
                .put("isapproved", true), doctor);
        return new String[]{doctor, patient};
    }

    /** Another user's device on the hub: it answers presence checks as the app's service does. */
    private static HubConnection device(String username, String password) throws Exception {
        HubConnection hub = new HubConnection("http://127.0.0.1:8457/");
        String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        // The callback adds the "u" and AUTHORIZATION headers to each request the hub connection
        // makes.
        hub.setCredentials(request -> {
            request.addHeader("u", username);
            request.addHeader("AUTHORIZATION", auth);
        });
        HubProxy proxy = hub.createHubProxy("dermhub");
        // The handler's method name must match the hub message the server sends. It answers each
        // presence check with true back to the asker, so the app shows this user as online.
        proxy.subscribe(new Object() {
            public void recievecheckpresence(String from) {
                proxy.invoke("presence", true, from);
            }
        });
        // get() blocks until the connection has started, so the device is on the hub before the
        // test goes on.
        hub.start(new ServerSentEventsTransport(null)).get();
        return hub;
    }

    /** Home for a signed-in user, with the screens it opened by itself (the narrator) set aside. */
    private static FragmentActivity home(String username) {
        FragmentActivity home = (FragmentActivity) AppHost.startSignedIn(username, username + "-pw");
        // The empty-bodied loop pops every intent the app queued on its own, so a later started()
        // sees only what the test's clicks open.
        AppHost.settle(1500);
        while (started() != null) ;
        return home;
    }

    /** The view of Home's current tab. */
    private static View tab(FragmentActivity home) {
        // The tab is the fragment shown in the mainframe container. Its view is null if no
        // fragment is there.
        return home.getSupportFragmentManager().findFragmentById(R.id.mainframe).getView();
    }

    private static View myDoctorsOrPatientsTab(FragmentActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.BottomNavigation)).setSelectedItemId(R.id.doclist);
        AppHost.settle(1500);
        return tab(home);
    }

    /** The row at position, once the list is laid out as on a screen. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds no view holders until it is measured and laid out, so it is given a
        // 480 by 800 screen first. A position outside the rows that fit returns a null holder, and
        // reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View topDoctorRow(View explore, String username) {
        RecyclerView list = explore.findViewById(R.id.lv_top_doctors);
        List<UserModel> top = ((ExploreDataAdapter2) list.getAdapter()).getUserList();
        // Linear scan over the adapter's user list. If username is absent, get() throws once the
        // index passes the end.
        int at = 0;
        while (!top.get(at).getUsername().equals(username)) at++;
        return row(list, at);
    }

    /** Types into Explore's search box and opens the results, as a person would. */
    private static Activity search(View explore, String text) {
        EditText box = explore.findViewById(R.id.searchEditText);
        box.setText(text);
        // The GO editor action stands in for the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        Activity search = AppHost.follow(1000);
        AppHost.settle(1000);
        return search;
    }

    /** Opens a doctor's profile from a search for the doctor's username. */
    private static Activity profileFromSearch(View explore, String doctor) {
        row(search(explore, doctor).findViewById(R.id.recycleView), 0).findViewById(R.id.button_view_profile).performClick();
        Activity profile = AppHost.follow(1000);
        AppHost.settle(1500);
        return profile;
    }

    private static Intent started() {
        // getNextStartedActivity removes the intent it returns and gives null when the queue is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String startedScreen() {
        return started().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int status(View row) {
        // Compares icons by the drawable resource id each was created from, for example
        // R.drawable.online.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void confirmPopup() {
        // Clicks confirm on the most recently shown popup, then waits for the action it triggers.
        popup().getContentView().findViewById(R.id.button_confirm).performClick();
        AppHost.settle(1000);
    }

    @Test
    public void exploreShowsTopDoctorsPresenceAndUnreadBadge() throws Exception {
        // The device joins the hub before Home opens, so the app's presence check on dr.ada gets
        // an answer.
        HubConnection ada = device("dr.ada", "ada-pass-1");
        try {
            View explore = tab(home(register("user", "")));
            assertEquals("Welcome, Tess", text(explore, R.id.txtWelcome));
            // A plain new patient has the grey_400 outline around the profile image.
            assertEquals(context.getColor(R.color.grey_400), ((CardView) explore.findViewById(R.id.profile_image_outer_container))
                    .getCardBackgroundColor().getDefaultColor());
            View row = topDoctorRow(explore, "dr.ada");
            assertEquals("Dr. Ada Obi", text(row, R.id.tv_name));
            // Polls up to 50 times at 100 ms, about five seconds, until the row shows the online
            // icon.
            for (int i = 0; i < 50 && status(topDoctorRow(explore, "dr.ada")) != R.drawable.online; i++) AppHost.settle(100);
            assertEquals(R.drawable.online, status(topDoctorRow(explore, "dr.ada")));
            // The hot badge stays hidden until a notification arrives. A "new_request" push then
            // has to show it.
            assertEquals(View.INVISIBLE, explore.findViewById(R.id.iv_hot).getVisibility());
            OneSignal.receiveNotification(context, 11, "New request", "Someone sent you a request",
                    new JSONObject().put("type", "new_request"));
            AppHost.settle(300);
            assertEquals(View.VISIBLE, explore.findViewById(R.id.iv_hot).getVisibility());
            explore.findViewById(R.id.notification_bell).performClick();
            assertEquals(Notifications.class.getName(), startedScreen());
        } finally {
            ada.stop();
        }
    }

    @Test
    public void subscriberGetsThePremiumOutline() throws Exception {
        String patient = register("user", "");
        // The REST login is needed only for the user's numeric id, which the subscription prepare
        // call takes.
        long id = new JSONObject(rest("POST", "api/account/login", new JSONObject().put("username", patient)
                .put("password", patient + "-pw"), patient)).getJSONObject("PayLoad").getLong("id");
        // Subscription flow run as the patient: prepare an invoice for plan 1, get the gateway
        // reference, mark it paid on the server, then verify. All of it happens before Home opens,
        // so Explore loads with the subscription in place.
        long invoice = new JSONObject(rest("POST", "api/user/" + id + "/subscription/1/prepare", new JSONObject(), patient))
                .getJSONObject("PayLoad").getLong("invid");
        String reference = new JSONObject(rest("GET", "api/gateway/paystack/get-access-code/" + invoice, null, patient))
                .getJSONObject("data").getString("reference");
        AppHost.server().markPaid(reference);
        rest("GET", "api/gateway/paystack/verify/" + reference, null, patient);
        View explore = tab(home(patient));
        assertEquals(context.getColor(R.color.premium_subscription), ((CardView) explore.findViewById(R.id.profile_image_outer_container))
                .getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void searchBoxAndSpecialtyTilesFindDoctors() {
        View explore = tab(home(register("user", "")));
        String shown = AppHost.texts(search(explore, "Chioma Eze"));
        // The shown text is passed as the assert message, so a failure prints what the screen
        // held.
        assertTrue(shown, shown.contains("1 practitioner(s) found.") && shown.contains("Dr. Chioma Eze"));
        ((GridView) explore.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        Activity search = AppHost.follow(1000);
        AppHost.settle(1000);
        shown = AppHost.texts(search);
        assertTrue(shown, shown.contains("Search: General") && shown.contains("Dr. Ada Obi") && !shown.contains("Chioma"));
    }

    @Test
    public void emptySearchIsRefusedAndSearchWithNoMatchSaysSo() {
        View explore = tab(home(register("user", "")));
        ((EditText) explore.findViewById(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("The search cannot be empty", ShadowToast.getTextOfLatestToast());
        // A refused empty search opens no screen, so the queue stays empty.
        assertNull(started());
        Activity search = search(explore, "nobodyatall");
        assertEquals("0 practitioner(s) found. Try refining your search criteria.",
                text(search.getWindow().getDecorView(), R.id.tv_search_result));
    }

    @Test
    public void searchPagesOnScrollAndStopsAtTheLastPage() {
        // Six doctors share one generated first name, so a search for it matches exactly these
        // six.
        String common = "Page" + System.nanoTime() % 100000;
        for (int i = 0; i < 6; i++) AppHost.server().activate(register("doctor", "therapist", common), true);
        RecyclerView list = search(tab(home(register("user", ""))), common).findViewById(R.id.recycleView);
        // The first page holds 5 of the 6.
        assertEquals(5, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            row(list, 0);
            // Each scroll past the end asks for more. The first loads the sixth doctor, and the
            // second still shows 6, so no request goes past the last page.
            list.scrollBy(0, 5000);
            AppHost.settle(1000);
            assertEquals(6, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void profileShowsItsTabsAndOpensChatFeeGateAndSubscriptions() throws Exception {
        String patient = register("user", "");
        // The profile's expected field and clinic texts for doctor 1 come from the API, so the
        // asserts hard-code no values.
        JSONObject info = new JSONObject(rest("GET", "api/doctor/1/info", null, patient)).getJSONObject("user");
        JSONObject clinic = new JSONObject(rest("GET", "api/doctor/1/clinic", null, patient));
        View explore = tab(home(patient));
        topDoctorRow(explore, "dr.ada").findViewById(R.id.button_view_profile).performClick();
        FragmentActivity profile = (FragmentActivity) AppHost.follow(1000);
        AppHost.settle(1500);
        assertTrue(AppHost.texts(profile).contains("• \t " + info.getString("field")));
        ViewPager2 pager = profile.findViewById(R.id.view_pager);
        pager.setCurrentItem(1, false);
        AppHost.settle(1000);
        assertTrue(AppHost.texts(profile).contains(clinic.getString("clinic_name") + "\nAddress\n" + clinic.getString("clinic_address")));
        pager.setCurrentItem(2, false);
        AppHost.settle(1000);
        // "f2" is the tag ViewPager2's fragment adapter gives the page at position 2. A hidden
        // shimmer means the feedback list finished loading.
        assertEquals(View.GONE, profile.getSupportFragmentManager().findFragmentByTag("f2").getView()
                .findViewById(R.id.shimmer_result).getVisibility());
        while (started() != null) ;
        profile.findViewById(R.id.btn_openchat).performClick();
        assertEquals(SessionChat.class.getName(), startedScreen());
        profile.findViewById(R.id.btn_vidcall).performClick();
        // The video call button opens PayCoins rather than a call.
        assertEquals(PayCoins.class.getName(), startedScreen());
        profile.findViewById(R.id.livhouse_status).performClick();
        // The subscription badge asks for confirmation in a popup before it opens
        // ManageSubscriptions.
        confirmPopup();
        assertEquals(ManageSubscriptions.class.getName(), startedScreen());
    }

    @Test
    public void ratingADoctorShowsTheReviewInFeedbacks() throws Exception {
        String doctor = register("doctor", "dentist");
        AppHost.server().activate(doctor, true);
        Activity profile = profileFromSearch(tab(home(register("user", ""))), doctor);
        ((ViewPager2) profile.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        AppHost.settle(1000);
        View feedbacks = ((FragmentActivity) profile).getSupportFragmentManager().findFragmentByTag("f2").getView();
        feedbacks.findViewById(R.id.button_action).performClick();
        // started() pops the RateDoctor intent, which is then launched by hand. The same intent is
        // later passed to receiveResult so the profile's result handling matches it.
        Intent rate = started();
        Activity rating = AppHost.launch(RateDoctor.class, rate);
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4f);
        ((EditText) rating.findViewById(R.id.txt_review)).setText("Clear and kind");
        rating.findViewById(R.id.button_action).performClick();
        AppHost.settle(1000);
        // A submitted rating closes the screen. Its result intent is handed back to the profile
        // below.
        assertTrue(rating.isFinishing());
        shadowOf(profile).receiveResult(rate, Activity.RESULT_OK, shadowOf(rating).getResultIntent());
        AppHost.settle(300);
        assertEquals(1, ((RecyclerView) feedbacks.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        assertTrue(AppHost.texts(profile).contains("Clear and kind"));
        // The doctor id is read from the rate intent's "user_id" extra, with -1 if it is missing,
        // and the first stored rating is compared with what was typed.
        JSONObject stored = new JSONObject(rest("GET", "api/doctor/" + rate.getIntExtra("user_id", -1) + "/rating", null, doctor))
                .getJSONArray("collection").getJSONObject(0);
        assertEquals(4.0, stored.getDouble("rating"), 0);
        assertEquals("Clear and kind", stored.getString("review"));
    }

    @Test
    public void doctorInfoTabSendsARequest() throws Exception {
        String doctor = register("doctor", "dentist");
        AppHost.server().activate(doctor, true);
        profileFromSearch(tab(home(register("user", ""))), doctor).findViewById(R.id.panel_send_request).performClick();
        AppHost.settle(1000);
        // Example of the expected text: register's default first name "Tess" and last name "Tee" +
        // username give "Tess Teeej6789013".
        assertEquals("Your request has been sent to Tess Tee" + doctor, text(popup().getContentView(), R.id.tv_message));
        // The doctor's first page of requests holds exactly the one just sent.
        assertEquals(1, requestsOf(doctor).length());
    }

    @Test
    public void doctorSeesAPatientsInfoAndSendsARequest() throws Exception {
        String[] pair = relatedPair();
        View patients = myDoctorsOrPatientsTab(home(pair[0]));
        // Row 0 is the only patient, the one relatedPair approved.
        row(patients.findViewById(R.id.recycleView), 0).findViewById(R.id.grid_container_doc_patient_list).performClick();
        Activity profile = AppHost.follow(1000);
        AppHost.settle(1000);
        assertTrue(AppHost.texts(profile).contains("Patient info"));
        profile.findViewById(R.id.panel_send_request).performClick();
        AppHost.settle(1000);
        assertEquals("Your request has been sent to Tess Tee" + pair[1], text(popup().getContentView(), R.id.tv_message));
    }

    @Test
    public void doctorAcceptsARequestWhichCannotBeAnsweredTwice() throws Exception {
        String doctor = register("doctor", "dentist"), first = register("user", ""), second = register("user", "");
        AppHost.server().activate(doctor, true);
        sendRequest(first, doctor);
        sendRequest(second, doctor);
        FragmentActivity home = home(doctor);
        ((NavigationView) home.findViewById(R.id.nav_patient_view)).getMenu().performIdentifierAction(R.id.nav_request, 0);
        Activity requests = AppHost.follow(1000);
        AppHost.settle(1000);
        RecyclerView list = requests.findViewById(R.id.records);
        assertEquals(3, list.getAdapter().getItemCount());   // a month header and two requests
        // Row 1, just under the header, holds the second sender's request.
        assertEquals("Tess Tee" + second, text(row(list, 1), R.id.txt_header));
        row(list, 1).findViewById(R.id.button_accept_request).performClick();
        AppHost.settle(1000);
        // After acceptance the same row's header text changes to say so.
        assertEquals("You accepted Tess Tee" + second + "'s request", text(row(list, 1), R.id.txt_header));
        assertTrue(rest("GET", "api/user/patients", null, doctor).contains(second));
        // A second answer is sent through the app's own RequestController, with the request id
        // taken from the second patient's side, and the server has to refuse it.
        ActionResponseModel again = new RequestController(context).respondtorequest(requestsOf(second).getJSONObject(0).getInt("id"), false);
        assertFalse(again.isStatus());
        assertEquals("This request has already been answered", again.getMessage());
    }

    @Test
    public void patientRemovesADoctor() throws Exception {
        String[] pair = relatedPair();
        View doctors = myDoctorsOrPatientsTab(home(pair[1]));
        assertEquals("Dr. Tess Tee" + pair[0], text(row(doctors.findViewById(R.id.recycleView), 0), R.id.tv_doctor_list_name));
        row(doctors.findViewById(R.id.recycleView), 0).findViewById(R.id.button_delete_doctor).performClick();
        confirmPopup();
        // The server returns an empty JSON array once the patient has no doctors.
        assertEquals("[]", rest("GET", "api/user/doctors", null, pair[1]));
    }

    @Test
    public void doctorRemovesAPatient() throws Exception {
        String[] pair = relatedPair();
        View patients = myDoctorsOrPatientsTab(home(pair[0]));
        row(patients.findViewById(R.id.recycleView), 0).findViewById(R.id.button_delete_doctor).performClick();
        confirmPopup();
        // The doctor's list of patients is empty after the removal.
        assertEquals("[]", rest("GET", "api/user/patients", null, pair[0]));
    }

    @Test
    public void emptyDoctorListOffersTheSearch() {
        View doctors = myDoctorsOrPatientsTab(home(register("user", "")));
        // A user with no doctors sees a message, and its button opens the search screen.
        assertEquals("No doctors yet", text(doctors, R.id.tv_message));
        doctors.findViewById(R.id.button_retry).performClick();
        assertEquals(ExploreSearch.class.getName(), startedScreen());
    }

    @Test
    public void tappedNotificationIsMarkedReadAndOpensItsTarget() throws Exception {
        FragmentActivity home = home(register("user", ""));
        // The notification arrives before the bell is tapped, so the Notifications list has it in
        // row 0.
        OneSignal.receiveNotification(context, 12, "New request", "Someone sent you a request",
                new JSONObject().put("type", "new_request"));
        tab(home).findViewById(R.id.notification_bell).performClick();
        Activity notifications = AppHost.follow(1000);
        AppHost.settle(500);
        View row = row(notifications.findViewById(R.id.recycleView), 0);
        assertEquals("Someone sent you a request", text(row, R.id.tv_notification_body));
        row.findViewById(R.id.notification_layout).performClick();
        assertEquals(Requests.class.getName(), startedScreen());
        // Opening the notification marks it read, so no unread notifications remain.
        assertTrue(new AccountController(context).getunreadnotifications().isEmpty());
    }
}
