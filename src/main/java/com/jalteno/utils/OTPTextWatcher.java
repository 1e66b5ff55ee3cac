/*
 * Drives a four-box one-time-code entry. The focus listeners on the four EditTexts record which
 * box is active. Once this object is also added as each box's TextWatcher, it moves typed
 * characters and focus forward and back between boxes. Typed characters are kept in a four-slot
 * char array that getString returns. The constructor registers only the focus listeners, so the
 * caller must attach this object with addTextChangedListener.
 */
package com.jalteno.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

public class OTPTextWatcher implements TextWatcher, View.OnFocusChangeListener {
    private String current = "";
    private String ddmmyyyy = "DDMMYYYY";
    private Calendar cal = Calendar.getInstance();
    private final EditText otpText1;
    private final EditText otpText2;
    private final EditText otpText3;
    private final EditText otpText4;
    /**
     * Holds one slot per box; an empty slot holds '\0'.
     */
    private char[] otpText;
    /**
     * Holds the index, 0 to 3, of the active box. onFocusChange sets it and a deletion lowers it.
     */
    private int cursor;


    public OTPTextWatcher(EditText otpText1, EditText otpText2, EditText otpText3, EditText otpText4) {
        this.otpText1 = otpText1;
        this.otpText2 = otpText2;
        this.otpText3 = otpText3;
        this.otpText4 = otpText4;
        cursor = 0;
        otpText = new char[4];
        this.otpText1.setOnFocusChangeListener(this);
        this.otpText2.setOnFocusChangeListener(this);
        this.otpText3.setOnFocusChangeListener(this);
        this.otpText4.setOnFocusChangeListener(this);
    }

    private void switchFocus(int cursor) {
        switch (cursor) {
            case 0:
                otpText1.requestFocus();
                break;
            case 1:
                otpText2.requestFocus();
                break;
            case 2:
                otpText3.requestFocus();
                break;
            case 3:
                otpText4.requestFocus();
                break;
        }
    }

    private EditText getCurrentEditText(int cursor) {
        EditText editText = null;
        switch (cursor) {
            case 0:
                editText = otpText1;
                break;
            case 1:
                editText = otpText2;
                break;
            case 2:
                editText = otpText3;
                break;
            case 3:
                editText = otpText4;
                break;
        }
        return editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (cursor >= 0 && cursor <= 3) {

            // The caret sits after the existing character, so a new keystroke makes the text two
            // characters long. For example, box 1 holding "5" receives "7" and becomes "57": box 1
            // keeps "5", box 2 gets "7" and takes focus. In the last box the second character is
            // dropped.
            if (s.length() == 2) {
                // When this watcher is attached to the boxes, these setText calls re-enter
                // onTextChanged with one-character text, which the last branch records.
                getCurrentEditText(cursor).setText(s.subSequence(0, 1));
                otpText[cursor] = s.charAt(0);
                if (cursor < 3) {
                    getCurrentEditText(cursor + 1).setText(s.subSequence(1, 2));
                    otpText[cursor] = s.charAt(0);
                    otpText[cursor + 1] = s.charAt(1);
                    getCurrentEditText(cursor + 1).requestFocus();
                }
            } else if (before == 1 && before > s.length()) {

                // A one-character delete clears this slot and moves focus back one box, stopping
                // at the first box.
                otpText[cursor] = '\0';
                cursor = cursor > 0 ? cursor - 1 : 0;
                getCurrentEditText(cursor).requestFocus();
            } else if (s.length() == 1) {
                otpText[cursor] = s.charAt(0);
            }


        }
    }

    public String getString() {
        // The result is always four characters long, with '\0' in place of empty boxes.
        return new String(otpText);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onFocusChange(View focusView, boolean b) {
        // The focus flag is ignored, so cursor follows whichever box the event reports, whether it
        // gained or lost focus.
        if (focusView == otpText1) {
            cursor = 0;
        } else if (focusView == otpText2) {
            cursor = 1;
        } else if (focusView == otpText3) {
            cursor = 2;
        } else if (focusView == otpText4) {
            cursor = 3;
        }
        EditText s = (((EditText) focusView));
        // Placing the caret after the single character makes the next keystroke append, which
        // produces the two-character case that onTextChanged handles.
        if (s.getText().toString().length() > 0) {
            s.setSelection(1);
        }

    }
}
