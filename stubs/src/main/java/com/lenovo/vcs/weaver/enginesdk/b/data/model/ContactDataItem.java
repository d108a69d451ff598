/*
 * Stand-in for the call SDK's contact item (outside code that can't be had): one contact from the
 * server's list, as DataService hands it on.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data.model;

import com.lenovo.vcs.weaver.enginesdk.c.http.model.ContactJsonObject;

public class ContactDataItem extends AbstractDataItem {

    private final ContactJsonObject mContact;

    private ContactDataItem(ContactJsonObject contact) {
        mContact = contact;
    }

    public static ContactDataItem fromJsonObject(ContactJsonObject contact) {
        return new ContactDataItem(contact);
    }
}
