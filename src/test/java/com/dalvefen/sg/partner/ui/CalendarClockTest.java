/*
 * Tests the calendar and clock screens against a connected Host whose shadowed glasses record what
 * the phone sends in requests and received, and can send messages back. Calendar tests fill the
 * phone's calendar provider with events placed at hour offsets from local midnights given by day.
 * They then step days from phone buttons and glasses messages, checking both the date label and
 * what reached the glasses. The clock test sets the glasses' zone and offset and checks the shown
 * time. It then follows the stopwatch and timer commands sent for each tap.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.start.Host;
import com.dalvefen.sg.start.PhoneProviders;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calendar and the clock: the phone's agenda and the glasses' time, in step with the glasses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class CalendarClockTest {

	/**
	 * MSG prefixes messages from the glasses, CALENDAR and CLOCK_COMMANDS name the command
	 * channels, and CLOCK prefixes clock command names.
	 */
	private static final String MSG = "com.dalvefen.message.", CALENDAR = "com.dalvefen.sg.device.app.calendar_commands",
			CLOCK = "com.dalvefen.sg.device.app.clock.", CLOCK_COMMANDS = CLOCK + "clock_commands";
	/**
	 * One hour in milliseconds, so 24 * HOUR - 60000 ends Standup at 23:59 today.
	 */
	private static final long HOUR = 3600000;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host().connect();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void daysAgendaSentStepsFromThePhoneAndTheGlassesAndAnotherDateLookedUp() throws Exception {
		long today = day(0);
		// Today holds only Standup, which gives "1 Events". Day 5 holds Concert (20:00 to 22:00)
		// and Party (23:00 to 00:30 on day 6).
		PhoneProviders.Calendar.install().add("Standup", today, today + 24 * HOUR - 60000)
				.add("Dentist", day(1) + 10 * HOUR, day(1) + 11 * HOUR).add("Flight", day(2) + 9 * HOUR, day(2) + 12 * HOUR)
				.add("Concert", day(5) + 20 * HOUR, day(5) + 22 * HOUR)
				.add("Party", day(5) + 23 * HOUR, day(6) + HOUR / 2);
		Activity calendar = host.openApp("com.dalvefen.sg.device.app.calendar");
		// The view is cleared on the glasses before a day's events are shown.
		host.awaitSent(CALENDAR, "com.dalvefen.sg.device.app.calendar.clear_view");
		awaitOnGlasses("Standup");
		assertEquals("1 Events", label(calendar, R.id.numberOfEvents));

		calendar.findViewById(R.id.tomorrow).performClick();
		awaitOnGlasses("Dentist");
		assertEquals(new SimpleDateFormat("dd MMM").format(new Date(day(1))), label(calendar, R.id.today));
		// The glasses' next-day message moves from day 1 to day 2, and the label follows once the
		// message is handled.
		host.glasses.send(MSG + "move_calendar_next_day", "");
		awaitOnGlasses("Flight");
		Host.pumpUntil(() -> label(calendar, R.id.today).equals(new SimpleDateFormat("dd MMM").format(new Date(day(2)))), 0);
		host.glasses.send(MSG + "move_calendar_prev_day", "");
		Host.pumpUntil(() -> label(calendar, R.id.today).equals(new SimpleDateFormat("dd MMM").format(new Date(day(1)))), 0);
		calendar.findViewById(R.id.yesterday).performClick();
		Host.pumpUntil(() -> label(calendar, R.id.today).equals(new SimpleDateFormat("dd MMM").format(new Date(today))), 0);

		TextView lookUp = calendar.findViewById(R.id.btnLookUp);
		lookUp.performClick();
		// The first click turns the button into the find-events step and shows the date picker;
		// the second click looks up the picked date.
		assertEquals(calendar.getString(R.string.find_events), lookUp.getText().toString());
		Host.pumpUntil(() -> calendar.findViewById(R.id.datePicker) != null, 0);
		Calendar concert = Calendar.getInstance();
		concert.setTimeInMillis(day(5));
		((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(concert.get(Calendar.YEAR), concert.get(Calendar.MONTH), concert.get(Calendar.DAY_OF_MONTH));
		lookUp.performClick();
		// Concert's title in any request MESSAGE ends the wait, and Party's 23:00 to 00:30 gives 1
		// Hours 30 Minutes.
		Host.pumpUntil(() -> host.glasses.requests.stream().anyMatch(r -> r.get("MESSAGE").toString().contains("Concert")), 0);
		// An event past midnight lasts from its start to its end.
		assertTrue(host.glasses.requests.stream().anyMatch(r -> r.get("MESSAGE").toString().contains("1 Hours 30 Minutes")));
	}

	@Test
	public void glassesStepDaysBeforeThePhoneSentAnyAgenda() throws Exception {
		PhoneProviders.Calendar.install().add("Dentist", day(1) + 10 * HOUR, day(1) + 11 * HOUR);
		host.glasses.send(MSG + "move_calendar_prev_day", "");
		host.glasses.send(MSG + "move_calendar_next_day", "");
		awaitOnGlasses("Dentist");
	}

	@Test
	public void clockShowsTheGlassesTimeAndKeepsItsPagesStopwatchAndTimerInStep() throws Exception {
		host.glasses.timeZone = "Asia/Tokyo";
		host.glasses.clockOffset = 2 * HOUR;
		Activity clock = host.openApp("com.dalvefen.sg.device.app.clock");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		time.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// Expected time is now plus the glasses' 2 hour offset, formatted in Tokyo time to the
		// minute.
		Host.pumpUntil(() -> label(clock, R.id.lblTime).equals(time.format(new Date(System.currentTimeMillis() + 2 * HOUR))), 100);
		// The glasses' zone is saved under "zone" in the "time_offset" preferences.
		assertEquals("Asia/Tokyo", clock.getSharedPreferences("time_offset", 0).getString("zone", ""));

		clock.findViewById(R.id.btnStopwatch).performClick();
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.launch_stop_watch");
		clock.findViewById(R.id.btnStartStopWatch).performClick();
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.start_stop_watch");
		// The same button pauses what it started; a second click on the stopwatch tab sends reset.
		clock.findViewById(R.id.btnStartStopWatch).performClick();
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.pause_stop_watch");
		clock.findViewById(R.id.btnStopwatch).performClick();
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.reset_stop_watch");

		// The glasses' focus on the timer page switches the phone to its timer tab.
		host.glasses.send("com.dalvefen.device.app.view_gained_focus", CLOCK + "command.launch_timer");
		Host.pumpUntil(((RadioButton) clock.findViewById(R.id.btnTimer))::isChecked, 0);
		View dial = clock.findViewById(R.id.seekbar);
		// A touch 50 px right of the dial's centre sets a timer length, read back from txtTime as
		// H:M:S.
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f + 50, dial.getHeight() / 2f, 0));
		String length = ((TextView) ((View) dial.getParent()).findViewById(R.id.txtTime)).getText().toString();
		String[] hms = length.split(":");
		// For example "0:05:30" gives ((0 * 60 + 5) * 60 + 30) * 1000 = 330000.
		long millis = ((Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * 60 + Long.parseLong(hms[2])) * 1000;
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.set_timer-" + millis);
		clock.findViewById(R.id.btnStart).performClick();
		host.awaitSent(CLOCK_COMMANDS, CLOCK + "command.start_timer-" + millis);
		// Rules out a touch that set no length, for which both sent commands would end in 0.
		assertTrue(millis > 0);
	}

	/** Midnight of today plus the given number of days. */
	private static long day(int offset) {
		// Uses the default zone, and adding days rolls over month and year ends.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c.getTimeInMillis();
	}

	private static String label(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until the day objects that the phone put on the glasses name this event and the transfer has ended. */
	private void awaitOnGlasses(String title) throws InterruptedException {
		// ISO-8859-1 maps each byte to one character, so any bytes decode and an ASCII title can
		// be found in them.
		Host.pumpUntil(() -> host.glasses.received.values().stream().anyMatch(b -> new String(b, StandardCharsets.ISO_8859_1).contains(title)), 0);
		// The SDK takes no second day while one is still on its way.
		host.awaitIdle();
	}
}
