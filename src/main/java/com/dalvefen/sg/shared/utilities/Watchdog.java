/*
 * Runs a Runnable once a timeout elapses, unless it is reset or stopped first, by posting it
 * through an Android Handler.
 */
package com.dalvefen.sg.shared.utilities;

import android.os.Handler;
import android.os.Looper;

public class Watchdog {

    public static final long DEFAULT_WATCHDOG_TIMEOUT = 10000L;

    private Runnable runnable;
    private Handler handler;
    private long timeout;
    private boolean running = false;

    public Watchdog(Runnable runnable, long timeout, boolean useMainThread) {
        this.timeout = DEFAULT_WATCHDOG_TIMEOUT;
        this.runnable = runnable;
        this.timeout = timeout;
        // With useMainThread false, the Handler binds to the calling thread's Looper, so the
        // runnable runs on that thread.
        handler = useMainThread ? new Handler(Looper.getMainLooper()) : new Handler();
    }

    /**
     * Starting while already running only restarts the countdown. Because running is not cleared
     * when the runnable fires, a later start reposts through reset.
     */
    public synchronized void start() {
        if(!running) {
            handler.postDelayed(runnable, timeout);
            running = true;
        } else {
            reset();
        }
    }

    /**
     * Has no effect before start or after stop.
     */
    public synchronized void reset() {
        if(running) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, timeout);
        }
    }

    public synchronized void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
