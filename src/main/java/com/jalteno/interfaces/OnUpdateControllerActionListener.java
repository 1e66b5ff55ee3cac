/*
 * Callback reporting an id with an InfectionModel for controller action progress.
 */
package com.jalteno.interfaces;

import com.jalteno.models.InfectionModel;

public interface OnUpdateControllerActionListener {

    void updateinfectioncontrolleractionprogress(int id,InfectionModel model);

}
