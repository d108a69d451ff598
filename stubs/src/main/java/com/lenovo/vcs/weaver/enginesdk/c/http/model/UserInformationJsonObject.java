/*
 * Stand-in for the call SDK's user information answer (outside code that can't be had): the
 * user's SIP domain.
 */
package com.lenovo.vcs.weaver.enginesdk.c.http.model;

public class UserInformationJsonObject {

    private String domain;

    public String getDomain() {
        return domain;
    }
}
