package com.jalteno.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers shared by the forms: hiding the keyboard and checking emails and usernames.
 */
public class Utils {

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A username holds letters, digits and underscores only; for example "ada_01" passes and
     * "ada.01" or "ada 01" fail.
     */
    public static boolean isUsernameValid(String username) {
        return username != null && username.matches("[A-Za-z0-9_]+");
    }
}
