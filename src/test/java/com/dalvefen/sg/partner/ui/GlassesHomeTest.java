package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.utils.Helper;
import com.dalvefen.sg.start.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

	@Test
	public void deviceInformationShowsTheGlassesRenamesThemAndUnpairsAfterAConfirm() throws Exception {
		connectFromTheList(false);
		Activity info = openDeviceInfo();
		assertEquals(host.glasses.name, text(info, R.id.txtDeviceName));
		assertEquals(host.glasses.serial, text(info, R.id.lblSerialNumber));
		assertEquals(host.glasses.memory, text(info, R.id.lblMemoryAvailable));
		assertTrue(text(info, R.id.lblDate).matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(text(info, R.id.lblTime).matches("\\d{2}:\\d{2}"));
		assertEquals(host.glasses.wifi, text(info, R.id.lblWifiName));

		rename(info, " ");
		assertEquals(info.getString(R.string.alert_empty_name), ShadowToast.getTextOfLatestToast());
		rename(info, "Glasses of the whole family");
		Host.pumpUntil(() -> "Glasses of the whole".equals(text(info, R.id.txtDeviceName)), 10);
		assertEquals("Glasses of the whole", host.glasses.name);

		assertNotNull(Helper.getLastUsedDevice(host.app));
		((Switch) info.findViewById(R.id.switchDeviceConnected)).setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment unpair = (AlertDialogFragment) ((DeviceInfoActivity) info).getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		((AlertDialog) unpair.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
		assertEquals(null, Helper.getLastUsedDevice(host.app));
		assertFalse(host.sdk.isConnected());
	}

	@Test
	public void wifiNetworksFromThePhoneListAreSentToTheGlassesAndAnAddedOneToo() throws Exception {
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(network("Office", "[WPA2-PSK-CCMP][ESS]"), network("Cafe", "[ESS]")));
		Activity info = openDeviceInfo();
		info.findViewById(R.id.rowWifi).performClick();
		Activity networks = host.openNext();
		ListView list = (ListView) networks.findViewById(R.id.wifilist);
		assertEquals(2, list.getAdapter().getCount());

		sendListed(list, 0, "short");
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		sendListed(list, 0, "wrong-password");
		Host.pumpUntil(() -> "Wi-Fi连接失败".equals(ShadowToast.getTextOfLatestToast()), 10);
		sendListed(list, 0, "office-pass");
		Host.pumpUntil(() -> "Office".equals(host.glasses.wifi), 10);
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> "Cafe".equals(host.glasses.wifi), 10);

		shadowOf(networks).clickMenuItem(R.id.menu_add_wifi);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.edit_ssid)).setText("Home");
		((Spinner) add.findViewById(R.id.spinner_wifitype)).setSelection(2);
		((EditText) add.findViewById(R.id.edit_wifi_password)).setText("home-pass");
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> "Home".equals(host.glasses.wifi), 10);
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
		Host.pumpUntil(() -> ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount() > 0, 0);
		return home;
	}

	/** Opens the device information from the home screen's menu and waits for the glasses' answer. */
	private Activity openDeviceInfo() throws Exception {
		Activity home = openHome();
		shadowOf(home).clickMenuItem(R.id.menu_action_setting);
		Activity info = host.openNext();
		Host.pumpUntil(() -> !text(info, R.id.lblSerialNumber).isEmpty(), 10);
		return info;
	}

	private static void rename(Activity info, String name) {
		((ViewGroup) info.findViewById(R.id.txtDeviceName).getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etxtdevicename)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sendListed(ListView list, int position, String password) {
		list.performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
		dialog.findViewById(R.id.txt_confirm).performClick();
	}

	private static ScanResult network(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		result.level = -50;
		return result;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void confirm(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment dialog = (AlertDialogFragment) ((MyMainActivity) screen).getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		assertNotNull(dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
