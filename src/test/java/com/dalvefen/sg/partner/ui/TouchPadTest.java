package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The touch pad: the phone's screen and keyboard driving the glasses' apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class TouchPadTest {

	private static final String MSG = "com.dalvefen.message.";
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
	public void touchesKeysAndButtonsReachTheGlassesAndTheKeyboardFollowsTheInputField() throws Exception {
		Activity pad = host.openApp("com.example.notes");
		host.awaitSent(MSG + "mousepad_activate", "true");
		View surface = pad.findViewById(3); // the pad, by the id the screen gives it
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 130, 120);
		touch(surface, MotionEvent.ACTION_UP, 130, 120);
		host.awaitSent(MSG + "mousepad_down", "{\"XCoord\":100.0,\"YCoord\":100.0}");
		host.awaitSent(MSG + "mousepad_up", "{\"XCoord\":130.0,\"YCoord\":120.0}");
		Host.pumpUntil(() -> reports(2) > 0, 0);

		// A tap clicks, then asks the glasses for an open input field: the keyboard shows for one.
		host.glasses.input = new String[] {MSG + "openkeyboard", host.glasses.input[1]};
		touch(surface, MotionEvent.ACTION_DOWN, 50, 50);
		touch(surface, MotionEvent.ACTION_UP, 50, 50);
		InputMethodManager keyboard = (InputMethodManager) pad.getSystemService(Context.INPUT_METHOD_SERVICE);
		Host.pumpUntil(() -> shadowOf(keyboard).isSoftInputVisible(), 50);
		host.glasses.input = new String[] {"", host.glasses.input[1]};
		touch(surface, MotionEvent.ACTION_DOWN, 50, 50);
		touch(surface, MotionEvent.ACTION_UP, 50, 50);
		Host.pumpUntil(() -> !shadowOf(keyboard).isSoftInputVisible(), 50);

		// Two fingers: a scroll gives arrow keys, a pinch Enter; typed keys follow, a deletion as a chat message.
		long keys = reports(1);
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		touch(surface, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 140, 100);
		for (int y = 98; y > 60; y -= 2) {
			touch(surface, MotionEvent.ACTION_MOVE, 100, y, 140, y);
		}
		Host.pumpUntil(() -> reports(1) > keys, 50);
		long scrolled = reports(1);
		touch(surface, MotionEvent.ACTION_MOVE, 40, 60, 240, 60);
		Host.pumpUntil(() -> reports(1) > scrolled, 50);
		long pinched = reports(1);
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Host.pumpUntil(() -> reports(1) > pinched, 50);
		// A held key repeats; once it is released no key stays down on the glasses.
		pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1));
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Host.pumpUntil(() -> reports(1) >= pinched + 3, 50);
		byte[] released = host.glasses.hidReports.stream().filter(r -> r[1] == 1).reduce((a, b) -> b).get();
		assertArrayEquals(new byte[6], Arrays.copyOfRange(released, 4, 10));
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		Host.pumpUntil(() -> host.glasses.requests.stream().anyMatch(r -> r.get("MESSAGE_ID").getAsString().equals(MSG + "keypad_press")), 50);
		// Typed text goes as one event that reads back whole, commas and all.
		pad.dispatchKeyEvent(new KeyEvent(0, "a, b", -1, 0));
		Host.pumpUntil(() -> host.glasses.lastRequest(MSG + "keypad_press").get("MESSAGE").getAsString().contains("a, b"), 50);
		assertEquals("a, b", Communication.unserializeKeyEvent(host.glasses.lastRequest(MSG + "keypad_press").get("MESSAGE").getAsString()).getCharacters());

		// The header's Back, Home and Menu buttons send those keys; Home also leaves the touch pad.
		ViewGroup header = (ViewGroup) ((ViewGroup) surface.getParent()).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			long before = reports(1);
			header.getChildAt(i).performClick();
			Host.pumpUntil(() -> reports(1) >= before + 2, 0);
		}
		assertTrue(pad.isFinishing());
	}

	@Test
	public void closesWhenTheAppLosesFocus() throws Exception {
		Activity pad = host.openApp("com.example.notes");
		host.glasses.appLostFocus();
		Host.pumpUntil(pad::isFinishing, 0);
	}

	@Test
	public void glassesOpenTheTouchPadAndTheKeyboard() throws Exception {
		EditorInfo field = new EditorInfo();
		field.packageName = "com.example.notes";
		host.glasses.openTouchpad(field);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		assertFalse(shadowOf(host.app).peekNextStartedActivity().getBooleanExtra("keyboardOpen", true));
		assertEquals(TouchPadActivity.class, host.openNext().getClass());
		host.glasses.openKeyboard(field);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity pad = host.openNext();
		InputMethodManager keyboard = (InputMethodManager) pad.getSystemService(Context.INPUT_METHOD_SERVICE);
		Host.pumpUntil(() -> shadowOf(keyboard).isSoftInputVisible(), 50);
	}

	/** The number of HID reports the glasses got: 1 keyboard, 2 mouse. */
	private long reports(int kind) {
		return host.glasses.hidReports.stream().filter(r -> r[1] == kind).count();
	}

	/** Sends a touch of one or two fingers, given as x, y pairs. */
	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
