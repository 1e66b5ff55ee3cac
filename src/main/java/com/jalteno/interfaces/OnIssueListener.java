/*
 * Callback whose OnRetry receives the InfectionModel that should be retried.
 */
package com.jalteno.interfaces;

import com.jalteno.models.InfectionModel;

public interface OnIssueListener {
    void OnRetry(InfectionModel model);
}
