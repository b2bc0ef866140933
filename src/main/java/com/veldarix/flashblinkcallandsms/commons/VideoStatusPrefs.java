/*
 * Wraps one private SharedPreferences file: a single editor is created in the constructor and
 * reused by every write, and each put commits at once.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public final class VideoStatusPrefs {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public VideoStatusPrefs(Context context) {
        prefs = context.getSharedPreferences("app.VideoStatusPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns null when the name was never stored.
     */
    public final String getString(String theName) {
        return prefs.getString(theName, null);
    }

    public final void putBoolean(String theName, Boolean theValue) {
        editor.putBoolean(theName, theValue);
        editor.commit();
    }

    public final void putString(String theName, String theValue) {
        editor.putString(theName, theValue);
        editor.commit();
    }
}
