/*
 * Callback whose OnRequestStatus is handed a UserModel when a request status arrives.
 */
package com.jalteno.interfaces;

import com.jalteno.models.UserModel;

public interface RequestStatusListener {


    void OnRequestStatus(UserModel user);

}
