package com.veldarix.flashblinkcallandsms.commons;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.veldarix.flashblinkcallandsms.callerscreen.model.ContactEntry;

import java.util.ArrayList;

public final class ContactsHelper {
    public static String lastNumber = "";

    /**
     * Returns one entry per distinct phone number. A NullPointerException, such as from a null
     * cursor or number, ends the scan and returns the entries gathered so far, possibly none.
     */
    public static ArrayList<ContactEntry> getContacts(Context context) {
        ArrayList<ContactEntry> arrayList = new ArrayList<>();
        Cursor query = null;
        try {
            query = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (query.moveToNext()) {
                String string = query.getString(query.getColumnIndex("_id"));
                String string2 = query.getString(query.getColumnIndex("display_name"));
                // Spaces are removed before de-duplication, so "+1 555 0100" and "+15550100" count
                // as the same number.
                String replace = query.getString(query.getColumnIndex("data1")).replace(" ", "");
                if (!containsNumber(arrayList, replace)) {
                    Log.d("PhoneNumners", "getContacts No. : " + replace);
                    arrayList.add(new ContactEntry(string, string2, replace));
                }
            }
            query.close();
        } catch (NullPointerException e) {
            String message = e.getMessage();
            if (query != null) {
                query.close();
            }
        }
        return arrayList;
    }

    /**
     * True when any entry's tag equals str once both are trimmed. An empty list gives false.
     */
    private static boolean containsNumber(ArrayList<ContactEntry> arrayList, String str) {
        boolean z = false;
        for (int i = 0; i < arrayList.size(); i++) {
            z = arrayList.get(i).tag.trim().equals(str.trim());
            if (z) {
                break;
            }
        }
        return z;
    }
}
