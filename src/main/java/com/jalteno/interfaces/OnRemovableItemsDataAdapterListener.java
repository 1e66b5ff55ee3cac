/*
 * Callback that receives the int id of an item to remove.
 */
package com.jalteno.interfaces;

public interface OnRemovableItemsDataAdapterListener {

    void onRemoveItem(int id);
}
