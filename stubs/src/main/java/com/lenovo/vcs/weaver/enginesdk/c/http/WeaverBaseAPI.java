/*
 * Stand-in for the call SDK's account and contact server calls (outside code that can't be had;
 * no server is reached). Every call answers null, which the callers treat as a failed HTTP call.
 */
package com.lenovo.vcs.weaver.enginesdk.c.http;

import com.lenovo.vcs.weaver.enginesdk.c.http.model.ContactListJsonObject;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.UserInformationJsonObject;
import com.lenovo.vcs.weaver.enginesdk.c.http.model.UserLoginJsonObject;

public class WeaverBaseAPI {

    public static UserLoginJsonObject userLogin(String userId, String password, String appKey, String appSecret) {
        return null;
    }

    public static UserInformationJsonObject showUserInformation(String token, String userId) {
        return null;
    }

    public static ContactListJsonObject contactList(String token, int start, int count, long updateAt,
            long userUpdateAt) {
        return null;
    }
}
