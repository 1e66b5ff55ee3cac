/*
 * Drives the health features end to end under Robolectric. Each test signs a user in through
 * AppHost, opens a screen from Home's navigation drawer or launches it directly with the extras
 * another screen would pass, then clicks views and checks both the UI and what the controllers
 * store locally or on the server. The helpers newUser, home and open are meant to run in that
 * order: open needs the Home that home returns, and home signs in with the credentials newUser
 * registered. Background work such as uploads, server loads and dialogs is waited on through
 * await, which idles the main looper until a condition holds.
 */
package com.jalteno;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.BMIController;
import com.jalteno.controllers.CertificationController;
import com.jalteno.controllers.SessionController;
import com.jalteno.controllers.SymptomCheckerController;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.CertificationModel;
import com.jalteno.models.CertificationUploadProgressState;
import com.jalteno.models.DiseaseProbabilityModel;
import com.jalteno.views2.About;
import com.jalteno.views2.AddCertification;
import com.jalteno.views2.AutoResponder;
import com.jalteno.views2.BMIChecker;
import com.jalteno.views2.Certifications;
import com.jalteno.views2.ExploreSearch;
import com.jalteno.views2.Home;
import com.jalteno.views2.PhotoViewer;
import com.jalteno.views2.PrescriptionRecord;
import com.jalteno.views2.PrescriptionView;
import com.jalteno.views2.SymptomChecker;
import com.jalteno.views2.ViewCertification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Certifications, prescriptions and the health tools, each from Home. */
@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {
    /**
     * The one Application behind every controller, DBAdapter, content resolver registration and
     * started-activity check in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Registers a user with a verified email, as the sign-up screens would. */
    private String newUser(String role) {
        // The server is reached before any account call, and the OTP check below reads the last
        // code it issued.
        AppHost.server();
        // The role's first letter, an h and the nanosecond clock make each username unique, e.g.
        // doctor gives dh followed by the clock digits. The email is built from that name, and the
        // password is pass- plus the name, so callers rebuild it the same way when signing in.
        String name = role.charAt(0) + "h" + System.nanoTime(), email = name + "@mail.test";
        AccountController account = new AccountController(app);
        // The phone number is 0803 plus the last seven characters of the name, which come from the
        // clock digits, so every registered user gets a different eleven-character number.
        assertTrue(account.createaccount("Nkem", "Eze", name, "pass-" + name, email, "female", "01/01/1990", role,
                "Dermatology", "0803" + name.substring(name.length() - 7)).isStatus());
        // Verification follows the screens' order: an email OTP is sent first, then checked with
        // the code the test server last issued, so the account counts as verified.
        account.sendOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL);
        assertTrue(account.checkOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL, AppHost.server().lastCode()).isStatus());
        return name;
    }

    private Home home(String username, String password) {
        // Signs in and expects Home as the landing screen; the cast fails if sign-in lands
        // anywhere else.
        Home home = (Home) AppHost.startSignedIn(username, password);
        // Drains every activity Home started by itself, so later started-activity checks only see
        // what the test triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Home's own prompts are not followed here.
        }
        return home;
    }

    /** Picks an item from Home's drawer and follows the screen it opens. */
    private Activity open(Home home, int item) {
        // The listener is called directly with the drawer's menu item instead of clicking the
        // drawer, and the screen it starts is handed back by AppHost.follow.
        NavigationView nav = home.findViewById(R.id.nav_patient_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
        return AppHost.follow(3000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static RecyclerView list(Activity activity, int id) {
        // Measuring and laying out the list in a 1080 by 1920 box binds its visible rows, so
        // findViewHolderForAdapterPosition can return them. Call this again after the data changes
        // to see the rebound rows.
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Adds a certification with one picture through AddCertification, and waits for its upload. */
    private void addCertification(Activity certifications, String name) throws Exception {
        // The add button starts AddCertification, which the following fields are filled on.
        certifications.findViewById(R.id.add_certification).performClick();
        AddCertification add = (AddCertification) AppHost.follow(3000);
        type(add, R.id.editText_name, name);
        type(add, R.id.editText_description, "Skin surgery");
        type(add, R.id.editText_issuer, "West African College of Surgeons");
        type(add, R.id.editText_dateissued, "12/03/2019");
        // Tapping the picture field starts an activity for result. The test answers it itself with
        // a 40 by 30 PNG, served from a content URI made unique by the clock through the shadow
        // content resolver, as a gallery pick would.
        add.findViewById(R.id.txt_tap_to_add_picture).performClick();
        ShadowActivity shadow = shadowOf(add);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri uri = Uri.parse("content://gallery.test/pictures/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Pops one started activity off the queue after the result is delivered, keeping it out of
        // later follow calls.
        shadowOf(app).getNextStartedActivity();
        add.findViewById(R.id.btn_save).performClick();
        // Saving uploads in the background, so the helper polls the signed-in user's locally
        // stored certifications until the one with this name has left the uploading state. It
        // returns whether the upload ended well or failed, which is what
        // failedUploadIsRetriedFromTheList relies on.
        await(() -> {
            for (CertificationModel c : new CertificationController(app).getOfflineCertifications(
                    new DBAdapter(app).getuser().getServerid())) {
                if (name.equals(c.getName()) && c.getUploadProgressState() != CertificationUploadProgressState.UPLOADING_PROGRESS_STATE) {
                    return true;
                }
            }
            return false;
        });
        // The add screen finishes itself once the save is done.
        assertTrue(add.isFinishing());
    }

    /** Idles the main looper until the condition holds, for up to thirty seconds. */
    private static void await(BooleanSupplier condition) {
        // Settles the looper in short steps until the condition is true or thirty seconds pass,
        // then settles once more so UI updates posted just after the condition turned true are
        // applied. A timeout does not fail here; the caller's assertions catch it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.settle(100);
        }
        AppHost.settle(300);
    }

    @Test
    public void ownCertificationIsAddedUploadedAndDeleted() throws Exception {
        String doctor = newUser("doctor");
        // Doctors get a Certifications entry in the drawer; a newly registered doctor starts with
        // an empty list.
        Activity certifications = open(home(doctor, "pass-" + doctor), R.id.nav_certifications);
        assertEquals(Certifications.class, certifications.getClass());
        addCertification(certifications, "Surgery licence");

        // The list is laid out only after the upload, so its single row is bound in its finished
        // state.
        RecyclerView list = list(certifications, R.id.recycleView);
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        // A finished upload shows neither the progress bar nor the retry label on its row, and the
        // server then lists the certification under the doctor's id.
        assertEquals(View.GONE, item.findViewById(R.id.progress_upload).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.tv_tryag).getVisibility());
        CertificationController controller = new CertificationController(app);
        List<CertificationModel> online = controller.getOnlineCertifications(controller.getU().getServerid());
        assertEquals("Surgery licence", online.get(0).getName());

        // A long press opens an options dialog. Its first entry is picked, and the positive button
        // of the confirmation dialog that follows approves the deletion.
        item.performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = options.getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background; the row has to go from the list and the
        // certification from the server.
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(controller.getOnlineCertifications(controller.getU().getServerid()).isEmpty());
    }

    @Test
    public void failedUploadIsRetriedFromTheList() throws Exception {
        String doctor = newUser("doctor");
        Activity certifications = open(home(doctor, "pass-" + doctor), R.id.nav_certifications);
        // With the server stopped the upload fails. It is restarted in finally so that later tests
        // still reach it even if the helper throws.
        AppHost.server().stop();
        try {
            addCertification(certifications, "Laser licence");
        } finally {
            AppHost.server().start(8457);
        }
        RecyclerView list = list(certifications, R.id.recycleView);
        // A failed upload keeps its row and shows the retry label.
        View retry = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_tryag);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Clicking the container of a failed row retries the upload; the test then waits on the
        // controller's uploading flag.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        await(() -> !new CertificationController(app).getIsUploading());
        // Laid out again so the rebound row shows the new state.
        list = list(certifications, R.id.recycleView);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_tryag).getVisibility());
        CertificationController controller = new CertificationController(app);
        assertEquals("Laser licence", controller.getOnlineCertifications(controller.getU().getServerid()).get(0).getName());
    }

    @Test
    public void certificationOpensWithItsFilesAndAFileInPhotoViewer() throws Exception {
        String doctor = newUser("doctor");
        Home home = home(doctor, "pass-" + doctor);
        // The certification is added from one Certifications screen; the drawer then opens a
        // second one, which has to load the stored list itself.
        addCertification(open(home, R.id.nav_certifications), "Wound care");
        Activity certifications = open(home, R.id.nav_certifications);
        await(() -> list(certifications, R.id.recycleView).getAdapter().getItemCount() == 1);
        list(certifications, R.id.recycleView).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.container).performClick();
        Activity view = AppHost.follow(3000);
        assertEquals(ViewCertification.class, view.getClass());
        // The issuer typed in addCertification shows once the certification's details have loaded.
        await(() -> AppHost.texts(view).contains("West African College of Surgeons"));
        RecyclerView files = list(view, R.id.gallery);
        assertEquals(1, files.getAdapter().getItemCount());
        // Waits until the thumbnail has a click listener before clicking it, since a click without
        // a listener starts nothing.
        await(() -> files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_profile).hasOnClickListeners());
        files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_profile).performClick();
        assertEquals(PhotoViewer.class, AppHost.follow(3000).getClass());
    }

    @Test
    public void anotherDoctorsCertificationsListAndOpen() {
        // A signed-in user is still needed, though the list shown belongs to another doctor.
        String doctor = newUser("doctor");
        home(doctor, "pass-" + doctor);
        // The extras ProfileView hands on for dr.ada.
        Intent intent = new Intent(app, Certifications.class).putExtra("servid", 1).putExtra("firstname", "Ada")
                .putExtra("lastname", "Obi").putExtra("username", "dr.ada").putExtra("rolename", "doctor");
        // Launched directly with those extras instead of through the drawer.
        Activity certifications = AppHost.launch(Certifications.class, intent);
        await(() -> list(certifications, R.id.recycleView).getAdapter().getItemCount() == 1);
        RecyclerView list = list(certifications, R.id.recycleView);
        // On another doctor's list the add button is hidden.
        assertEquals(View.GONE, certifications.findViewById(R.id.add_certification).getVisibility());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        Activity view = AppHost.follow(3000);
        // The issuer text comes from dr.ada's certification as the server holds it.
        await(() -> AppHost.texts(view).contains("Medical and Dental Council of Nigeria"));
        assertTrue(AppHost.texts(view).contains("Medical and Dental Council of Nigeria"));
    }

    @Test
    public void prescriptionsListByMonthAndOneShowsItsMedicinesAndExportsItsPdf() throws Exception {
        // Opens emeka's prescription list from the drawer.
        Activity records = open(home("emeka", "emeka-pass-4"), R.id.nav_prescription);
        assertEquals(PrescriptionRecord.class, records.getClass());
        // Expects two rows for this account: a month heading at position 0 and a prescription at
        // position 1, whose content is clicked to open it.
        await(() -> list(records, R.id.table).getAdapter() != null && list(records, R.id.table).getAdapter().getItemCount() == 2);
        RecyclerView list = list(records, R.id.table);
        assertEquals("March 2024", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_txt)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content).performClick();
        PrescriptionView view = (PrescriptionView) AppHost.follow(3000);
        await(() -> AppHost.texts(view).contains("Paracetamol"));
        String texts = AppHost.texts(view);
        // The opened prescription shows the doctor's and the patient's names and its number.
        assertTrue(texts.contains("Ada") && texts.contains("Emeka") && texts.contains("Prescription #201"));
        View medicine = list(view, R.id.itemList).findViewHolderForAdapterPosition(0).itemView;
        // Each medicine row shows its schedule and timing as selected spinner items.
        assertEquals("3 times daily", ((Spinner) medicine.findViewById(R.id.scheduleSpinner)).getSelectedItem());
        assertEquals("after", ((Spinner) medicine.findViewById(R.id.timingSpinner)).getSelectedItem());

        // Export asks for a save location with ACTION_CREATE_DOCUMENT. The test answers with a URI
        // whose output stream it captured, and the written bytes must begin with the PDF header.
        // ISO-8859-1 maps each byte to one character, so the binary file decodes without loss.
        view.findViewById(R.id.btn_export).performClick();
        ShadowActivity shadow = shadowOf(view);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents.test/prescription.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(saved.toString("ISO-8859-1").startsWith("%PDF"));
    }

    /** A prescription opened from a chat message before any list stored it comes from the server. */
    @Test
    public void prescriptionNotYetStoredLoadsFromTheServer() {
        // Only logs in through the controller and starts the service, without opening Home or a
        // list, so the prescription must be fetched by its server_id.
        AppHost.server();
        assertTrue(new AccountController(app).login("emeka", "emeka-pass-4").getResponseModel().isStatus());
        AppHost.startService();
        Activity view = AppHost.launch(PrescriptionView.class, new Intent(app, PrescriptionView.class).putExtra("server_id", 201L));
        await(() -> AppHost.texts(view).contains("Paracetamol"));
        // Both of the prescription's medicines are listed once it has loaded.
        assertEquals(2, list(view, R.id.itemList).getAdapter().getItemCount());
    }

    @Test
    public void doctorSavesTheAutomaticReplyWhichAnswersPatients() throws Exception {
        // The patient is registered first so it can message the doctor at the end.
        String patient = newUser("user");
        String doctor = newUser("doctor");
        Home home = home(doctor, "pass-" + doctor);
        Activity responder = open(home, R.id.nav_auto_responder);
        assertEquals(AutoResponder.class, responder.getClass());
        // Waits for the save button to be enabled before typing, and again after saving as the
        // sign that the save has finished.
        await(() -> responder.findViewById(R.id.btn_save).isEnabled());
        type(responder, R.id.txtauto_response, "I am in surgery until 4pm");
        ((CompoundButton) responder.findViewById(R.id.auto_responder_enabled)).setChecked(true);
        responder.findViewById(R.id.btn_save).performClick();
        await(() -> responder.findViewById(R.id.btn_save).isEnabled());

        // The reply is stored on the server and shown again, text and switch, when the screen is
        // reopened.
        assertEquals("I am in surgery until 4pm", new SessionController(app).getOnlineAutoResponse().getMessage());
        Activity again = open(home, R.id.nav_auto_responder);
        await(() -> again.findViewById(R.id.btn_save).isEnabled());
        assertEquals("I am in surgery until 4pm", ((EditText) again.findViewById(R.id.txtauto_response)).getText().toString());
        assertTrue(((CompoundButton) again.findViewById(R.id.auto_responder_enabled)).isChecked());

        // A second client from ChatJobsTest signs in as the patient and messages the doctor.
        ChatJobsTest.Device phone = new ChatJobsTest.Device(new String[]{patient, "pass-" + patient, "", ""});
        phone.say(new String[]{doctor}, "Are you free today?");
        // The automatic reply comes back as a recievemessage event whose message object carries
        // the text in msg.
        JSONObject reply = new JSONObject(phone.await("recievemessage")).getJSONObject("message");
        assertEquals("I am in surgery until 4pm", reply.getString("msg"));
    }

    @Test
    public void bmiIsShownWithItsCategoryStoredAndSynced() {
        String patient = newUser("user");
        Activity bmi = open(home(patient, "pass-" + patient), R.id.nav_bmi_calculator);
        assertEquals(BMIChecker.class, bmi.getClass());
        // 1.75 and 70 give 70 / 1.75² = 70 / 3.0625 ≈ 22.857, shown and stored as 22.9, which
        // falls in the healthy range.
        type(bmi, R.id.txt_height, "1.75");
        type(bmi, R.id.txt_weight, "70");
        bmi.findViewById(R.id.button_check).performClick();
        // Waits until the reading has been stored with is_synced = 1, meaning the server has it.
        await(() -> !new DBAdapter(app).getBMI("is_synced = 1").isEmpty());
        assertEquals("22.9", ((TextView) bmi.findViewById(R.id.txt_value)).getText().toString());
        assertEquals("You are healthy", ((TextView) bmi.findViewById(R.id.txt_result_message)).getText().toString());
        assertEquals(22.9, new DBAdapter(app).getBMI("is_synced = 1").get(0).getBmiValue(), 0.001);
    }

    @Test
    public void bmiCategoriesMeetAtTheirBounds() {
        // A null second argument is enough for getCategory. Each pair of checks pins one edge:
        // 18.5 is still underweight, 18.6 and 24.9 are healthy, 25.0 to 29.9 overweight and 30.0
        // obese.
        BMIController bmi = new BMIController(app, null);
        assertEquals(BMIController.BMI_CATEGORY.UNDER_WEIGHT, bmi.getCategory(18.5));
        assertEquals(BMIController.BMI_CATEGORY.HEALTHY, bmi.getCategory(18.6));
        assertEquals(BMIController.BMI_CATEGORY.HEALTHY, bmi.getCategory(24.9));
        assertEquals(BMIController.BMI_CATEGORY.OVERWEIGHT, bmi.getCategory(25.0));
        assertEquals(BMIController.BMI_CATEGORY.OVERWEIGHT, bmi.getCategory(29.9));
        assertEquals(BMIController.BMI_CATEGORY.OBESE, bmi.getCategory(30.0));
    }

    @Test
    public void pregnancyCheckerQuizGivesAChanceAndLeadsToDoctors() {
        String patient = newUser("user");
        Activity checker = open(home(patient, "pass-" + patient), R.id.nav_pregnancy_checker);
        assertEquals(SymptomChecker.class, checker.getClass());
        Button next = checker.findViewById(R.id.button_positive);
        // The button reads Start quiz once the questions have loaded, then moves one question per
        // click until it reads See results.
        await(() -> "Start quiz".contentEquals(next.getText()));
        next.performClick();
        int questions = 0;
        while (!"See results".contentEquals(next.getText())) {
            next.performClick();
            questions++;
        }
        // Four clicks after the first question make five questions, the same count stored offline
        // and checked at the end.
        assertEquals(4, questions);
        // Pressing See results shows the result panel; with the questions passed through as they
        // stand, the quiz gives a 100% chance.
        next.performClick();
        await(() -> checker.findViewById(R.id.result_content).getVisibility() == View.VISIBLE);
        assertEquals("100% chance of pregnancy", ((TextView) checker.findViewById(R.id.txt_result_message)).getText().toString());
        // The same button then leads to ExploreSearch with pregnancy as the immediate search.
        next.performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ExploreSearch.class.getName(), search.getComponent().getClassName());
        assertEquals("pregnancy", search.getStringExtra("intent_immediate_search"));
        assertEquals(5, new SymptomCheckerController(app).getOfflinePregnancySymptomQuiz().size());
    }

    @Test
    public void generalCheckerShowsItsDisclaimerAndEachConditionsChance() {
        AppHost.startSignedIn("emeka", "emeka-pass-4");
        // Launched without the drawer's extras, the checker runs the general quiz and shows the
        // disclaimer from resources.
        Activity checker = AppHost.launch(SymptomChecker.class, new Intent(app, SymptomChecker.class));
        assertEquals(app.getString(R.string.disclaimer), ((TextView) checker.findViewById(R.id.txt_disclaimer)).getText().toString());
        Button next = checker.findViewById(R.id.button_positive);
        await(() -> "Start quiz".contentEquals(next.getText()));
        next.performClick();
        while (!"See results".contentEquals(next.getText())) {
            next.performClick();
        }
        next.performClick();
        await(() -> checker.findViewById(R.id.result_content).getVisibility() == View.VISIBLE);
        // Each condition gets its own line with its chance, joined by newlines.
        assertEquals("Malaria: 100% chance\nCommon cold: 100% chance\nFood poisoning: 100% chance",
                ((TextView) checker.findViewById(R.id.txt_result_message)).getText().toString());
    }

    @Test
    public void symptomCheckerBackStepsToThePreviousQuestionThenCloses() {
        String patient = newUser("user");
        Activity checker = open(home(patient, "pass-" + patient), R.id.nav_pregnancy_checker);
        // Next twice then back twice walks back to the first question. On the first question back
        // turns into Close, and one more press finishes the screen.
        Button next = checker.findViewById(R.id.button_positive), back = checker.findViewById(R.id.button_negative);
        TextView question = checker.findViewById(R.id.tv_question);
        await(() -> "Start quiz".contentEquals(next.getText()));
        next.performClick();
        String first = question.getText().toString();
        next.performClick();
        String second = question.getText().toString();
        next.performClick();
        back.performClick();
        assertEquals(second, question.getText().toString());
        back.performClick();
        assertEquals(first, question.getText().toString());
        assertEquals(app.getString(R.string.close), back.getText().toString());
        back.performClick();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void unansweredQuizGivesNoChance() {
        // Only logs in, without opening the checker, and evaluates the quiz as fetched from the
        // server, with no answers given.
        AppHost.server();
        assertTrue(new AccountController(app).login("emeka", "emeka-pass-4").getResponseModel().isStatus());
        SymptomCheckerController controller = new SymptomCheckerController(app);
        List<DiseaseProbabilityModel> result = controller.evaluatePregnancyQuiz(controller.getOnlinePregnancySymptomQuiz()).getPayLoad();
        // With nothing answered the first probability is exactly zero.
        assertEquals(0.0, result.get(0).getProbability(), 0.0);
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        Activity about = open(home("dr.bayo", "bayo-pass-2"), R.id.nav_about);
        assertEquals(About.class, about.getClass());
        String texts = AppHost.texts(about);
        assertTrue(texts.contains(app.getString(R.string.app_name)));
        // The version is shown as the version name followed by the version code in brackets.
        assertTrue(texts.contains(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
    }
}
