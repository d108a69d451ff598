/*
 * Stand-in for the call SDK's contact in a contact list answer (outside code that can't be had);
 * no member of it is read.
 */
package com.lenovo.vcs.weaver.enginesdk.c.http.model;

public class ContactJsonObject {
}
