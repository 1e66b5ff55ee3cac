/*
 * Callback that hands the selected PrescriptionModel to its implementer.
 */
package com.jalteno.interfaces;

import com.jalteno.models.PrescriptionModel;

public interface OnPrescriptionAdapterListener {

    void onPrescriptionSelected(PrescriptionModel model);
}
