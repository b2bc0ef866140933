/*
 * Turns a picked Uri into a filesystem path string. A file Uri gives its own path, and a content
 * Uri is looked up through the content resolver. Callers get null whenever no path is found.
 */
package com.veldarix.flashblinkcallandsms.videotrimmer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class FileUtils {

    /**
     * The file path behind a picked Uri: a file:// Uri gives its own path, a content:// Uri the
     * MediaStore data column. Anything else, or a content row without it, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the data column is asked for. ContentResolver.query can return a null cursor,
            // and that case falls through to the final null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column != -1 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    // The finally closes the cursor on every path, including the early return
                    // after reading the first row.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
