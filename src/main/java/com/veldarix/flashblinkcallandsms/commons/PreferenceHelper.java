/*
 * Wraps the private "myPref" SharedPreferences file for reads; each getPreferences call builds a
 * new wrapper over that same file.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceHelper {
    public SharedPreferences prefs;

    private PreferenceHelper(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final boolean readBoolean(String key) {
        return this.prefs.getBoolean(key, false);
    }

    public final int readInt(String key) {
        // A missing key reads as 1, not 0, so callers see 1 until a value is stored.
        return this.prefs.getInt(key, 1);
    }

    public static PreferenceHelper getPreferences(Context context) {
        return new PreferenceHelper(context, "myPref");
    }
}
