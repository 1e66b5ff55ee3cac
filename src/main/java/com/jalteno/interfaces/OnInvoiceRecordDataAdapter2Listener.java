/*
 * Callback that is invoked with the InvoiceModel that was clicked.
 */
package com.jalteno.interfaces;

import com.jalteno.models.InvoiceModel;

public interface OnInvoiceRecordDataAdapter2Listener {

    void onInvoiceClicked(InvoiceModel invoice);
}
