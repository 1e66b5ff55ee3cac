/*
 * Robolectric tests that drive the app's account screens against the StubServer that AppHost
 * gives. They cover sign in, registration with OTP checks, password reset links, sign out,
 * profile, office and bank settings, problem reports, and Home's version and payout gates. A test
 * clicks a control and then calls next(), which drains the application's started-activity queue
 * until the wanted screen appears and launches it through AppHost. newUser makes a fresh account
 * under a random name through AccountController, so tests sharing the server do not collide, and
 * one-time codes are read back with lastCode(). Popups, the server's kept feedback and
 * FileProvider's root cache are reached by reflection, and pickAndCrop registers the Gallery
 * provider under the media authority to answer the image pick.
 */
package com.jalteno;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.HomeController;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;
import com.jalteno.stubserver.StubServer;
import com.jalteno.views.AppLinkReciever;
import com.jalteno.views2.BankAccount;
import com.jalteno.views2.Home;
import com.jalteno.views2.ImageCropper;
import com.jalteno.views2.NewPassword;
import com.jalteno.views2.OfficeSettings;
import com.jalteno.views2.PasswordReset;
import com.jalteno.views2.ProfileSettings;
import com.jalteno.views2.Register;
import com.jalteno.views2.RegisterOption;
import com.jalteno.views2.ReportProblem;
import com.jalteno.views2.SignIn;
import com.jalteno.views2.SplashScreen;
import com.jalteno.views2.SplashScreenSlide;
import com.jalteno.views2.UpdatePrompt;
import com.jalteno.views2.VerifyAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The one password used by newUser and fillRegister, so any account a test makes can be logged
     * into with it.
     */
    private static final String PASSWORD = "secret-pass-1";
    /**
     * The Robolectric application; its shadow holds the queue of started activities and the
     * granted permissions that the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- first run, sign in ----

    @Test
    public void firstRunPagesThroughSlidesToSignIn() {
        // The splash screen moves on by itself, so follow waits up to 3000 ms for the screen it
        // starts.
        AppHost.launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        Activity slides = AppHost.follow(3000);
        assertEquals(SplashScreenSlide.class, slides.getClass());
        ViewPager2 pager = slides.findViewById(R.id.pager);
        // Jumps to the third slide without the smooth scroll, then settles so the page's title is
        // laid out before the text check.
        pager.setCurrentItem(2, false);
        AppHost.settle(300);
        assertTrue(AppHost.texts(slides).contains(app.getResources().getStringArray(R.array.splash_titles)[2]));
        slides.findViewById(R.id.btn_get_started).performClick();
        Activity signIn = AppHost.follow(3000);
        assertEquals(SignIn.class, signIn.getClass());
        // storage is asked for one permission after the other
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(signIn).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow and the result is then delivered by hand, with the
        // request code the activity used, since nothing else calls back into the activity here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn.onRequestPermissionsResult(shadowOf(signIn).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(signIn).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void signInOpensHome() {
        // The trailing space typed below is left out of the expected name, so the check shows the
        // stored username without it.
        String user = newUser("user", true);
        Activity signIn = startSignIn();
        type(signIn, R.id.txt_username, user + " ");
        type(signIn, R.id.txt_password, PASSWORD);
        signIn.findViewById(R.id.btn_login).performClick();
        // next only returns once Home is started, so a failed login ends in an AssertionError
        // after 5 s.
        assertNotNull(next(Home.class));
        assertEquals(user, new DBAdapter(app).getuser().username);
        // later calls sign in with the name as login sent it
        assertNotNull(new HomeController(app).SyncProfileServer());
    }

    @Test
    public void signInShowsWrongPasswordAndEmptyField() {
        Activity signIn = startSignIn();
        // Clicked with both fields empty, so only the required-field error on the username is
        // expected.
        signIn.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((EditText) signIn.findViewById(R.id.txt_username)).getError().toString());
        type(signIn, R.id.txt_username, "emeka");
        type(signIn, R.id.txt_password, "not-the-password");
        signIn.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1500);
        // The message text is the one the screen shows for the server's refusal, and no local sign
        // in may remain afterwards.
        assertTrue(AppHost.texts(signIn).contains("Wrong username or password"));
        assertFalse(new AccountController(app).loggedin());
    }

    // ---- register, verify ----

    @Test
    public void registerVerifiesTheAccount() throws Exception {
        Activity signIn = startSignIn();
        signIn.findViewById(R.id.txt_signup).performClick();
        Activity option = next(RegisterOption.class);
        // This first click comes before a field is chosen. Entry 1 of the spinner is then picked,
        // which is why the account's field is later compared with entry 1 of fields_ids.
        option.findViewById(R.id.button_doctor).performClick();
        ((Spinner) option.findViewById(R.id.drop_down_field)).setSelection(1);
        option.findViewById(R.id.button_doctor).performClick();
        Activity register = next(Register.class);
        // Prefix plus eight UUID characters, for example "reg" and "3f2a9c1b", gives an unused
        // username on the shared server.
        String user = "reg" + UUID.randomUUID().toString().substring(0, 8);
        fillRegister(register, user);
        register.findViewById(R.id.btn_register).performClick();
        Activity verify = next(VerifyAccount.class);
        // Resending issues a new code and disables the resend control, so lastCode afterwards is
        // the code that counts.
        verify.findViewById(R.id.txt_resend_otp).performClick();
        AppHost.settle(1000);
        assertFalse(verify.findViewById(R.id.txt_resend_otp).isEnabled());
        String second = AppHost.server().lastCode();
        // Picks a code that surely differs from the real one: "1111" when the real code is "0000",
        // else "0000".
        typeOtp(verify, second.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.btn_submit).performClick();
        AppHost.settle(1500);
        assertTrue(AppHost.texts(verify).contains(app.getString(R.string.could_not_verify_otp)));
        typeOtp(verify, second);
        verify.findViewById(R.id.btn_submit).performClick();
        AppHost.settle(1500);
        // A successful verification shows a popup whose close button leads to SignIn.
        popupClick(R.id.button_close);
        assertNotNull(next(SignIn.class));
        // Logs in through the controller to read back what the server stored: verified e-mail,
        // doctor role and the chosen field id.
        UserModel signedIn = new AccountController(app).login(user, PASSWORD).getPayLoad();
        assertTrue(signedIn.isEmailVerified());
        assertEquals("doctor", signedIn.rolename);
        assertEquals(app.getResources().getStringArray(R.array.fields_ids)[1], signedIn.getField());
    }

    @Test
    public void registerChecksItsFields() {
        // Launched directly with the registration type extra, bypassing RegisterOption.
        Intent intent = new Intent(app, Register.class).putExtra("registration_type", "user");
        Activity register = AppHost.launch(Register.class, intent);
        // "bad.name" carries a dot, which should raise the special-symbol error; the first name
        // and password are then emptied to raise their errors too.
        fillRegister(register, "bad.name");
        type(register, R.id.txt_firstname, "");
        type(register, R.id.txt_password, "");
        register.findViewById(R.id.btn_register).performClick();
        AppHost.settle(300);
        assertEquals(app.getString(R.string.error_invalid_password), ((EditText) register.findViewById(R.id.txt_password)).getError().toString());
        assertEquals(app.getString(R.string.error_field_required), ((EditText) register.findViewById(R.id.txt_firstname)).getError().toString());
        assertEquals(app.getString(R.string.erroc_cannot_contain_special_symbols), ((EditText) register.findViewById(R.id.txt_username)).getError().toString());
        // No screen may be started when validation fails.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signUpLinkKeepsItsRole() {
        // The role in the link's query must reach the account the server creates, checked by the
        // login below.
        Activity register = link("https://webapp.example/users/register?role=doctor");
        assertEquals(Register.class, register.getClass());
        String user = "lnk" + UUID.randomUUID().toString().substring(0, 8);
        fillRegister(register, user);
        register.findViewById(R.id.btn_register).performClick();
        assertNotNull(next(VerifyAccount.class));
        assertEquals("doctor", new AccountController(app).login(user, PASSWORD).getPayLoad().rolename);
    }

    @Test
    public void homeSendsUnverifiedEmailToVerifyAccountWhereBackSignsOut() {
        // The account's e-mail is left unverified, so Home must send the user on to VerifyAccount.
        String user = newUser("user", false);
        assertEquals(Home.class, AppHost.startSignedIn(user, PASSWORD).getClass());
        Activity verify = next(VerifyAccount.class);
        AppHost.settle(500);
        verify.onBackPressed();
        assertNotNull(next(SignIn.class));
        // Backing out of verification signs out, so no local user remains.
        assertNull(new DBAdapter(app).getuser());
    }

    // ---- forgotten password ----

    @Test
    public void resetLinkSetsANewPassword() throws Exception {
        String user = newUser("user", true);
        Activity signIn = startSignIn();
        signIn.findViewById(R.id.txt_forgot_password).performClick();
        Activity reset = next(PasswordReset.class);
        // Pressing reset with the e-mail empty must give the invalid-e-mail error before anything
        // is sent.
        reset.findViewById(R.id.panel_reset).performClick();
        assertEquals(app.getString(R.string.error_invalid_email), ((EditText) reset.findViewById(R.id.email)).getError().toString());
        type(reset, R.id.email, user + "@example.test");
        reset.findViewById(R.id.panel_reset).performClick();
        AppHost.settle(1500);
        popupClick(R.id.button_close);
        assertTrue(reset.isFinishing());

        // The link carries the reset code the server just issued, read back with lastCode.
        Activity newPassword = link("https://webapp.example/users/user/reset-password?view=2&c=" + AppHost.server().lastCode());
        assertEquals(NewPassword.class, newPassword.getClass());
        AppHost.settle(1000);
        // An empty password is refused on the screen before the code is sent.
        newPassword.findViewById(R.id.panel_reset).performClick();
        assertEquals(app.getString(R.string.error_invalid_password), ((EditText) newPassword.findViewById(R.id.txt_password)).getError().toString());
        type(newPassword, R.id.txt_password, "fresh-pass-2");
        newPassword.findViewById(R.id.panel_reset).performClick();
        AppHost.settle(1500);
        popupClick(R.id.button_close);
        assertNotNull(next(SignIn.class));
        // The new password must work against the server, not only on screen.
        assertTrue(new AccountController(app).login(user, "fresh-pass-2").getResponseModel().isStatus());
    }

    @Test
    public void refusedNewPasswordShowsTheServersMessage() {
        String user = newUser("user", true);
        AccountController account = new AccountController(app);
        // The reset is asked for through the controller so that the code can be spent elsewhere
        // first.
        assertTrue(account.passwordReset(user + "@example.test").isStatus());
        String code = AppHost.server().lastCode();
        Activity newPassword = link("https://webapp.example/users/user/reset-password?view=2&c=" + code);
        AppHost.settle(1000);
        // the code is used up elsewhere before this screen sends it
        assertTrue(account.changePassword(code, "other-pass-3").isStatus());
        type(newPassword, R.id.txt_password, "fresh-pass-2");
        newPassword.findViewById(R.id.panel_reset).performClick();
        AppHost.settle(1500);
        // The toast shows the server's own refusal text.
        assertEquals("Invalid or expired code", ShadowToast.getTextOfLatestToast());
        assertFalse(newPassword.isFinishing());
        // the form is given back: another password can be typed and sent
        assertTrue(newPassword.findViewById(R.id.txt_password).isEnabled());
        assertTrue(newPassword.findViewById(R.id.panel_reset).isClickable());
        assertEquals(View.GONE, newPassword.findViewById(R.id.loading).getVisibility());
        // The screen's password was never applied, so logging in with it must fail.
        assertFalse(account.login(user, "fresh-pass-2").getResponseModel().isStatus());
    }

    @Test
    public void badResetCodeGoesBackToSignIn() {
        // A code the server does not know sends the screen straight back to SignIn, finishing
        // itself.
        Activity newPassword = link("https://webapp.example/users/user/reset-password?view=2&c=bad-code");
        assertEquals(NewPassword.class, newPassword.getClass());
        assertNotNull(next(SignIn.class));
        assertTrue(newPassword.isFinishing());
    }

    // ---- sign out ----

    @Test
    public void signOutFromHomeWipesLocalData() throws Exception {
        // Uses a fixed, already existing account rather than newUser.
        Activity home = AppHost.startSignedIn("emeka", "emeka-pass-4");
        // The logout item is found in the navigation menu and handed to the activity's handler
        // directly, as a tap on it would be.
        MenuItem logout = ((NavigationView) home.findViewById(R.id.nav_patient_view)).getMenu().findItem(R.id.nav_logout);
        ((Home) home).onNavigationItemSelected(logout);
        // Sign out asks for confirmation in a popup first.
        popupClick(R.id.button_confirm);
        assertNotNull(next(SignIn.class));
        assertNull(new DBAdapter(app).getuser());
    }

    @Test
    public void signOutFromProfileSettingsWipesLocalData() {
        Activity settings = signedInScreen(newUser("user", true), ProfileSettings.class);
        // The toolbar's logout action is fed in as a RoboMenuItem with its id.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertNotNull(next(SignIn.class));
        assertNull(new DBAdapter(app).getuser());
    }

    // ---- profile, office, bank ----

    @Test
    public void profileSettingsSavesNamesPhoneAndCroppedPhoto() throws Exception {
        String user = newUser("user", true);
        Activity settings = signedInScreen(user, ProfileSettings.class);
        // The account was made with "+2348031234567", and the field shows the number without its
        // dial code.
        assertEquals("8031234567", ((EditText) settings.findViewById(R.id.txt_phone_number)).getText().toString());
        type(settings, R.id.txt_firstname, "Nneka");
        ((Spinner) settings.findViewById(R.id.drop_down_dial_code)).setSelection(1);
        // With spinner entry 1 chosen, "201234567" is saved as "+233201234567", so that entry
        // carries +233.
        type(settings, R.id.txt_phone_number, "201234567");
        settings.findViewById(R.id.btn_save).performClick();
        AppHost.settle(1500);
        UserModel saved = new AccountController(app).login(user, PASSWORD).getPayLoad();
        assertEquals("Nneka", saved.getFirstname());
        assertEquals("+233201234567", saved.getPhonenumber());

        // Reopened so the photo is picked on a fresh screen.
        settings = signedInScreen(user, ProfileSettings.class);
        settings.findViewById(R.id.img_profile_logo).performClick();
        ImageView photo = pickAndCrop(settings, R.id.img_profile_logo);
        assertCropUploaded(new DBAdapter(app).getuser().getProfilepix(), photo);
    }

    @Test
    public void officeSettingsSavesOfficeAndCroppedLogo() throws Exception {
        String user = newUser("doctor", true);
        OfficeSettings office = signedInScreen(user, OfficeSettings.class);
        type(office, R.id.txt_affiliation, "Obi Clinic");
        type(office, R.id.txt_address, "1 Marina, Lagos");
        // Typed as text, read back from the server as the integer 12.
        type(office, R.id.txt_coin_charge, "12");
        office.findViewById(R.id.btn_save).performClick();
        AppHost.settle(1500);
        assertEquals("Obi Clinic", new AccountController(app).getUserOffice().getCompanyname());
        UserModel doctor = new AccountController(app).login(user, PASSWORD).getPayLoad();
        assertEquals(12, doctor.getCoinCost());

        office = signedInScreen(user, OfficeSettings.class);
        // Called as a click handler with no view, to open the logo's photo dialog.
        office.ChangeProfilePix(null);
        ImageView logo = pickAndCrop(office, R.id.img_office_logo);
        String uploaded = new AccountController(app).getUserOffice().getCompanyprofilepix();
        assertCropUploaded(uploaded, logo);
        // The logo is stored apart from the user's own profile picture.
        assertFalse(uploaded.equals(new DBAdapter(app).getuser().getProfilepix()));
    }

    @Test
    public void bankAccountIsLookedUpSavedAndReloaded() {
        String user = newUser("doctor", true);
        Activity bank = signedInScreen(user, BankAccount.class);
        // Waits for the bank list to load; it must then hold 4 entries.
        AppHost.settle(1500);
        Spinner banks = bank.findViewById(R.id.spinner_banks);
        assertEquals(4, banks.getCount());
        banks.setSelection(2);
        // A full ten-digit number should trigger the name lookup, which is given time to finish.
        type(bank, R.id.txt_account_number, "0123456789");
        AppHost.settle(1500);
        assertEquals("Ada Obi", ((TextView) bank.findViewById(R.id.txt_account_name)).getText().toString());
        bank.findViewById(R.id.btn_save).performClick();
        AppHost.settle(1500);

        // Logs in again before relaunching, so the screen loads the saved account from the server.
        new AccountController(app).login(user, PASSWORD);
        bank = AppHost.launch(BankAccount.class, new Intent(app, BankAccount.class));
        AppHost.settle(1500);
        assertEquals("0123456789", ((TextView) bank.findViewById(R.id.txt_account_number)).getText().toString());
        // The saved bank code is the one the server gives for spinner entry 2.
        assertEquals("058", new AccountController(app).getBankAccount().getBank_code());
    }

    // ---- report a problem ----

    @Test
    public void reportedProblemReachesTheServer() throws Exception {
        Activity report = signedInScreen(newUser("user", true), ReportProblem.class);
        report.findViewById(R.id.btn_submit).performClick();
        // An empty report is refused with a toast and nothing is sent.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.report_cannot_be_empty)));
        // The random suffix makes the message unique among feedback kept from other tests.
        String message = "Chat froze " + UUID.randomUUID();
        type(report, R.id.txt_report, message);
        report.findViewById(R.id.btn_submit).performClick();
        AppHost.settle(1500);
        assertTrue(report.isFinishing());
        assertTrue(feedback().toString().contains(message));
    }

    // ---- Home's gates ----

    @Test
    public void newerMinimumVersionOpensUpdatePromptAndStore() {
        // Raises the server's minimum version; the finally block sets it back to 137, so tests
        // that run afterwards are not held by this gate.
        AppHost.server().minimumVersion(138);
        try {
            Activity home = AppHost.startSignedIn("emeka", "emeka-pass-4");
            assertEquals(Home.class, home.getClass());
            Activity prompt = next(UpdatePrompt.class);
            AppHost.settle(500);
            ((UpdatePrompt) prompt).update(null);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://appvendor.example/install-android?p=com.jalteno", store.getDataString());
        } finally {
            AppHost.server().minimumVersion(137);
        }
    }

    @Test
    public void inactiveDoctorIsHeldBackFromPayout() {
        // A new doctor account, assumed not yet active, which the payout gate must stop.
        Activity home = AppHost.startSignedIn(newUser("doctor", true), PASSWORD);
        assertEquals(Home.class, home.getClass());
        MenuItem payout = ((NavigationView) home.findViewById(R.id.nav_patient_view)).getMenu().findItem(R.id.nav_request_payout);
        AppHost.settle(1000);
        // Empties the queue of screens started while Home settled, so the final null check only
        // sees what the payout choice starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        ((Home) home).onNavigationItemSelected(payout);
        AppHost.settle(300);
        // The refusal shows in the latest popup's message view, and no screen may be started.
        TextView message = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_message);
        assertEquals(app.getString(R.string.restricted_inactive), message.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Registers a user through the app's controller, with the e-mail verified or not. */
    private String newUser(String role, boolean verified) {
        // Called before any controller call, so the server is reached first; the returned value is
        // not used.
        AppHost.server();
        // The role's first letter plus eight UUID characters, for example "d" and "3f2a9c1b" for a
        // doctor, gives a nine-character username.
        String user = role.charAt(0) + UUID.randomUUID().toString().substring(0, 8);
        AccountController controller = new AccountController(app);
        assertTrue(controller.createaccount("Ngozi", "Eze", user, PASSWORD, user + "@example.test", "Female",
                "01/02/1990", role, "1", "+2348031234567").isStatus());
        if (verified) {
            // Verification uses the code the server issued, read back straight away with lastCode.
            controller.sendOTP(user + "@example.test", AccountController.VERIFY_ACCOUNT_TYPE.EMAIL);
            assertTrue(controller.checkOTP(user + "@example.test", AccountController.VERIFY_ACCOUNT_TYPE.EMAIL,
                    AppHost.server().lastCode()).isStatus());
        }
        return user;
    }

    /** Waits for the app to start the given screen, passing over the others it starts, and launches it. */
    private <T extends Activity> T next(Class<T> screen) {
        // Polls the queue for up to 5000 ms of wall time. Each pass takes one started intent: none
        // means settle 50 ms, a match is launched, and anything else is dropped.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                AppHost.settle(50);
            } else if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                return AppHost.launch(screen, started);
            }
        }
        // Reached when the time runs out without the screen being started.
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private <T extends Activity> T signedInScreen(String user, Class<T> screen) {
        // Logging in through the controller stores the session locally, so the screen opens
        // already signed in.
        assertTrue(new AccountController(app).login(user, PASSWORD).getResponseModel().isStatus());
        AppHost.startService();
        T activity = AppHost.launch(screen, new Intent(app, screen));
        // Gives the screen 700 ms to load its data before the test reads it.
        AppHost.settle(700);
        return activity;
    }

    private Activity startSignIn() {
        // The server is reached and the service started before SignIn opens.
        AppHost.server();
        AppHost.startService();
        Activity signIn = AppHost.launch(SignIn.class, new Intent(app, SignIn.class));
        AppHost.settle(300);
        return signIn;
    }

    private Activity link(String url) {
        AppHost.server();
        // The receiver handles the VIEW intent, and follow waits up to 3000 ms for the screen it
        // opens.
        AppHost.launch(AppLinkReciever.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return AppHost.follow(3000);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every field valid: a name without symbols, PASSWORD, a ten-digit phone number, a date
     * typed as digits and the terms box ticked.
     */
    private static void fillRegister(Activity register, String user) {
        type(register, R.id.txt_firstname, "Chidi");
        type(register, R.id.txt_lastname, "Okafor");
        type(register, R.id.txt_username, user);
        type(register, R.id.txt_email_address, user + "@example.test");
        type(register, R.id.txt_password, PASSWORD);
        type(register, R.id.txt_phone_number, "8031234567");
        type(register, R.id.dob, "01021990");
        ((android.widget.CheckBox) register.findViewById(R.id.check_agree_to_terms)).setChecked(true);
    }

    private static void typeOtp(Activity verify, String code) {
        // Only three boxes are set: with "4821", the boxes get "48", "82" and "21" in turn, so all
        // four digits are typed.
        int[] ids = {R.id.edit_text_otp1, R.id.edit_text_otp2, R.id.edit_text_otp3, R.id.edit_text_otp4};
        for (int i = 0; i < 3; i++) {   // as typed: each second digit spills into the next box
            EditText box = verify.findViewById(ids[i]);
            box.requestFocus();
            box.setText(code.substring(i, i + 2));
        }
    }

    /** Clicks the button of the app's alert popup on screen. */
    private void popupClick(int id) throws Exception {
        // Reads the root view of each window through WindowManagerGlobal's private list, since the
        // app's popups are not dialogs that ShadowDialog tracks.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        android.view.View button = null;
        for (Object root : (List<?>) views.get(windows)) {
            android.view.View found = ((android.view.View) root).findViewById(id);
            // The last shown view with the id wins when more than one window has it.
            if (found != null && found.isShown()) button = found;
        }
        button.performClick();
        // Gives the app 1500 ms to act on the click before the test goes on.
        AppHost.settle(1500);
    }

    /**
     * Picks a 240x120 image from the gallery in the screen's photo dialog, crops it in ImageCropper
     * and hands the crop back, as the system does with the two results.
     */
    private ImageView pickAndCrop(Activity screen, int imageId) throws Exception {
        File image = new File(app.getCacheDir(), "gallery.png");
        // A blank 240x120 PNG, so a centred square crop comes out 120x120.
        ImageIO.write(new java.awt.image.BufferedImage(240, 120, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        Gallery.path = image.getAbsolutePath();
        // Registered under the media authority, so queries for the picked MediaStore uri reach
        // Gallery and return the file path.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the photo dialog's list is the gallery choice; the pick intent is checked
        // next.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the picked image's uri as the system would, and the screen then starts the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);   // FileProvider keeps the roots of the first test's data folder
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Two entries are taken off the application's queue, matching the pick and crop starts
        // above, so later reads of that queue begin past them.
        shadowOf(app).getNextStartedActivity();
        shadowOf(app).getNextStartedActivity();
        Activity cropper = AppHost.launch(ImageCropper.class, crop);
        // Confirms the crop; the cropper must finish with a result, which is handed back to the
        // screen as the system does.
        cropper.findViewById(R.id.tv_action).performClick();
        AppHost.settle(1000);
        assertTrue(cropper.isFinishing());
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Waits 2500 ms for the upload and the screen's image update.
        AppHost.settle(2500);
        return screen.findViewById(imageId);
    }

    /** The server holds the 120x120 centred crop, and the screen shows it. */
    private static void assertCropUploaded(String url, ImageView shown) throws Exception {
        // The stored image must be served by the local stub server's file store.
        assertTrue(url, url.startsWith("http://127.0.0.1:8457/files/"));
        // The stored file is fetched over HTTP and must be 120x120, the centred square of the
        // 240x120 source.
        java.awt.image.BufferedImage stored = ImageIO.read(new java.net.URL(url));
        assertEquals(120, stored.getWidth());
        assertEquals(120, stored.getHeight());
        // The screen must show the same 120x120 crop.
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(120, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    /** The feedback the server has kept. */
    private static Object feedback() throws Exception {
        StubServer server = AppHost.server();
        // Reads the server's private store and its feedback list by reflection.
        Field store = StubServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object records = store.get(server);
        Field feedback = records.getClass().getDeclaredField("feedback");
        feedback.setAccessible(true);
        synchronized (records) {
            // The copy is made while holding the records object's monitor, and the caller's
            // toString then runs on the copy.
            return new java.util.ArrayList<>((List<?>) feedback.get(records));
        }
    }

    /** The gallery's media provider: the picked image's row, with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pickAndCrop before the provider is registered; every query returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query, whatever its uri, projection or selection, returns one row with only the
            // DATA column holding path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not kept: insert returns null and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
