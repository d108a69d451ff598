/*
 * Stand-in for the call SDK's login answer (outside code that can't be had): error code and text,
 * token, and the update times of the user's lists.
 */
package com.lenovo.vcs.weaver.enginesdk.c.http.model;

import java.util.List;

public class UserLoginJsonObject {

    private String error_code;
    private String error_info;
    private String token;
    private List<Infos> infos;

    public String getError_code() {
        return error_code;
    }

    public String getError_info() {
        return error_info;
    }

    public String getToken() {
        return token;
    }

    public List<Infos> getInfos() {
        return infos;
    }

    public static class Infos {

        private String listName;
        private long listUpdateAt;
        private long userUpdateAt;

        public String getListName() {
            return listName;
        }

        public long getListUpdateAt() {
            return listUpdateAt;
        }

        public long getUserUpdateAt() {
            return userUpdateAt;
        }
    }
}
