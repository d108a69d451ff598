package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.clock.ClockFragmentsStateChangeListener;
import com.dalvefen.sg.partner.ui.clock.StopwatchFragment;
import com.dalvefen.sg.partner.ui.clock.TimerFragment;

/**
 * Hosts the clock, stopwatch and timer pages in a pager and tells the glasses which clock app to
 * show whenever a page is selected here. A page change that came from the glasses is not sent
 * back.
 */
public class ClockActivity extends BaseFragmentActivity implements ClockFragmentsStateChangeListener, ViewPager.OnPageChangeListener {
	private String appId;
	/**
	 * The indices must match getItem.
	 */
	public static final int STOPWATCH_FRAGMENT_INDEX = 1;
	public static final int TIMER_FRAGMENT_INDEX = 2;
	private static final int CLOCK_FRAGMENT_INDEX = 0;
	/** Timer fragment. */
	private TimerFragment timerFragment = new TimerFragment();
	/** Clock fragment. */
	private ClockFragment clockFragment = new ClockFragment();
	/** stop watch fragment. */
	private StopwatchFragment stopwatchFragment = new StopwatchFragment();
	private ViewPager viewPager;
	private boolean isMovedFromSG;
	private RadioButton btnStopwatch;
	private RadioButton btnTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("app_id");
		}
		/** Sets Layout to Clock Activity. */
		setContentView(R.layout.activity_clock);
		/** Pager to manage current fragment, and fragment from swipe events. */
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		/** Keep all pages in memory. */
		viewPager.setOffscreenPageLimit(3);
		/** To show current option selected. */
		btnTimer = (RadioButton) findViewById(R.id.btnTimer);
		btnStopwatch = (RadioButton) findViewById(R.id.btnStopwatch);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
					@Override
					public int getCount() {
						return 3; /** Number of fragments. */
					}

					@Override
					public Fragment getItem(final int position) { /** Pager will call to select current or fragments in swiped to side. */
						// Stopwatch is the fallback, so index 1 and any other position return it.
						BaseFragment fragment = stopwatchFragment; /** Call stop watch fragment. */
						switch (position) {
							case CLOCK_FRAGMENT_INDEX: /** Call Clock fragment. */
								fragment = clockFragment;
								break;
							case TIMER_FRAGMENT_INDEX: /** Call Timer fragment. */
								fragment = timerFragment;
								break;
							default:
						}
						return fragment;
					}

					@Override
					public Object instantiateItem(ViewGroup container, int position) {
						// Keeps the fields pointing at the fragments the pager shows, including
						// those restored after the activity is recreated.
						Object fragment = super.instantiateItem(container, position);
						if (position == CLOCK_FRAGMENT_INDEX) {
							clockFragment = (ClockFragment) fragment;
						} else if (position == TIMER_FRAGMENT_INDEX) {
							timerFragment = (TimerFragment) fragment;
							timerFragment.setClockFragmentsStateChangeListener(ClockActivity.this);
						} else {
							stopwatchFragment = (StopwatchFragment) fragment;
							stopwatchFragment.setClockFragmentsStateChangeListener(ClockActivity.this);
						}
						return fragment;
					}

					@Override
					public int getItemPosition(final Object object) {
						// Positions are fixed, so notifyDataSetChanged never recreates or moves
						// the three fragments.
						return PagerAdapter.POSITION_UNCHANGED; /** Fragment positions never change. */
					}
				});
		viewPager.setOnPageChangeListener(this); /** Call implementation only for page selected. */
		stopwatchFragment.setClockFragmentsStateChangeListener(this);
		timerFragment.setClockFragmentsStateChangeListener(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(sgViewFocusReceiver,new IntentFilter("com.dalvefen.device.app.view_gained_focus")); /** Register to received foreground action. */
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Always open on the clock page.
		viewPager.setCurrentItem(CLOCK_FRAGMENT_INDEX);
	}

	/** Called when a button on the tab bar is selected. */
	public void onClockFragmentChange(final View v) {
		switch (v.getId()) {
			case R.id.btnClock:
				viewPager.setCurrentItem(CLOCK_FRAGMENT_INDEX);
				break;
			case R.id.btnTimer:
				RadioButton source = (RadioButton) v;
				// Resets only when the timer page is already showing and its tab reads the reset
				// label set by onStateChanged. Otherwise the tap just switches to the timer page.
				if ((viewPager.getCurrentItem() == TIMER_FRAGMENT_INDEX)
						&& source.getText().toString().equals(getString(R.string.interface_stopwatch_reset))) {
					timerFragment.reset();
				} else {
					viewPager.setCurrentItem(TIMER_FRAGMENT_INDEX);
				}
				break;
			case R.id.btnStopwatch:
				// Unlike the timer tab, a tap here resets whenever the stopwatch page is already
				// showing, whatever the label.
				if (viewPager.getCurrentItem() == STOPWATCH_FRAGMENT_INDEX) {
					stopwatchFragment.reset();
				} else {
					viewPager.setCurrentItem(STOPWATCH_FRAGMENT_INDEX);
				}
				break;
			default:
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case CLOCK_FRAGMENT_INDEX:
			if (mInstance != null && mInstance.isBound()) 
			{
				// Set by the focus broadcast when the glasses chose this page, so the launch
				// command is not echoed back.
				if (!isMovedFromSG) {
					mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands", "com.dalvefen.sg.device.app.clock.command.launch_clock",
							new ApiResponseCallbacks<MessageResponse>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(MessageResponse response) {
							clockFragment.getDeviceTime();							
						}
						@Override
						public void onFailure(int code) {
							// DEVICE_COMMAND_ERROR shows an unavailable message and leaves the
							// screen. The toast and back navigation are posted to the UI thread,
							// so no thread is assumed for this callback.
							if(code==ApiResponse.DEVICE_COMMAND_ERROR){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(ClockActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
										onBackPressed();
									}
								});
								
							}
						}
					});
				}
				((RadioButton) findViewById(R.id.btnClock)).setChecked(true);
			}
			break;
		case STOPWATCH_FRAGMENT_INDEX:
		// Default shares the stopwatch branch. TIMER_FRAGMENT_INDEX still reaches its own case,
		// because case order does not affect matching.
		default:
			if (mInstance != null && mInstance.isBound()) {
				if (!isMovedFromSG) {
					mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands",
							"com.dalvefen.sg.device.app.clock.command.launch_stop_watch",
							new ApiResponseCallbacks<MessageResponse>() {
								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess(MessageResponse response) {

								}

								@Override
								public void onFailure(int code) {
									if (code == ApiResponse.DEVICE_COMMAND_ERROR) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(ClockActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
												onBackPressed();
											}
										});

									}
								}
							});
				}
				((RadioButton) findViewById(R.id.btnStopwatch)).setChecked(true);
			}
			break;
		case TIMER_FRAGMENT_INDEX:
			if (mInstance != null && mInstance.isBound()) {
				if (!isMovedFromSG) {
					mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.clock.clock_commands",
							"com.dalvefen.sg.device.app.clock.command.launch_timer",
							new ApiResponseCallbacks<MessageResponse>() {
								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess(MessageResponse response) {

								}

								@Override
								public void onFailure(int code) {
									if (code == ApiResponse.DEVICE_COMMAND_ERROR) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(ClockActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
												onBackPressed();
											}
										});

									}
								}
							});
				}
				((RadioButton) findViewById(R.id.btnTimer)).setChecked(true);
			}
			break;
		}
		// Cleared after every selection so only the one page change caused by the glasses skips
		// the command.
		isMovedFromSG = false;
	}


	/**
	 * Called when a fragment state is changed.
	 * 
	 * Only stop watch, and timer fragment notify this state change.
	 * 
	 * Update texts in tabs according to the fragment state.
	 */
	@Override
	public void onStateChanged(final int fragmentIndex, final int state) {
		/** Stop/Reset. */
		if (fragmentIndex == STOPWATCH_FRAGMENT_INDEX) {
			// A reset stopwatch shows the plain stopwatch label. Any other state shows the reset label.
			btnStopwatch.setText(getString( state == StopwatchFragment.STOPWATCH_RESET ? R.string.interface_stopwatch : R.string.interface_stopwatch_reset));
		}
		/** Remove/Reset. */
		if (fragmentIndex == TIMER_FRAGMENT_INDEX) {
			// A stopped timer shows the plain timer label. Every other state uses the stopwatch
			// reset string, which is the text onClockFragmentChange compares against.
			btnTimer.setText(getString(state == TimerFragment.STATE_STOPPED ? R.string.interface_timer : R.string.interface_stopwatch_reset));
		}
	}
	/** Receiver to act According to view focus gained action received */
	private final BroadcastReceiver sgViewFocusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String app = intent.getStringExtra("app");
			if (intent.getAction().equals("com.dalvefen.device.app.view_gained_focus")) {
				if (!TextUtils.isEmpty(app)) {
					if (app.equals("com.dalvefen.sg.device.app.clock.command.launch_clock"))
					{
						// Set before setCurrentItem so onPageSelected sees it; no page change, no flag.
						isMovedFromSG = viewPager.getCurrentItem() != CLOCK_FRAGMENT_INDEX;
						viewPager.setCurrentItem(CLOCK_FRAGMENT_INDEX);
					}
					else if(app.equals("com.dalvefen.sg.device.app.clock.command.launch_stop_watch"))
					{
						isMovedFromSG = viewPager.getCurrentItem() != STOPWATCH_FRAGMENT_INDEX;
						viewPager.setCurrentItem(STOPWATCH_FRAGMENT_INDEX);
					}
					else if(app.equals("com.dalvefen.sg.device.app.clock.command.launch_timer"))
					{
						isMovedFromSG = viewPager.getCurrentItem() != TIMER_FRAGMENT_INDEX;
						viewPager.setCurrentItem(TIMER_FRAGMENT_INDEX);
					}
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_help) {
			// The app id from the launching intent is passed on to the help screen.
			startActivity(new Intent(this, HelpActivity.class).putExtra("app_id", appId));
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(sgViewFocusReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}
}
