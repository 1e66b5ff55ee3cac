/*
 * Callback whose share receives a user id and a SessionThreadModel.
 */
package com.jalteno.interfaces;

import com.jalteno.models.SessionThreadModel;

public interface OnShareClickListener {

    void share(int userid,SessionThreadModel model);

}
