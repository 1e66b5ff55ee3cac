/*
 * Two callbacks passing a SessionThreadModel and id, for profile or user updates.
 */
package com.jalteno.interfaces;

import com.jalteno.models.SessionThreadModel;

public interface OnSessionThreadListener {


    void updateProfileTask(SessionThreadModel item,int id);
    void updateUserTask(SessionThreadModel item,int id);

}
