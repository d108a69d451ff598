/*
 * Shows one selected day with its event count, the neighbouring days' labels, and previous/next
 * controls. It also sends the selected day to the connected device. calendarInfo is the shared
 * state: taps and two broadcast actions move it by one day, and updateButtons shifts it for labels
 * and restores it before returning. Navigation cannot go earlier than today, because prev is
 * hidden on today and the prev broadcast is ignored then. Taps send the new day and are blocked
 * while a send is in flight. A (re)connection resends the current day.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDayViewFragment extends BaseFragment implements View.OnClickListener, BaseFragment.ServiceConnectionListener {
    private LinearLayout prev;
    private LinearLayout next;
    /**
     * Set to the current moment in onCreateView, and moved only in whole days, so it keeps that
     * time of day.
     */
    private Calendar calendarInfo;
    private TextView yest_Day;
    private TextView yest_Month;
    private TextView tom_Day;
    private TextView tom_Month;
    private TextView numberOfEvents;
    private TextView today;
    private TextView dayOfWeek;

    /**
     * Changed only by the callbacks of the send made in onClick; the send in onConnected does not
     * touch it.
     */
    private boolean isProcessing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendarday, container,
                false);
        calendarInfo = Calendar.getInstance();

        prev = (LinearLayout) view
                .findViewById(R.id.yesterday);

        next = (LinearLayout) view.findViewById(R.id.tomorrow);
        yest_Day = (TextView) view.findViewById(R.id.yesterdayDay);
        yest_Month = (TextView) view.findViewById(R.id.yesterdayMonth);
        tom_Day = (TextView) view.findViewById(R.id.tomorrowDay);
        tom_Month = (TextView) view.findViewById(R.id.tomorrowMonth);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        numberOfEvents = (TextView) view.findViewById(R.id.numberOfEvents);
        today = (TextView) view.findViewById(R.id.today);
        dayOfWeek = (TextView) view.findViewById(R.id.lblDayOfWeek);
        // This check is repeated in updateButtons, which runs from onResume.
        if (DateUtils.isToday(calendarInfo.getTimeInMillis())) {
            prev.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Fills in the count, today label, weekday and neighbour labels. The current time is saved in
     * time, and calendarInfo is restored after each temporary one-day shift, so it ends unchanged.
     * On a month's last day, the tomorrow label shows day 1 with the next month's upper-cased
     * abbreviation.
     */
    private void updateButtons() {

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

        long time = calendarInfo.getTimeInMillis();
        numberOfEvents.setText(String.valueOf(getCalendarEventCount())
                + " Events");
        // The saved time is restored before the labels are formatted.
        calendarInfo.setTimeInMillis(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM");

        today.setText(simpleDateFormat.format(new Date(calendarInfo
                .getTimeInMillis())));

        dayOfWeek.setText(new SimpleDateFormat(", EEEE").format(new Date(
                calendarInfo.getTimeInMillis())));

        calendarInfo.add(Calendar.DAY_OF_MONTH, -1);
        yest_Day
                .setText(String.valueOf(calendarInfo.get(Calendar.DAY_OF_MONTH)));
        yest_Month.setText(monthFormat.format(
                new Date(calendarInfo.getTimeInMillis())).toUpperCase());
        calendarInfo.setTimeInMillis(time);

        calendarInfo.add(Calendar.DAY_OF_MONTH, 1);
        tom_Day.setText(String.valueOf(calendarInfo.get(Calendar.DAY_OF_MONTH)));
        tom_Month.setText(monthFormat.format(
                new Date(calendarInfo.getTimeInMillis())).toUpperCase());
        calendarInfo.setTimeInMillis(time);

        // Prev is shown again as soon as the selected day moves past today.
        if (DateUtils.isToday(calendarInfo.getTimeInMillis())) {
            prev.setVisibility(View.INVISIBLE);
        } else {
            prev.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns how many instances overlap the selected day's window. It uses the same
     * 00:01-or-current-time to 23:59 window as CalendarActivity.getCalendarDetails. It starts from
     * the row count and subtracts each all-day event that is not confined to the selected day.
     */
    private int getCalendarEventCount() {

        Date startingDate;
        Date endingDate;
        Calendar startCal;
        Calendar endCal;
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(calendarInfo.getTimeInMillis());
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

        startTime.set(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH),
                startTime.get(Calendar.DAY_OF_MONTH), 23, 59);
        long end = startTime.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
                .buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        // A null projection returns every column, so ALL_DAY, DTSTART and DTEND can be looked up
        // by name below.
        Cursor cur = getActivity().getContentResolver().query(builder.build(),
                null, null, null, null);
        // Every row starts as counted; only the all-day check below can lower this.
        int count = cur.getCount();
        if (cur.moveToFirst()) {
            do {

                SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd/MM/yyyy HH:mm:SS");

                if (Integer
                        .parseInt(cur.getString(cur
                                .getColumnIndex(CalendarContract.Instances.ALL_DAY))) == 1) {
                    // Converts the UTC-midnight all-day times to local midnight; the 1 ms taken
                    // from the exclusive DTEND keeps a one-day event on a single date.
                    startingDate = new Date(
                            Long.parseLong(
                                    cur.getString(cur
                                            .getColumnIndex(CalendarContract.Instances.DTSTART)))
                                    - TimeZone.getDefault().getOffset(
                                            startTime.getTimeInMillis()));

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

                    startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(startingDate.getTime());

                    endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(endingDate.getTime());

                    // All-day events not lying entirely on the selected day are not counted
                    if (((startCal.get(Calendar.YEAR) == endCal
                            .get(Calendar.YEAR)
                            && startCal.get(Calendar.MONTH) == endCal
                                    .get(Calendar.MONTH) && startCal
                            .get(Calendar.DAY_OF_MONTH) == endCal
                            .get(Calendar.DAY_OF_MONTH)) && (startCal
                            .get(Calendar.DAY_OF_MONTH) == startTime
                            .get(Calendar.DAY_OF_MONTH)
                            && startCal.get(Calendar.MONTH) == startTime
                                    .get(Calendar.MONTH) && startCal
                            .get(Calendar.YEAR) == startTime.get(Calendar.YEAR)))) {

                    } else {
                        count--;
                    }

                }
            } while (cur.moveToNext());
        }
        cur.close();
        return count;
    }

    /**
     * Handles day-move broadcasts by moving calendarInfo and refreshing labels. Unlike onClick, it
     * does not send the new day to the device.
     */
    private final BroadcastReceiver commandReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.dalvefen.message.move_calendar_prev_day")) {
                // A prev broadcast received on today is ignored, which keeps navigation from going
                // before today.
                if (prev != null && !DateUtils.isToday(calendarInfo.getTimeInMillis())) {
                    calendarInfo.add(Calendar.DAY_OF_MONTH, -1);
                }

            } else if (intent.getAction().equals("com.dalvefen.message.move_calendar_next_day")) {

                if (next != null) {
                    calendarInfo.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            // Runs for any received action, even when the day did not move.
            updateButtons();

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // One receiver is registered twice, once per action; the single unregisterReceiver in
        // onDetach removes both registrations.
        getActivity().registerReceiver(commandReciever,
                new IntentFilter("com.dalvefen.message.move_calendar_next_day"));
        getActivity().registerReceiver(commandReciever,
                new IntentFilter("com.dalvefen.message.move_calendar_prev_day"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(commandReciever);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here means onConnected fires and resends the current day when the service
        // connects.
        setServiceConnectionListener(this);
        updateButtons();
    }


    @Override
    public void onClick(View view) {
        // While a send is pending, a tap shows a toast and leaves the day unchanged.
        if(isProcessing) {
            Toast.makeText(getActivity(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        if (view == prev) {
            calendarInfo.add(Calendar.DAY_OF_MONTH, -1);
        } else if (view == next) {
            calendarInfo.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The labels are updated before the send, so the screen changes even if the device command
        // later fails.
        updateButtons();
        mInstance.getInstance().sendCalendarData(calendarInfo, new ApiResponseCallbacks<MessageResponse>() {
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
                // getActivity is checked because the fragment may have detached before the
                // callback arrives.
                if(errorCode == ApiResponse.DEVICE_COMMAND_ERROR && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnected(SGPartnerSDK instance) {
        // Sends the current day on connection without setting isProcessing, so taps are not
        // blocked during this send.
        mInstance.getInstance().sendCalendarData(calendarInfo, new ApiResponseCallbacks<MessageResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(MessageResponse response) {
            }

            @Override
            public void onFailure(int errorCode) {
                if(errorCode == ApiResponse.DEVICE_COMMAND_ERROR && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDisconnecting(SGPartnerSDK instance) {

    }

    @Override
    public void onDisconnected() {

    }
}
