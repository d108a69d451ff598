package com.dalvefen.sg.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * An abstract service thread class with a message handler running on a separate executing thread.
 */
public abstract class ServiceThread extends Thread {
    /**
     * Reserved for cancel. A subclass message with what == -1 would be treated as a cancel.
     */
    private static final int WHAT_CANCEL = -1;

    private volatile String executeThreadName = "executeThread";
    private ExecutingThread executingThread;

    private Handler threadHandler;
    protected volatile boolean isCanceled;

    @Override
    public void run() {
        // threadHandler is assigned later on the executing thread. Messages sent early in
        // onExecute may be dropped while it is still null.
        executingThread = new ExecutingThread();
        executingThread.start();

        // start executing this thread
        onExecute();

        // quit executing thread
        executingThread.quit();
        threadHandler = null;
    }

    /**
     * Confirms if this thread is canceled
     *
     * @return True if canceled, otherwise false.
     */
    public final boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Cancels this thread and sends the cancel message to the executing thread.
     */
    public final synchronized void cancel() {
        // The flag is set before the message so isCanceled() reports true even when the message
        // cannot be delivered yet; the executing thread then sends it once its handler exists.
        isCanceled = true;

        // the executing thread calls onCancel() when it handles this message
        sendMessage(WHAT_CANCEL, WHAT_CANCEL, WHAT_CANCEL, null);
    }

    /**
     * @param what       What to send.
     * @param arg1       A parameter to send.
     * @param arg2       Another parameter to send.
     * @param objToPlace Object to be passed.
     */
    protected synchronized void sendMessage(int what, int arg1, int arg2, Object objToPlace) {
        // With no handler the message is silently dropped, and send exceptions are swallowed.
        if (threadHandler != null) {
            try {
                threadHandler.obtainMessage(what, arg1, arg2, objToPlace).sendToTarget();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Set running thread's name when this thread starts running.
     *
     * @param name Name of the thread.
     */
    protected synchronized void setExecuteThreadName(String name) {
        // Only takes effect if called before the executing thread starts and reads the name.
        executeThreadName = name;
    }

    /**
     * Called on the executing thread after cancel() has been called.
     */
    protected abstract void onCancel();

    /**
     * Called to start executing code. Handling messages should be done in onHandleMessage()
     */
    protected abstract void onExecute();

    /**
     * Called when the thread gets message while onExecute() is running.
     *
     * @param msg Message to be handled.
     */
    protected abstract void onHandleMessage(Message msg);

    private class ExecutingThread extends Thread {
        Looper myLooper;
        boolean cancel = false;

        @Override
        public void run() {
            setName(executeThreadName);

            Looper.prepare();
            // Created after Looper.prepare(), so onCancel and onHandleMessage run on the executing
            // thread, not on the one running onExecute.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == WHAT_CANCEL) {
                        // cancel message sent by cancel()
                        ServiceThread.this.onCancel();
                    } else {
                        ServiceThread.this.onHandleMessage(msg);
                    }
                }
            };
            // Under cancel()'s lock, so a cancel made before the handler existed runs onCancel once.
            synchronized (ServiceThread.this) {
                threadHandler = handler;
                if (isCanceled)
                    handler.sendEmptyMessage(WHAT_CANCEL);
            }
            myLooper = Looper.myLooper();
            if (!cancel) {
                Looper.loop();

                // after finish loop exit
                threadHandler = null;
            }
        }

        public void quit() {
            if (myLooper != null) {
                myLooper.quit();
            }
            cancel = true;
        }
    }
}
