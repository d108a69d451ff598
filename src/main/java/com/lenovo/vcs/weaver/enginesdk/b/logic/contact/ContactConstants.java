/*
 * Names used to route and read contact requests: the URI host, the paths under it, and the keys of
 * the list-times parameter map.
 */
package com.lenovo.vcs.weaver.enginesdk.b.logic.contact;

public class ContactConstants {
    public static final String LOGIC_HOST = "contact";

    public static final class LogicPath {
        public static final String UPDATE_LIST_TIME = "/updateListTime";
        public static final String UPDATE_LIST = "/updateList";
    }

    public static final class LogicParam {
        public static final String CONTACT_LIST_NAME = "USER_FRIEND_ID_LIST";
        public static final String LIST_TIMES = "list_times";
    }
}
