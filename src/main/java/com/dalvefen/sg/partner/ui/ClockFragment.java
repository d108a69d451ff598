package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.SGTime;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time text, date text. Launch "clock" application in your Smart Glasses,
 * and get local time from your glasses.
 */
public class ClockFragment extends GeneralAppFragment {
	/** Name used to save / retrieve shares preference. */
    private static final String PREFERENCE_NAME = "time_offset";
    /**
     * Key for the offset from phone time to glasses time, in milliseconds.
     */
    private static final String OFFSET = "offset";
    private static final String TIME_ZONE = "zone";
	/** Text view to display time. */
	private TextView lblTime;
	/** Text view to display date. */
	private TextView lblDate;
	/** Handler to post time update runnable. */
	private final Handler handler = new Handler();
	/**
	 * Glasses time minus phone time. For example, glasses at 10:00:05 and phone at 10:00:00 give
	 * +5000.
	 */
	private long time_differrence;
	/**
	 * Time zone ID from the glasses. TimeZone.getTimeZone falls back to GMT for an ID it does not
	 * recognise.
	 */
	private String zone;	
	/**Updates the Clock after 500ms*/
	private final Runnable runnable = new Runnable() {		
		/**Updated the Lblwith timer difference and zone preference received*/
		@Override
		public void run() {
			// Phone clock plus the stored offset gives glasses time. A phone time of 1000000 with
			// an offset of +5000 displays 1005000.
			long servertime = System.currentTimeMillis() + time_differrence;//current phone time+server time difference
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			dateFormat.setTimeZone(TimeZone.getTimeZone(zone));
			String timeStamp = dateFormat.format(new Date(servertime));
			lblTime.setText(timeStamp);
			SimpleDateFormat dateFormat_date = new SimpleDateFormat("EEEE, MMMM dd");
			dateFormat_date.setTimeZone(TimeZone.getTimeZone(zone));
			String timeStamp_date = dateFormat_date.format(new Date(servertime));
			lblDate.setText(timeStamp_date);
			// Reposts itself every 500 ms so a minute change shows within half a second. It stops
			// only through removeCallbacks in onDestroyView.
			handler.postDelayed(this, 500L);
		}
	};
	
	/**
	 * Called by the system to create the view for this Activity.
	 * 
	 * @param inflater
	 *            Inflates XML files.
	 * @param container
	 *            Root container for the Activity.
	 * @param savedInstanceState
	 *            Saved state.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		/** Sets Layout to use when draw the Activity view. First view in tab. */
		View view = inflater.inflate(R.layout.fragment_clock, container, false);
		/** Find Label Time to display hours and minutes. */
		lblTime = (TextView) view.findViewById(R.id.lblTime);
		/** Find Label Date to display day, and day number. */
		lblDate = (TextView) view.findViewById(R.id.lblDate);
		// Shows the cached offset and zone at once, before the glasses reply.
		time_differrence=getTimeDifference();
		long servertime = System.currentTimeMillis() + time_differrence;
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		zone=getTimeZone();
		dateFormat.setTimeZone(TimeZone.getTimeZone(zone));
		String timeStamp = dateFormat.format(new Date(servertime));
		lblTime.setText(timeStamp);
		SimpleDateFormat dateFormat_date = new SimpleDateFormat("EEEE, MMMM dd");
		dateFormat_date.setTimeZone(TimeZone.getTimeZone(zone));
		String timeStamp_date = dateFormat_date.format(new Date(servertime));		
		lblDate.setText(timeStamp_date);
		// Outside ClockActivity a tap launches the clock app on the glasses. Inside it, page
		// selection sends the launch commands instead.
		if (!(getActivity() instanceof ClockActivity)) {
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					launchApp();

				}
			});
		}
		// Lets onSdkConnected fetch the device time once the SDK connects.
		setServiceConnectionListener(this);
		return view;
	}

	/**
	 * Starts updating time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		/** Get Device time and start updating clock time*/
		getDeviceTime();
	}

	/** Remove callback for update time. */
	@Override
	public void onDestroyView() {
		// Removes every queued copy of the update runnable, including ones posted by repeated
		// getDeviceTime replies.
		handler.removeCallbacks(runnable);
		super.onDestroyView();
	}

	@Override
	public void launchApp() {
		SGPartnerSDK sgInstance=getInstance();
		// isStarted blocks repeat launches. It is set in onStart and cleared only by
		// setStartedFalse.
		if (sgInstance != null && !isStarted) {
			sgInstance.launchApplication("com.dalvefen.sg.device.app.clock", new ApiResponseCallbacks<MessageResponse>() {
				@Override
				public void onStart() {
					isStarted = true;
				}

				@Override
				public void onSuccess(MessageResponse message) {
					
				}

				@Override
				public void onFailure(int code) {
				
				}
			});
		}
	}
	
	/**Used to Send the Request for fetching device time*/
	public void getDeviceTime()
	{
		SGPartnerSDK sgInstance=getInstance();
		if(sgInstance!=null)
		{
			sgInstance.getDeviceTime(new ApiResponseCallbacks<MessageResponse>() {				
				@Override
				public void onStart() {}				
				/**Gets the Response from the glasses and display it in the form actual device time when glasss configured */
				@Override
				public void onSuccess(MessageResponse response) {
					/**Calculate the time difference between phone time and glasses time*/
					if(getActivity()!=null)
					{
					SGTime sgTime=response.getResponseMessage(SGTime.class);
					long current_stamp=System.currentTimeMillis();
					long serverTime=sgTime.getTime();
					zone=sgTime.getTimeZone();
					// The offset is measured against the phone clock when the reply arrives, so
					// transit delay is included in it.
					time_differrence=serverTime-current_stamp;
					setTimeDifference(time_differrence);
					setTimeZone(zone);
					// The display keeps its old values until this first post runs, 500 ms later.
					handler.postDelayed(runnable, 500L);
					}
				}					
				@Override
				public void onFailure(int code) {}
			});
		}	
	}
	
	    /**Gets the Sharedpreference data for time difference */
	    private long getTimeDifference() {
	        // The fragment must be attached here, or getActivity returns null.
	        SharedPreferences settings = this.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	        getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	        return settings.getLong(OFFSET, 0);
	    }
	    
	    /**Sets the Sharedpreference data for time difference*/
	    private void setTimeDifference(final long offset) {
	        SharedPreferences settings = getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putLong(OFFSET, offset);
	        // commit writes synchronously on the calling thread.
	        editor.commit();
	    }
	    /**Gets the Sharedpreference data for Time Zone */
	    private String getTimeZone() {
	        SharedPreferences settings = this.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	        return settings.getString(TIME_ZONE, TimeZone.getDefault().getID());
	    }
	    /**Sets the Sharedpreference data for Time Zone */
	    private void setTimeZone(final String zone) {
	        SharedPreferences settings = getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString(TIME_ZONE, zone);
	        editor.commit();
	    }

	@Override
	protected void onSdkConnected(SGPartnerSDK sdk) {
		getDeviceTime();
	}

	/**
	 * Allows launchApp to launch the glasses app again.
	 */
	public void setStartedFalse() {
		isStarted=false;
	}
}
