/*
 * Lets the user dial a countdown length on a circular seek bar, then start, pause and reset it,
 * sending matching commands to the device's clock app when the SDK connection is bound. Dragging
 * builds timerLength from whole revolutions in factor plus the current progress. Starting fixes
 * originalLength, and a tick runnable reposted every 20 ms recomputes timeLeft from the clock and
 * moves the bar. When timeLeft reaches zero, timesUp restores the stopped state. Each transition
 * reports type 2 and the new state to an optional listener.
 */
package com.dalvefen.sg.partner.ui.clock;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.BaseFragment;
import com.dalvefen.sg.partner.ui.clock.controls.CircularSeekBar2;
import com.dalvefen.sg.partner.ui.clock.controls.Utils;

public class TimerFragment extends BaseFragment {
    private static final String TWO_DIGITS = "%02d:%02d:%02d";
    private TextView txtTime;
    private CircularSeekBar2 seekbar;
    private Button btnStart;
    /**
     * Progress from the previous user drag event, used to spot the bar crossing its zero point.
     */
    private int lastProgress;
    /**
     * Progress steps added by complete revolutions, in multiples of 100 and never below 0.
     */
    private int factor = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;
    private int state = STATE_STOPPED;
    /**
     * Set so that now minus startTime equals the time already counted down from originalLength.
     */
    private long startTime;
    private long timeLeft;
    private int timerLength;
    /**
     * Length fixed when a fresh run starts; 0 marks that no run is in progress, which startTimer
     * checks.
     */
    private long originalLength;
    private ClockFragmentsStateChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer, container, false);
        txtTime = (TextView) v.findViewById(R.id.txtTime);
        seekbar = (CircularSeekBar2) v.findViewById(R.id.seekbar);
        btnStart = (Button) v.findViewById(R.id.btnStart);

        // Start stays disabled until a length of at least one second is dialled.
        btnStart.setEnabled(false);
        btnStart.getBackground().setAlpha(128);
        btnStart.setTextColor(btnStart.getTextColors().withAlpha(128));

        txtTime.setText(formatTime(0));
        seekbar.setOnSeekBarChangeListener(new CircularSeekBar2.OnCircularSeekBarChangeListener() {

            @Override
            public void onProgressChanged(CircularSeekBar2 circularSeekBar,
                                          int progress, boolean fromUser) {
                // Progress reported with fromUser false is ignored here.
                if (fromUser) {
                    // A jump from above 90 to below 10 counts as a forward wrap, and the reverse
                    // as a backward one; for example, 95 then 3 raises factor from 0 to 100.
                    if (progress < 10 && lastProgress > 90) {
                        factor += 100;
                    }
                    if (progress > 90 && lastProgress < 10) {
                        factor = Math.max(0, factor - 100);
                    }
                    // Each step is 600 ms, so 100 steps make one minute; factor 100 and progress
                    // 25 give 125 * 600 = 75000 ms, shown as 00:01:15.
                    timerLength = (factor + progress) * (10 * 60);
                    txtTime.setText(formatTime(timerLength));
                    lastProgress = progress;
                    if (mInstance != null && mInstance.isBound()) {
                        mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.set_timer-" + timerLength, null);
                    }
                    // Under 1000 ms, that is, progress 0 or 1 with factor 0, the button is dimmed
                    // and disabled.
                    if (timerLength < 1000) {
                        btnStart.setEnabled(false);
                        btnStart.getBackground().setAlpha(128);
                        btnStart.setTextColor(btnStart.getTextColors().withAlpha(128));
                    } else {
                        btnStart.setEnabled(true);
                        btnStart.getBackground().setAlpha(255);
                        btnStart.setTextColor(btnStart.getTextColors().withAlpha(255));
                    }
                }
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current dialled length is passed in but is only used when no run is in
                // progress.
                if (state == STATE_STOPPED || state == STATE_PAUSED)
                    startTimer(timerLength);
                else
                    pauseTimer();
            }
        });
        return v;
    }

    /**
     * Same hh:mm:ss conversion as the stopwatch; a slightly negative timeLeft on the last tick
     * shows by magnitude, so -15 ms reads 00:00:00.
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

    private void startTimer(int timerLength) {
        // A zero originalLength means a fresh start, so both the total and the remaining time take
        // the dialled length. On resume from pause, timeLeft keeps the value from the last tick.
        if (originalLength == 0) {
            timeLeft = originalLength = timerLength;
        }

        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.start_timer-" + timeLeft, null);
        }
        seekbar.setAllowSetProgress(false);
        btnStart.setText(R.string.timer_pause);
        btnStart.setBackgroundResource(R.drawable.button_pause_timer);
        txtTime.setTextColor(getResources().getColor(R.color.white));
        startTime = Utils.getTimeNow();
        txtTime.setText(formatTime(timeLeft));
        state = STATE_RUNNING;
        // Back-dates startTime by the time already used. For example, originalLength 60000, paused
        // at timeLeft 45000 and resumed at 100000, gives startTime 85000; a tick at 101000 then
        // yields 60000 - 16000 = 44000.
        startTime = Utils.getTimeNow() - (originalLength - timeLeft);
        // First tick after 20 ms; mClockTick reschedules itself while running.
        txtTime.postDelayed(mClockTick, 20);
        if (listener != null)
            listener.onStateChanged(2, state);
    }

    private void pauseTimer() {
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.pause_timer", null);
        }
        seekbar.setAllowSetProgress(false);
        btnStart.setText(R.string.timer_resume);
        btnStart.setBackgroundResource(R.drawable.button_resume_timer);
        txtTime.setTextColor(getResources().getColor(R.color.clock_red));
        // Removing the tick keeps timeLeft at its last computed value, which startTimer resumes
        // from.
        txtTime.removeCallbacks(mClockTick);
        state = STATE_PAUSED;
        if (listener != null)
            listener.onStateChanged(2, state);
    }

    /**
     * Unlike timesUp, this also sets the device timer to 0. Clearing originalLength makes the next
     * start fresh, and clearing factor and lastProgress restarts the dial from zero.
     */
    public void reset() {
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.set_timer-0", null);
        }
        txtTime.removeCallbacks(mClockTick);
        state = STATE_STOPPED;
        seekbar.setProgress(0);
        seekbar.setAllowSetProgress(true);
        btnStart.setText(R.string.timer_start);
        btnStart.setBackgroundResource(R.drawable.button_start_timer);
        btnStart.setEnabled(false);
        btnStart.getBackground().setAlpha(128);
        btnStart.setTextColor(btnStart.getTextColors().withAlpha(128));
        txtTime.setTextColor(getResources().getColor(R.color.white));
        timerLength = 0;
        factor = 0;
        lastProgress = 0;
        originalLength = 0;
        txtTime.setText(formatTime(timerLength));
        if (listener != null)
            listener.onStateChanged(2, state);
    }

    private void setTimeAfterUpdating() {
        long curTime = Utils.getTimeNow();
        timeLeft = originalLength - (curTime - startTime);
        txtTime.setText(formatTime(timeLeft));
        Log.d("NewTime", timeLeft + "   " + (int) (((timeLeft % 60000) * 100) / 60000));
        // The bar shows the part of the current minute still remaining, on a 0 to 100 scale; 75000
        // ms left gives 15000 * 100 / 60000 = 25.
        seekbar.setProgress((int) (((timeLeft % 60000) * 100) / 60000));
    }

    /**
     * Called from the tick once timeLeft is 0 or less; it restores the same stopped state as reset
     * but sends no device command.
     */
    private void timesUp() {
        state = STATE_STOPPED;
        txtTime.removeCallbacks(mClockTick);
        seekbar.setProgress(0);
        seekbar.setAllowSetProgress(true);
        btnStart.setText(R.string.timer_start);
        btnStart.setBackgroundResource(R.drawable.button_start_timer);
        btnStart.setEnabled(false);
        btnStart.getBackground().setAlpha(128);
        btnStart.setTextColor(btnStart.getTextColors().withAlpha(128));
        timerLength = 0;
        factor = 0;
        lastProgress = 0;
        originalLength = 0;
        txtTime.setText(formatTime(timerLength));
        if (listener != null)
            listener.onStateChanged(2, state);
    }

    private final Runnable mClockTick = new Runnable() {
        static final int TIME_PERIOD_MS = 1000;
        static final int SPLIT = 500;
        boolean mVisible = true;

        @Override
        public void run() {
            // Reposts every 20 ms only while running, so pausing or stopping ends the loop.
            if (state == STATE_RUNNING) {
                setTimeAfterUpdating();
                txtTime.postDelayed(mClockTick, 20);
            }
            // Checked after the update, so the tick that drives timeLeft to zero or below ends the
            // run.
            if (timeLeft <= 0) {
                timesUp();
            }
        }
    };

    public void setClockFragmentsStateChangeListener(ClockFragmentsStateChangeListener listener) {
        this.listener = listener;
    }
}
