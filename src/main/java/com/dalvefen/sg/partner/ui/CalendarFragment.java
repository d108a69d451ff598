/*
 * Shows how many calendar events remain today and hands taps off to the device calendar app.
 * onCreateView inflates the layout and keeps the label. onResume refills the label from
 * getCalendarEventCount each time the fragment returns to the foreground. A tap anywhere on the
 * view calls launchApp, which sends the launch request only while the inherited isStarted flag is
 * false. The request's onStart sets that flag, so later taps do nothing until setStartedFalse
 * clears it.
 */
package com.dalvefen.sg.partner.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarFragment extends GeneralAppFragment {
	
	/**
	 * Assigned in onCreateView, which runs before onResume writes the count into it.
	 */
	TextView eventCount;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		
		View view = inflater.inflate( R.layout.fragment_calendar, container, false );
		
		eventCount = (TextView) view.findViewById( R.id.txtUpComingEvents );
		
		// The listener covers the whole fragment view, not one button, so a tap anywhere starts
		// the calendar app.
		view.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				launchApp();	
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on every resume, so the count is fresh after the user comes back from the
		// calendar app.
		eventCount.setText( getString( R.string.upcoming_events, getCalendarEventCount() ) );
	}
	
	@Override
	public void launchApp() {
		final SGPartnerSDK instance = getInstance();
		
		// No request is sent when the SDK instance is missing or a launch has already begun.
		if( ( instance != null ) && !isStarted ) {
			final ApiResponseCallbacks<MessageResponse> cb =
				new ApiResponseCallbacks<MessageResponse>() {
			
				@Override
				public void onStart() {
					// From here until setStartedFalse, repeated taps send no second launch
					// request.
					isStarted = true;
				}
				
				@Override
				public void onSuccess( MessageResponse data ) {
				}

				@Override
				public void onFailure( int code ) {
				}
			};
			
			instance.launchApplication( "com.dalvefen.sg.device.app.calendar", cb );
		}
	}
	
	/*
	 This method decides how many calendar events are today by omitting the events of tomorrow 
	 */
	private int getCalendarEventCount() {
		// The query window runs from the current moment to 23:59 today in the default time zone.
		Calendar beginTime = Calendar.getInstance();
		int rowCount = 0;

		// Hour and minute are read back from the same instant in the default time zone, and
		// seconds and milliseconds are left as they were, so startMillis stays at the current
		// moment.
		beginTime.set( beginTime.get( Calendar.YEAR ),
				beginTime.get( Calendar.MONTH ), beginTime.get( Calendar.DATE ), Integer.parseInt( new SimpleDateFormat( "HH" ).format( new Date( beginTime.getTimeInMillis() ) ) ), Integer.parseInt( new SimpleDateFormat( "mm" ).format( new Date( beginTime.getTimeInMillis() ) ) ) );
		long startMillis = beginTime.getTimeInMillis();
		// The same Calendar is moved to 23:59 today; the all-day checks below compare their dates
		// against this end-of-day value.
		beginTime.set( beginTime.get( Calendar.YEAR ),
				beginTime.get( Calendar.MONTH ), beginTime.get( Calendar.DATE ), 23, 59 );

		long endMillis = beginTime.getTimeInMillis();

		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The Instances URI takes begin and end millis as path segments, so the provider returns
		// each occurrence overlapping now..23:59, with recurring events expanded into separate
		// rows.
		ContentUris.appendId( builder, startMillis );
		ContentUris.appendId( builder, endMillis );
		String selection = "";
		Cursor cur = getActivity().getContentResolver().query( builder.build(), null, selection, null, null );
		// The total is the starting point; all-day rows that do not fall exactly on today are
		// subtracted below.
		rowCount = cur.getCount();
		if( cur.moveToFirst() ) {
			do {
				SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:SS" );
				String isAllDay = cur.getString( cur.getColumnIndex( "allDay" ) );
				int allDay = Integer.parseInt( isAllDay );

				if( allDay == 1 ) {
					// All-day events are stored in UTC; shift them into the local time zone
					Date start = new Date( Long.parseLong( cur.getString( cur.getColumnIndex( "dtstart" ) ) ) - TimeZone.getDefault().getOffset( beginTime.getTimeInMillis() ) );
					// With no dtend, the event is treated as lasting only its start day.
					Date finish = start;
					if( cur.getString( cur.getColumnIndex( "dtend" ) ) != null ) {
						// Example at UTC+2: an all-day event for tomorrow has dtend at the next
						// day 00:00 UTC, and subtracting 2 hours and 1 ms gives tomorrow
						// 23:59:59.999 local, so start and end both land on tomorrow and the row
						// is subtracted.
						finish = new Date( Long.parseLong( cur.getString( cur.getColumnIndex( "dtend" ) ) ) - TimeZone.getDefault().getOffset( beginTime.getTimeInMillis() ) - 1 );
					}
					Calendar startCal = Calendar.getInstance();
					startCal.setTimeInMillis( start.getTime() );
					Calendar endCal = Calendar.getInstance();
					endCal.setTimeInMillis( finish.getTime() );

					// A row is kept only when its start and end share one local date and that date
					// is today, so a multi-day all-day event is subtracted even when today lies
					// inside it.
					if( ( ( startCal.get( Calendar.YEAR ) == endCal.get( Calendar.YEAR ) ) && ( startCal.get( Calendar.MONTH ) == endCal.get( Calendar.MONTH ) ) && ( startCal.get( Calendar.DAY_OF_MONTH ) == endCal.get( Calendar.DAY_OF_MONTH ) ) ) && ( ( startCal.get( Calendar.DAY_OF_MONTH ) == beginTime.get( Calendar.DAY_OF_MONTH ) ) && ( startCal.get( Calendar.MONTH ) == beginTime.get( Calendar.MONTH ) ) && ( startCal.get( Calendar.YEAR ) == beginTime.get( Calendar.YEAR ) ) ) ) {
						// single-day event falling on today: keep it counted
					} else {
						rowCount--;
					}
				}

			} while( cur.moveToNext() );
		}
		cur.close();
		return rowCount;
	}
	
	/**
	 * Clears the launch guard so the next tap can start the calendar app again.
	 */
	public void setStartedFalse(){
		isStarted = false;
	}
}
