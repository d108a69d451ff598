/*
 * Tests the camera screen against a connected Host whose shadowed glasses hold camera settings and
 * media. The shadow records requests, answers them, or leaves named messages unanswered. Before
 * each test, the glasses report brightness 70 and the screen is opened, then the test waits for
 * "focus" in the "cam_settings" preferences as the sign that the glasses' settings were read.
 * Tests then tap or click views and wait for commands and settings JSON on the camera channels,
 * for kept preferences and for the glasses' own state. The helpers click views, count sent
 * messages and tap the camera page.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.start.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera app: its screen opened by the glasses' focus, pictures, video, the camera settings and the apps' help. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class CameraTest {

	/**
	 * COMMANDS and SETTINGS are the two channels the screen sends on; CAM prefixes the command
	 * names.
	 */
	private static final String CAM = "com.dalvefen.sg.device.app.camera.", COMMANDS = CAM + "camera_commands", SETTINGS = CAM + "camera_settings";
	private Host host;
	private Activity camera;
	private SharedPreferences kept;

	@Before
	public void setUp() throws Exception {
		host = new Host().connect();
		host.glasses.camera.addProperty("brightness", 70);
		camera = host.openApp("com.dalvefen.sg.device.app.camera");
		kept = host.app.getSharedPreferences("cam_settings", 0);
		// The screen is ready once it has kept the glasses' focus window.
		Host.pumpUntil(() -> kept.contains("focus"), 0);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void screenReadsTheGlassesSettingsKeepsItsPageInStepAndClosesOnLostFocus() throws Exception {
		assertEquals(70, kept.getInt("brightness", 0));
		// "0,0,640,360" is the whole 640x360 glasses display, kept before any focus change.
		assertEquals("0,0,640,360", kept.getString("focus", ""));
		camera.findViewById(R.id.btnVideo).performClick();
		host.awaitSent(COMMANDS, CAM + "command.launch_video");
		// The glasses' focus on the camera page moves the phone back from the video tab.
		host.glasses.send("com.dalvefen.device.app.view_gained_focus", CAM + "command.launch_camera");
		Host.pumpUntil(((RadioButton) camera.findViewById(R.id.btnCamera))::isChecked, 0);
		host.glasses.appLostFocus();
		Host.pumpUntil(camera::isFinishing, 0);
	}

	/**
	 * With app_commands unanswered, a tap sends take_picture and a second tap only shows the wait
	 * toast. A picture_failed message ends the wait. A retry then adds one photo to the glasses'
	 * media. When app_commands go unanswered again, the wait ends by timing out.
	 */
	@Test
	public void pictureWaitRefusesASecondTapAndEndsOnFailedOrTaken() throws Exception {
		int photos = host.glasses.media.size();
		host.glasses.unanswered.add("com.dalvefen.message.app_commands");
		tap();
		host.awaitSent(COMMANDS, CAM + "command.take_picture");
		tap();
		assertEquals(camera.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		host.glasses.unanswered.clear();
		host.glasses.send("com.dalvefen.message.picture_failed", COMMANDS);
		// Taps inside the condition, since the screen may still be waiting when the pump starts;
		// done once a second take_picture is counted.
		Host.pumpUntil(() -> {
			tap();
			return sent(CAM + "command.take_picture") == 2;
		}, 0);
		Host.pumpUntil(() -> host.glasses.media.size() == photos + 1, 0);

		// A take_picture that the glasses leave unanswered ends the wait once it times out.
		host.glasses.unanswered.add("com.dalvefen.message.app_commands");
		// Four take_picture messages mean the unanswered one timed out and the next tap was
		// accepted.
		Host.pumpUntil(() -> {
			tap();
			return sent(CAM + "command.take_picture") >= 4;
		}, 500);
	}

	@Test
	public void videoStartsAndStopsAsTheGlassesReport() throws Exception {
		// Record and its instruction change only once the glasses report the recording started,
		// not on the click itself.
		camera.findViewById(R.id.btnVideo).performClick();
		TextView record = camera.findViewById(R.id.btnRecord), instruction = camera.findViewById(R.id.txtInstruction);
		record.performClick();
		host.awaitSent(COMMANDS, CAM + "command.start_video");
		Host.pumpUntil(() -> record.getText().toString().equals(camera.getString(R.string.video_stop))
				&& instruction.getText().toString().equals(camera.getString(R.string.video_stop_recording)), 0);
		// Clicks until stop_video is sent, since the screen may not accept stop right after start.
		Host.pumpUntil(() -> {
			record.performClick();
			return sent(CAM + "command.stop_video") > 0;
		}, 0);
		Host.pumpUntil(() -> record.getText().toString().equals(camera.getString(R.string.video_record)), 0);
	}

	@Test
	@Config(qualifiers = "w1400dp-h800dp")
	public void inlineSettingsAreSentConfirmKeepsThemAndCancelSendsTheKeptSet() throws Exception {
		SeekBar bar = camera.findViewById(R.id.settingsSeekBar);
		camera.findViewById(R.id.brightnessSetting).performClick();
		assertEquals(70, bar.getProgress());
		bar.setProgress(80);
		// setProgress does not call the stop-tracking callback, so it is called by hand to send
		// the value.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.awaitSent(SETTINGS, "{\"brightness\":80}");
		// The && runs sent only after a click that reached a listener, and the pump repeats both
		// until the filter is sent.
		Host.pumpUntil(() -> click(R.id.sepiaFilterLayout) && sent("{\"color filter\":3}") > 0, 0);
		Host.pumpUntil(() -> click(R.id.confirmSettingButton) && kept.getInt("color filter", 0) == 3, 0);
		assertEquals(80, kept.getInt("brightness", 0));

		click(R.id.whiteBalanceSetting);
		Host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 0);
		// Item 2 is sent as the string "2" but kept as the int 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		host.awaitSent(SETTINGS, "{\"white balance\":\"2\"}");
		Host.pumpUntil(() -> kept.getInt("white balance", 0) == 2, 0);

		// The focus window is the glasses' 640x360 display at twice its size on this 1400 px wide phone.
		host.app.getSharedPreferences("com.dalvefen.sg.partner.utils.Helper", 0).edit()
				.putString("LastUsed", "{\"displayWidth\":640,\"displayHeight\":360}").commit();
		click(R.id.focusSetting);
		Host.pumpUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.focusView) != null, 0);
		View focus = ShadowDialog.getLatestDialog().findViewById(R.id.focusView);
		// 640 * 2 = 1280.
		assertEquals(1280, focus.getLayoutParams().width);
		focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 100, 0));
		// The tap at (200, 100) in the doubled window maps to (100, 50) on the glasses, kept as
		// "100,50,100,50".
		Host.pumpUntil(() -> kept.getString("focus", "").equals("100,50,100,50"), 0);

		click(R.id.zoomSetting);
		bar.setProgress(4);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Progress 4 is sent as zoom 12.
		host.awaitSent(SETTINGS, "{\"zoom\":12}");
		// Cancel sends the kept set: brightness 80 and filter 3 from the earlier confirm, and zoom
		// back to 0, with neither white balance nor focus in it.
		Host.pumpUntil(() -> click(R.id.cancelSettingButton) && sent("{\"brightness\":80,\"saturation\":50,\"contrast\":50,\"exposure\":0,\"sharpness\":50,\"zoom\":0,\"color filter\":3}") > 0, 0);
		Host.pumpUntil(() -> host.glasses.camera.get("zoom").getAsInt() == 0, 0);

		// Recreated with the focus window open, the screen closes that window rather than show it empty.
		click(R.id.focusSetting);
		// Recreated while the focus window is open.
		camera.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Each row sends its name, opens a choice dialog and sends item 2 as "2". Its label then reads
	 * "Medium". Photo resolution is kept in the phone's preferences, and video quality is sent as
	 * video_fps and held by the glasses as videoFps.
	 */
	@Test
	public void settingsScreenSendsAndKeepsPhotoResolutionAndVideoQuality() throws Exception {
		shadowOf(camera).clickMenuItem(R.id.menu_settings);
		host.awaitSent(COMMANDS, CAM + "command.launch_camera_settings");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity settings = host.openNext();
		String[] rows = {"picture resolution", "video quality"}, sentAs = {"picture_resolution", "video_fps"};
		int[] ids = {R.id.rowPhotoRes, R.id.rowVideoQuality}, labels = {R.id.lblPhotoRes, R.id.lblVideoQuality};
		for (int i = 0; i < 2; i++) {
			// Kept so the wait below sees the dialog this row opens, not the one the previous row
			// left.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			settings.findViewById(ids[i]).performClick();
			host.awaitSent(SETTINGS, rows[i]);
			Host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			host.awaitSent(SETTINGS, "{\"" + sentAs[i] + "\":\"2\"}");
			TextView label = settings.findViewById(labels[i]);
			Host.pumpUntil(() -> label.getText().toString().equals("Medium"), 0);
		}
		assertEquals(2, host.app.getSharedPreferences("cam_settings", 0).getInt("picture_resolution", 0));
		assertEquals(2, host.glasses.camera.get("videoFps").getAsInt());
	}

	@Test
	public void helpFromTheMenuShowsTheAppsEntriesAndAnAppWithoutThemGetsItsMessage() throws Exception {
		shadowOf(camera).clickMenuItem(R.id.menu_help);
		Activity help = host.openNext();
		// The help screen titles itself with the app's name and lists 6 entries, Photo first.
		assertEquals("Camera", help.getTitle().toString());
		ViewGroup entries = help.findViewById(R.id.helpLayout);
		assertEquals("Photo", ((TextView) entries.getChildAt(0)).getText().toString());
		assertEquals(6, entries.getChildCount());
		// An app id with no help entries shows the no-help toast and finishes at once.
		Activity none = host.open(HelpActivity.class, new Intent().putExtra("app_id", "com.example.notes"));
		assertEquals(none.getString(R.string.no_help_available), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	private boolean click(int id) {
		// performClick is true when a click listener ran, which lets it serve as a pump condition.
		return camera.findViewById(id).performClick();
	}

	private long sent(String message) {
		// Counts only plain-value MESSAGEs equal to the text, so getAsString is only called on
		// primitives.
		return host.glasses.requests.stream().filter(r -> r.get("MESSAGE").isJsonPrimitive() && r.get("MESSAGE").getAsString().equals(message)).count();
	}

	private void tap() {
		// The camera page is lblCamera's parent; a down and up at (10, 10) with the same time make
		// one tap.
		View page = (View) camera.findViewById(R.id.lblCamera).getParent();
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
