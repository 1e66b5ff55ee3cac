package com.jalteno.interfaces;

/**
 * Transfer model event listener.
 */
public interface OnTransferEventListener {


}
