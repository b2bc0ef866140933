/*
 * Sorts a received broadcast into one of three cases by its action string. An integer comparison
 * on the action's hash narrows the choice, and equals then confirms the match.
 */
package com.veldarix.flashblinkcallandsms.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int c = -1;
        // The action must be non-null, because hashCode is called on it directly; a hash match
        // alone is not enough and equals must also agree.
        int hashCode = action.hashCode();
        if (hashCode != -2003032073) {
            if (hashCode != -1173745501) {
                if (hashCode == 1217084795 && action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                    c = 1;
                }
            } else if (action.equals("android.intent.action.CALL")) {
                c = 2;
            }
        } else if (action.equals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) {
            c = 0;
        }
        // Cases 0 and 1 return at once, and any other value, including -1 for an unrecognized
        // action, also ends the method with nothing more done.
        if (c == 0) {
            return;
        }
        if (c == 1) {
            return;
        }
        if (c != 2) {
        }
    }
}
