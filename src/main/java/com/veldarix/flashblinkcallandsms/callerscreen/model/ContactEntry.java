package com.veldarix.flashblinkcallandsms.callerscreen.model;

import java.io.Serializable;

/**
 * Holder for one contact, with public mutable fields. The no-arg constructor leaves all three
 * fields null. Serializable, so it can travel in Intent extras.
 */
public final class ContactEntry implements Serializable {

    public String name;
    public String number;
    public String tag;

    public ContactEntry() {
    }

    public ContactEntry(String name, String number, String tag) {
        this.name = name;
        this.number = number;
        this.tag = tag;
    }

}
