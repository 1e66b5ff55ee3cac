/*
 * Receives a popup's positive or negative click, each with a checked flag and the PopupWindow.
 */
package com.jalteno.interfaces;

import android.widget.PopupWindow;

public interface OnUIUtilsPositiveNegativePopupListener {
    void onPositiveClick(boolean ischecked, PopupWindow popupWindow);
    void onNegativeClick(boolean ischecked,PopupWindow popupWindow);
}
