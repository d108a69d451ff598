package com.dalvefen.sg.partner.utils;

import android.content.Context;

/**
 * Called by every screen at creation. Nothing in the app reads system information yet, so there
 * is nothing to gather.
 */
public final class SystemInfoUtil {

    private SystemInfoUtil() {
    }

    public static void initSystemInfo(Context context) {
    }
}
