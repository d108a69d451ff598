/*
 * Stand-in for the call SDK's string helpers (outside code that can't be had): request URIs whose
 * host and path route a request, the SIP user agent, and the tail of a string.
 */
package com.lenovo.vcs.weaver.enginesdk.common;

import android.content.Context;
import android.os.Build;

import java.net.URI;
import java.net.URISyntaxException;

public class StringUtility {

    /** scheme://host/path; a null path gives an empty one. */
    public static URI generateUri(String scheme, String host, String path) {
        try {
            return new URI(scheme, host, path, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getHttpUserAgent(Context context, String userId) {
        return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + userId + ")";
    }

    /** The last n characters, or the whole string when it is shorter. */
    public static String lastSubString(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
