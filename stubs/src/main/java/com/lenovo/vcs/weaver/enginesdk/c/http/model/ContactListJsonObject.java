/*
 * Stand-in for the call SDK's contact list answer (outside code that can't be had): the contacts
 * and the list's update times (0 for an empty list).
 */
package com.lenovo.vcs.weaver.enginesdk.c.http.model;

import java.util.ArrayList;
import java.util.List;

public class ContactListJsonObject {

    private List<ContactJsonObject> contacts = new ArrayList<ContactJsonObject>();
    private long updateAt;
    private long userUpdateAt;

    public List<ContactJsonObject> getContacts() {
        return contacts;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public long getUserUpdateAt() {
        return userUpdateAt;
    }
}
