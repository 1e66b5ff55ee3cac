/*
 * Callback whose retryUpload receives a CertificationModel and its position index.
 */
package com.jalteno.interfaces;

import com.jalteno.models.CertificationModel;

public interface OnCertificationsEventListeners {

    void retryUpload(CertificationModel model,int position);


}
