/*
 * Stand-in for the call SDK's user preferences (outside code that can't be had): init keeps the
 * application context; nothing in the app reads a value from it.
 */
package com.lenovo.vcs.weaver.enginesdk.common;

import android.content.Context;

public class UserPreferences {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }
}
