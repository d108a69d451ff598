/*
 * Shows a stopwatch that mirrors commands sent to the device's clock app, with one button moving
 * from reset or paused to running and from running to paused. Elapsed time is the finished running
 * spans in accumulatedTime plus the current span since startTime. A runnable reposted on the time
 * view every 10 ms redraws it. Starting and resetting happen only while the fragment's SDK
 * connection is bound, while pausing always updates the screen. Each transition reports type 1 and
 * the new state to an optional listener.
 */
package com.dalvefen.sg.partner.ui.clock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.BaseFragment;
import com.dalvefen.sg.partner.ui.clock.controls.Utils;

public class StopwatchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Recomputes from Utils.getTimeNow each tick rather than counting ticks, so late frames do not
     * make the display drift.
     */
    private final Runnable mTimeUpdateThread = new Runnable() {
        public void run() {
            long curTime = Utils.getTimeNow();
            long elapsed = accumulatedTime + (curTime - startTime);
            txtTime.setText(formatTime(elapsed));
            txtTime.postDelayed(mTimeUpdateThread, 10);
        }
    };
    public static final int STOPWATCH_RESET = 0;
    private static final int STOPWATCH_RUNNING = 1;
    private static final int STOPWATCH_PAUSED = 2;
    private static final String TWO_DIGITS = "%02d:%02d:%02d";
    private ClockFragmentsStateChangeListener listener;
    private TextView txtTime, txtInstructions;
    private Button btnStartStopWatch;
    private int state = STOPWATCH_RESET;
    private long startTime = 0;
    private long accumulatedTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stopwatch, container, false);
        txtTime = (TextView) v.findViewById(R.id.txtTime);
        txtInstructions = (TextView) v.findViewById(R.id.txtInstruction);
        txtTime.setText(formatTime(0));
        txtInstructions.setText(R.string.stopwatch_state_stopped);
        btnStartStopWatch = (Button) v.findViewById(R.id.btnStartStopWatch);
        btnStartStopWatch.setOnClickListener(this);
        return v;
    }

    /**
     * Converts milliseconds to hh:mm:ss; for example, 3,725,430 ms gives 3725 s, then 62 min, then
     * 1 h 2 min 5 s, shown as 01:02:05. Negative input is shown by magnitude, and hours above 999
     * show as 00.
     */
    String formatTime(long elapsed) {

        if (elapsed < 0) {
            elapsed = -elapsed;
        }
        long millis = elapsed;
        long seconds = millis / 1000;
        long hundredths = (millis - (seconds * 1000)) / 10;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        long hours = minutes / 60;
        minutes -= hours * 60;
        if (hours > 999) {
            hours = 0;
        }
        return String.format(TWO_DIGITS, hours, minutes, seconds);
    }

    /**
     * Does nothing unless connected, so a tap while unbound leaves the state unchanged. startTime
     * marks only the current running span; time from earlier spans stays in accumulatedTime.
     */
    private void doStart(long now) {
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.start_stop_watch", null);
            startTime = now;
            // post runs the first tick on the view's thread right away; the tick then keeps
            // reposting itself until removeCallbacks.
            txtTime.post(mTimeUpdateThread);
            state = STOPWATCH_RUNNING;
            txtTime.setTextColor(Color.WHITE);
            btnStartStopWatch.setText(getString(R.string.timer_pause));
            btnStartStopWatch.setBackgroundResource(R.drawable.button_pause_timer);
            txtInstructions.setText(R.string.stopwatch_state_running);
            if(listener != null)
                listener.onStateChanged(1, state);
        }
    }

    private void doPause() {
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.pause_stop_watch", null);
        }
        // Stopping the ticks freezes the display at the last drawn value; onClick has already
        // folded this span into accumulatedTime.
        txtTime.removeCallbacks(mTimeUpdateThread);
        btnStartStopWatch.setText(getString(R.string.timer_resume));
        btnStartStopWatch.setBackgroundResource(R.drawable.button_resume_timer);
        txtTime.setTextColor(getResources().getColor(R.color.clock_red));
        state = STOPWATCH_PAUSED;
        txtInstructions.setText(R.string.stopwatch_state_paused);
        if(listener != null)
            listener.onStateChanged(1, state);
    }

    /**
     * Resets only the local side; reset() sends the device command first. startTime is left alone
     * because doStart always overwrites it.
     */
    private void doReset() {
        txtTime.setTextColor(Color.WHITE);
        accumulatedTime = 0;
        txtTime.removeCallbacks(mTimeUpdateThread);
        txtTime.setText(formatTime(0));
        btnStartStopWatch.setText(getString(R.string.timer_start));
        btnStartStopWatch.setBackgroundResource(R.drawable.button_start_timer);
        state = STOPWATCH_RESET;
        txtInstructions.setText(R.string.stopwatch_state_stopped);
        if(listener != null)
            listener.onStateChanged(1, state);
    }

    public void reset() {
        // When unbound, neither the device command nor the local reset happens.
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.reset_stop_watch", null);
            doReset();
        }
    }

    @Override
    public void onClick(View v) {
        long now = Utils.getTimeNow();
        switch (state) {
            case STOPWATCH_RESET:
            case STOPWATCH_PAUSED:
                doStart(now);
                break;
            // Folds the running span into the total before pausing. For example, starting at 1000
            // and pausing at 4500 leaves 3500; after resuming at 10000, the display at 11000 reads
            // 3500 + 1000 = 4500 ms.
            case STOPWATCH_RUNNING:
                long curTime = Utils.getTimeNow();
                accumulatedTime += curTime - startTime;
                doPause();
                break;
        }
    }

    public void setClockFragmentsStateChangeListener(ClockFragmentsStateChangeListener listener) {
        this.listener = listener;
    }
}
