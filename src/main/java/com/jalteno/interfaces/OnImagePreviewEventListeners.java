/*
 * Callback that passes a selected CertificationFileModel together with its position index.
 */
package com.jalteno.interfaces;

import com.jalteno.models.CertificationFileModel;

public interface OnImagePreviewEventListeners {

    void OnImageSelectListener(CertificationFileModel model,int position);

}
