/*
 * Shows a centered popup with a title, a message, an optional do-not-show checkbox and up to two
 * buttons, and reports button clicks to a listener. OPTION picks which buttons appear and LAYOUT
 * picks whether the checkbox appears; the shorter showAlert overload fixes LAYOUT to
 * TITLE_MESSAGE. The popup is not dismissed here: the listener receives the PopupWindow along with
 * the checkbox state and decides what to do.
 */
package com.jalteno.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;

public class UIUtils {
    /**
     * Selects which buttons are shown: both, only the confirm button, or only the close button.
     */
    public enum OPTION
    {
        OPTION_POSITIVE_NEGATIVE,
        OPTION_POSITIVE,
        OPTION_NEGATIVE
    }
    /**
     * TITLE_MESSAGE hides the checkbox, and TITLE_MESSAGE_DO_NOT_SHOW shows it.
     */
    public enum LAYOUT{
        TITLE_MESSAGE,
        TITLE_MESSAGE_DO_NOT_SHOW
    }
    public static void showAlert(Context context, String title, String message, final OPTION option,
                                 String positiveText, String negativeText,
                                 final OnUIUtilsPositiveNegativePopupListener listener)
    {
        showAlert(context, title, message, option, LAYOUT.TITLE_MESSAGE, positiveText,
                negativeText, listener);
    }


    public static void showAlert(Context context, String title, String message, final OPTION option,LAYOUT layout,
                                 String positiveText, String negativeText,
                                 final OnUIUtilsPositiveNegativePopupListener listener) {
        LayoutInflater layoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the PopupWindow hosts the view. The window sizes itself
        // to wrap the content.
        View popupView = layoutInflater.inflate(R.layout.popup_message_title_close, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the popup open when touched outside.
        popupWindow.setOutsideTouchable(false);

        Button buttonClose = popupView.findViewById(R.id.button_close);
        Button buttonConfirm = popupView.findViewById(R.id.button_confirm);
        CheckBox checkBox = popupView.findViewById(R.id.check_do_not_show);
        // A null layout matches neither branch and leaves the checkbox with the visibility set in
        // the layout file.
        if(layout == LAYOUT.TITLE_MESSAGE_DO_NOT_SHOW)
        {
            checkBox.setVisibility(View.VISIBLE);
        }else {
            if(layout == LAYOUT.TITLE_MESSAGE)
                checkBox.setVisibility(View.GONE);
        }

        buttonConfirm.setText(positiveText);
        buttonClose.setText(negativeText);
        // Both buttons are hidden first and then re-shown by option, so a null option leaves a
        // popup with no buttons.
        buttonConfirm.setVisibility(View.GONE);
        buttonClose.setVisibility(View.GONE);
        if(option == OPTION.OPTION_NEGATIVE) {
            buttonClose.setVisibility(View.VISIBLE);
        }else {
            if(option == OPTION.OPTION_POSITIVE) {
                buttonConfirm.setVisibility(View.VISIBLE);
            }else {
                if(option == OPTION.OPTION_POSITIVE_NEGATIVE) {
                    buttonConfirm.setVisibility(View.VISIBLE);
                    buttonClose.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView textViewTitle = popupView.findViewById(R.id.tv_title);
        TextView textViewMessage = popupView.findViewById(R.id.tv_message);
        textViewMessage.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The option is checked again here, so a button calls the listener only under the
                // options that show it.
                if(option == OPTION.OPTION_NEGATIVE || option == OPTION.OPTION_POSITIVE_NEGATIVE)
                    listener.onNegativeClick(checkBox.isChecked(), popupWindow);
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(option == OPTION.OPTION_POSITIVE || option == OPTION.OPTION_POSITIVE_NEGATIVE)
                    listener.onPositiveClick(checkBox.isChecked(), popupWindow);
            }
        });
        // The context must be an Activity, or this cast throws ClassCastException. The popup is
        // centered over the activity's content view with no offset.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

    }
}
