/*
 * Callback asking the implementer to delete a QRModel at a position.
 */
package com.jalteno.interfaces;

import com.jalteno.models.QRModel;

public interface OnQrBrowserEventListener {

    void deleteQRBrowser(QRModel model,int position);
}
