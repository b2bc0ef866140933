/*
 * Defines a callback that reports a clicked view together with its position.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.listeners;

import android.view.View;

public final class ClickListeners {

    public interface ItemClickListener {

        void onItemClick(View view, int position);

    }

}
