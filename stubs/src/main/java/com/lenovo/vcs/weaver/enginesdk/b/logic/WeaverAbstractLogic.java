/*
 * Stand-in for the call SDK's logic base (outside code that can't be had): a thread that serves
 * the requests handed to it, one at a time, with doHandleRequest.
 */
package com.lenovo.vcs.weaver.enginesdk.b.logic;

import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;
import com.lenovo.vcs.weaver.enginesdk.common.Log;

import java.util.LinkedList;

public abstract class WeaverAbstractLogic extends Thread {

    private final Context mContext;
    private final LinkedList<WeaverRequest> mRequests = new LinkedList<WeaverRequest>();

    public WeaverAbstractLogic(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract void doHandleRequest(WeaverRequest req);

    public void handleRequest(WeaverRequest req) {
        synchronized (mRequests) {
            mRequests.addLast(req);
            mRequests.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            WeaverRequest req;
            synchronized (mRequests) {
                while (mRequests.isEmpty()) {
                    try {
                        mRequests.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                req = mRequests.removeFirst();
            }
            try {
                doHandleRequest(req);
            } catch (RuntimeException e) {
                Log.e(getClass().getSimpleName(), "request failed: " + req, e);
            }
        }
    }
}
