package com.dalvefen.sg.partner.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main thread for the replies of the member server's requests; screens override
 * handleMessage and switch on the reply codes.
 */
public class DrabenorHandler extends Handler {

    public DrabenorHandler(Context context) {
        super(Looper.getMainLooper());
    }
}
