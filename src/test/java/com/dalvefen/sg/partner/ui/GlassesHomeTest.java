package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.utils.Helper;
import com.dalvefen.sg.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Connecting to the glasses from the list of glasses found, and the home screen that follows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class GlassesHomeTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void connectReadsAndRemembersTheGlassesOrGoesBackWhenTheyDoNotAnswer() throws Exception {
		Activity connecting = connectFromTheList(true);
		Host.pumpUntil(connecting::isFinishing, 100);
		assertEquals(FindSmartGlassActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, Helper.getLastUsedDevice(host.app));

		host.glasses.unanswered.clear();
		host.sdk.close();
		connecting = connectFromTheList(false);
		Host.pumpUntil(connecting::isFinishing, 100);
		assertEquals(MyMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		DeviceInfo last = Helper.getLastUsedDevice(host.app);
		assertEquals(host.glasses.serial, last.getUniqueID());
		assertEquals(host.glasses.name, last.getName());
	}

	@Test
	public void homeGridListsEveryAppLaunchesItAndFollowsTheGlassesFocus() throws Exception {
		GridView grid = (GridView) openHome().findViewById(R.id.gridview);
		assertEquals(host.glasses.apps.size(), grid.getAdapter().getCount());

		grid.performItemClick(null, 1, 1);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		Intent touchPad = shadowOf(host.app).getNextStartedActivity();
		assertEquals(TouchPadActivity.class.getName(), touchPad.getComponent().getClassName());
		String launched = touchPad.getStringExtra("app_id");
		assertEquals(host.glasses.apps.keySet().toArray()[1], launched);
		assertEquals(launched, host.glasses.focus);

		host.glasses.appGainedFocus("com.dalvefen.sg.device.app.camera");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		assertEquals(CameraActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeScreenLeavesTheGlassesAfterAConfirmOrWhenBluetoothGoesOff() throws Exception {
		Activity home = openHome();
		home.onBackPressed();
		confirm(home);
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());

		home = openHome();
		shadowOf(home).clickMenuItem(R.id.menu_bluetooth_others);
		confirm(home);
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());
		assertEquals(SmartGlassListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		home = openHome();
		BluetoothAdapter.getDefaultAdapter().disable();
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());
	}

	/** Signs in, finds the glasses and taps them in the list; returns the connecting screen. */
	private Activity connectFromTheList(boolean silent) throws Exception {
		host.signIn(Host.PHONE, Host.PASSWORD);
		Activity list = host.open(SmartGlassListActivity.class, new Intent());
		((ListView) list.findViewById(R.id.lstOptions)).performItemClick(null, 0, 0);
		if (silent)
			host.glasses.unanswered.add("com.dalvefen.message.get_device_info");
		return host.openNext();
	}

	/** Connects and opens the home screen, waiting until its grid is filled. */
	private Activity openHome() throws Exception {
		host.connect();
		Activity home = host.open(MyMainActivity.class, new Intent());
		Host.pumpUntil(() -> ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount() > 0, 10);
		return home;
	}

	private static void confirm(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment dialog = (AlertDialogFragment) ((MyMainActivity) screen).getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		assertNotNull(dialog);
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
