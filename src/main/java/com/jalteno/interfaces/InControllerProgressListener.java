/*
 * Callback that receives a progress value as a single int.
 */
package com.jalteno.interfaces;

public interface InControllerProgressListener {


    void updateProgress(int progress);

}
