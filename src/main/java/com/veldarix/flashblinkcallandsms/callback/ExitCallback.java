/*
 * Declares one no-argument callback method, onExit, for signalling an exit.
 */
package com.veldarix.flashblinkcallandsms.callback;

public interface ExitCallback {

    void onExit();
}
