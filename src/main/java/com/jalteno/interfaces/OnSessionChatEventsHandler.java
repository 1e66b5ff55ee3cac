/*
 * Four chat-session callbacks: opening a prescription, clicking an invoice with an int status,
 * sending a message's read receipt, and retrying a message's upload.
 */
package com.jalteno.interfaces;

import com.jalteno.models.InvoiceModel;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.SessionMessageModel;

public interface OnSessionChatEventsHandler {

    void onPrescriptionOpened(PrescriptionModel model);
    void onInvoiceItemClicked(InvoiceModel invoice,int status);
    void sendReadReciept(SessionMessageModel message);
    void retryupload(SessionMessageModel message);


}
