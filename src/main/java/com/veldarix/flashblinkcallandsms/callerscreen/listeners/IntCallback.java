/*
 * Declares a single callback that receives an integer index when one is selected.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.listeners;

public interface IntCallback {

    void onIndexSelected(int index);

}
