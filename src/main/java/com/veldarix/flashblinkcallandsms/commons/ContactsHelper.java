/*
 * Reads every phone-number row from the contacts provider into a list of ContactEntry objects.
 * Only the first row for each number is kept, so two contacts sharing a number yield one entry,
 * carrying the first one's id and name.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.veldarix.flashblinkcallandsms.callerscreen.model.ContactEntry;

import java.util.ArrayList;

public final class ContactsHelper {
    public static String lastNumber = "";

    public static ArrayList<ContactEntry> getContacts(Context context) {
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null projection and selection return all columns of all phone rows; columns are
            // then found by raw name, with "data1" holding the number.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                // Spaces are stripped before the duplicate check, so "555 0100" and "5550100"
                // count as one number; dashes and other separators stay.
                String number = cursor.getString(cursor.getColumnIndex("data1")).replace(" ", "");
                if (!containsNumber(contacts, number)) {
                    Log.d("PhoneNumners", "getContacts No. : " + number);
                    contacts.add(new ContactEntry(id, name, number));
                }
            }
            cursor.close();
        } catch (NullPointerException e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * True when any entry's number equals the given one once both are trimmed. An empty list gives
     * false.
     */
    private static boolean containsNumber(ArrayList<ContactEntry> contacts, String number) {
        boolean found = false;
        for (int i = 0; i < contacts.size(); i++) {
            found = contacts.get(i).number.trim().equals(number.trim());
            if (found) {
                break;
            }
        }
        return found;
    }
}
