/*
 * Lets the user pick a day and pushes that day's calendar events to a connected device. The top
 * panel shows either a day-navigation fragment or a date picker, and the label on lookUpDateButton
 * records which one is showing. When the button is pressed in picker mode, a clear_view command
 * goes to the device through mInstance first. Only on its success are the picked day's event
 * instances read from the Android calendar provider, turned into a header plus one CalendarInfo
 * per kept event, and sent as JSON. Device-command callbacks maintain isProcessing, and a
 * DEVICE_COMMAND_ERROR shows a toast and closes the activity.
 */
package com.dalvefen.sg.partner.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.utils.Helper;
import com.dalvefen.sg.shared.models.CalendarInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    /**
     * Its label is the mode flag: look_up_date means the day view is showing, and find_events
     * means the picker is showing and the next press sends events.
     */
    private Button lookUpDateButton;
    /**
     * Created on the first switch to the picker and reused after that, so onClick later reads the
     * picked day from the same instance that was shown.
     */
    private DatePickerFragment datePickerFragment;
    /**
     * Set in onStart and cleared in onSuccess/onFailure of both device commands; while true, a
     * press in find_events mode only shows a please-wait toast.
     */
    private boolean isProcessing;
    /**
     * Comes from the launch intent's "app_id" extra and is handed unchanged to HelpActivity.
     */
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent() != null) {
            appId = getIntent().getStringExtra("app_id");
        }
        setContentView(R.layout.activity_calendar);
        lookUpDateButton = (Button) findViewById(R.id.btnLookUp);
        lookUpDateButton.setOnClickListener(this);
        // The top panel starts with the day-navigation fragment.
        showCalendarFragment();
    }

    void showCalendarFragment() {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // A fresh fragment is created each time, and its onCreateView sets its day to the current
        // date, so returning from the picker always resets the day view to today.
        ft.replace(R.id.pnlTop, new CalendarDayViewFragment());
        ft.commit();
    }

    void showLookUpFragment() {
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
        }
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        ft.replace(R.id.pnlTop, datePickerFragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class).putExtra("app_id", appId));
        } else {
            // Items other than home and help go to the superclass, and its answer is returned.
            selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    @Override
    public void onClick(View view) {
        if (view == lookUpDateButton) {
            if (lookUpDateButton.getText().toString()
                    .equals(getString(R.string.look_up_date))) {
                // The label is switched before the fragment swap; onBackPressed and the next click
                // rely on this label to know which panel is showing.
                lookUpDateButton.setText(getString(R.string.find_events));
                showLookUpFragment();
            } else if (isProcessing) {
                Toast.makeText(CalendarActivity.this,
                        getString(R.string.please_wait), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The device view is cleared first, and the event list is built and sent only from
                // onSuccess, so new data never follows a failed clear.
                mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.calendar_commands", "com.dalvefen.sg.device.app.calendar.clear_view", new ApiResponseCallbacks<MessageResponse>() {
                    @Override
                    public void onStart() {
                        isProcessing = true;
                    }

                    @Override
                    public void onSuccess(MessageResponse response) {
                        isProcessing = false;
                        // datePickerFragment exists here because it was created when the label
                        // switched to find_events.
                        sendCalendarData(getCalendarDetails(datePickerFragment.getCalenderEntry()));
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        isProcessing = false;
                        // Failures with any other error code only clear isProcessing and show
                        // nothing.
                        if(errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                            // The toast and finish are posted to the UI thread because the
                            // callback is not assumed to run on it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CalendarActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In picker mode, back returns to the day view and restores the label instead of leaving
        // the activity.
        if (lookUpDateButton.getText().toString()
                .equals(getString(R.string.find_events))) {
            lookUpDateButton.setText(getString(R.string.look_up_date));
            showCalendarFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the list sent to the device: a header entry for the picked day, then one entry per
     * event instance in that day's window. All-day events are skipped unless they start and end on
     * the picked day. The cursor is read with getColumnIndex on the projected columns.
     */
    private ArrayList<CalendarInfo> getCalendarDetails(Calendar calendarInfo) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeZone(TimeZone.getDefault());
        startTime.setTimeInMillis(calendarInfo.getTimeInMillis());
        String[] EVENT_PROJECTION = { CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DTSTART,
                CalendarContract.Instances.DTEND,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DURATION };

        // The window normally runs from 00:01 to 23:59. For the current day it starts at the time
        // of day carried by the passed Calendar, so a value at 14:30 gives 14:30 to 23:59 and
        // events already ended are not returned.
        int hour = 0;
        int mins = 1;

        if (DateUtils.isToday(startTime.getTimeInMillis())) {
            hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(
                    startTime.getTimeInMillis())));
            mins = Integer.parseInt(new SimpleDateFormat("mm").format(new Date(
                    startTime.getTimeInMillis())));
        }

        startTime.set(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH),
                startTime.get(Calendar.DAY_OF_MONTH), hour, mins);
        long start = startTime.getTimeInMillis();

        // The same Calendar is reused for the end bound; this is safe because the start was
        // already copied into start as a long.
        startTime.set(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH),
                startTime.get(Calendar.DAY_OF_MONTH), 23, 59);
        long end = startTime.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and end times in milliseconds as path segments, and
        // the provider returns every instance overlapping that range, with recurring events
        // expanded.
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        Cursor cur = getContentResolver().query(builder.build(),
                EVENT_PROJECTION, null, null, null);

        ArrayList<CalendarInfo> cal_list = new ArrayList<CalendarInfo>();
        // The first list element is a header reading two-digit day, full month name, six dashes,
        // full weekday name; its intersecting flag is true only when the picked day is today.
        CalendarInfo header = new CalendarInfo();
        header.setTime(new SimpleDateFormat("dd MMMM").format(new Date(
                calendarInfo.getTimeInMillis()))
                + "------"
                + new SimpleDateFormat("EEEE").format(new Date(calendarInfo
                        .getTimeInMillis())));
        header.setIntersecting(DateUtils.isToday(calendarInfo
                .getTimeInMillis()));
        cal_list.add(header);

        if (cur.moveToFirst()) {
            do {
                CalendarInfo calInfo = new CalendarInfo();
                Date startingDate;
                Date endingDate;
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd/MM/yyyy HH:mm:SS");

                // All-day instances store DTSTART and DTEND at UTC midnight. Subtracting the local
                // offset (taken at the picked day) moves them to local midnight. Subtracting 1 ms
                // more from the exclusive DTEND lands on the last millisecond of the final day.
                if (Integer
                        .parseInt(cur.getString(cur
                                .getColumnIndex(CalendarContract.Instances.ALL_DAY))) == 1) {
                    startingDate = new Date(
                            Long.parseLong(
                                    cur.getString(cur
                                            .getColumnIndex(CalendarContract.Instances.DTSTART)))
                                    - TimeZone.getDefault().getOffset(
                                            startTime.getTimeInMillis()));

                    // With no DTEND, the end is taken equal to the start, so only the start day is
                    // checked.
                    if (cur.getString(cur
                            .getColumnIndex(CalendarContract.Instances.DTEND)) != null)
                        endingDate = new Date(
                                Long.parseLong(
                                        cur.getString(cur
                                                .getColumnIndex(CalendarContract.Instances.DTEND)))
                                        - TimeZone.getDefault().getOffset(
                                                startTime.getTimeInMillis()) - 1);
                    else
                        endingDate = startingDate;

                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(startingDate.getTime());

                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(endingDate.getTime());

                    // Only keep all-day events that start and end on the selected day
                    if (!(((startCal.get(Calendar.YEAR) == endCal
                            .get(Calendar.YEAR)
                            && startCal.get(Calendar.MONTH) == endCal
                                    .get(Calendar.MONTH) && startCal
                            .get(Calendar.DAY_OF_MONTH) == endCal
                            .get(Calendar.DAY_OF_MONTH)) && (startCal
                            .get(Calendar.DAY_OF_MONTH) == calendarInfo
                            .get(Calendar.DAY_OF_MONTH)
                            && startCal.get(Calendar.MONTH) == calendarInfo
                                    .get(Calendar.MONTH) && startCal
                            .get(Calendar.YEAR) == calendarInfo
                            .get(Calendar.YEAR))))) {
                        // In a do-while, continue jumps to the moveToNext condition, so the
                        // skipped row is left out and iteration still advances.
                        continue;
                    }
                }
                // A null or empty title becomes "No Title"; any other title is shortened by
                // Helper.truncateTo30Chars.
                if (TextUtils
                        .isEmpty(cur.getString(cur
                                .getColumnIndex(CalendarContract.Instances.TITLE)))) {
                    calInfo.setTitle("No Title");
                } else {
                    calInfo.setTitle(Helper.truncateTo30Chars(cur.getString(cur
                            .getColumnIndex(CalendarContract.Instances.TITLE))));
                }
                // The shown time is the raw DTSTART formatted as HH:mm in the default time zone.
                calInfo.setTime(new SimpleDateFormat("HH:mm")
                        .format(new Date(
                                Long.parseLong(cur.getString(cur
                                        .getColumnIndex(CalendarContract.Instances.DTSTART))))));

                // Duration text is chosen in this order: "All Day" for all-day rows, then the
                // DURATION column, then the DTSTART-to-DTEND difference, and otherwise "Not
                // available".
                if (Integer
                        .parseInt(cur.getString(cur
                                .getColumnIndex(CalendarContract.Instances.ALL_DAY))) == 1) {
                    calInfo.setDuration("All Day");

                } else if (cur.getString(cur
                        .getColumnIndex(CalendarContract.Instances.DURATION)) != null) {

                    // Parses the RFC 2445 duration into whole seconds, e.g. "P5400S" and
                    // "PT1H30M" both give 5400.
                    long seconds = Helper.parseDurationSeconds(cur.getString(
                            cur.getColumnIndex(CalendarContract.Instances.DURATION)));
                    // Whole hours plus leftover minutes, with seconds dropped: 5400 s gives 1 hour
                    // and 90 - 60 = 30 minutes, "1 Hours 30 Minutes"; 2700 s gives 0 hours, so
                    // only "45 Minutes".
                    long hours = TimeUnit.SECONDS.toHours(seconds);
                    long minute = (TimeUnit.SECONDS.toMinutes(seconds))
                            - (TimeUnit.SECONDS.toHours(seconds) * 60);
                    calInfo.setDuration(hours == 0 ? minute + " Minutes"
                            : hours + " Hours " + minute + " Minutes");

                } else if (cur.getString(cur
                        .getColumnIndex(CalendarContract.Instances.DTEND)) != null) {
                    // Rows without DURATION but with DTEND get the length from the two
                    // epoch-millisecond values, formatted the same way as above.
                    long seconds = getDifference(
                            Long.parseLong(cur
                                    .getString(cur
                                            .getColumnIndex(CalendarContract.Instances.DTSTART))),
                            Long.parseLong(cur
                                    .getString(cur
                                            .getColumnIndex(CalendarContract.Instances.DTEND))));
                    long hours = TimeUnit.SECONDS.toHours(seconds);
                    long minute = (TimeUnit.SECONDS.toMinutes(seconds))
                            - (TimeUnit.SECONDS.toHours(seconds) * 60);
                    calInfo.setDuration(hours == 0 ? minute + " Minutes" : hours
                            + " Hours " + minute + " Minutes");
                } else {
                    calInfo.setDuration("Not available");
                }
                cal_list.add(calInfo);

            } while (cur.moveToNext());
        }

        // The cursor is closed only after every row has been read.
        cur.close();
        return cal_list;
    }

    /**
     * Returns the whole seconds between the two times, dates included. Argument order does not
     * matter. For example, 09:15 and 10:45 on the same day give 5400.
     */
    private long getDifference(long start, long end) {
        return TimeUnit.MILLISECONDS.toSeconds(Math.abs(end - start));
    }

    /**
     * Does nothing when mInstance is null or not bound. Otherwise it serializes the whole list,
     * header first, as one JSON array on the calendar_commands channel used for clear_view. Its
     * callbacks set and clear isProcessing the same way the clear command does.
     */
    public void sendCalendarData(ArrayList<CalendarInfo> calInfo) {
        if (mInstance == null || !mInstance.isBound())
            return;
        // The TypeToken gives Gson the generic element type, so the list is serialized as a List
        // of CalendarInfo.
        Type collectionType = new TypeToken<List<CalendarInfo>>() {
        }.getType();
        mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.calendar_commands", new Gson().toJson(calInfo, collectionType), new ApiResponseCallbacks<MessageResponse>() {
            @Override
            public void onStart() {
                isProcessing = true;
            }

            @Override
            public void onSuccess(MessageResponse response) {
                isProcessing = false;
            }

            @Override
            public void onFailure(int errorCode) {
                isProcessing = false;
                if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CalendarActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
