/*
 * A serializable holder for a contact's id, name and number. It can be built empty or from all
 * three values, and its public fields stay mutable.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.model;

import java.io.Serializable;

public final class ContactEntry implements Serializable {

    public String id;
    public String name;
    public String number;

    public ContactEntry() {
    }

    public ContactEntry(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

}
