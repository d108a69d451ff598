/*
 * Drives the glasses set-up screens from a signed-in start. It runs against the Host's fake
 * server, the simulated glasses and Robolectric's shadows of Bluetooth, Wi-Fi, dialogs and toasts.
 * Each test builds its own Host, and tear-down stops it and clears the newest-version property.
 * Helpers open screens in order: sign in, connect, then open the screen and wait on the main
 * looper or Host.pumpUntil for the answers. A message name added to the glasses' unanswered set
 * silences their reply. The checks read back what the app produced: the QR code's JSON, the
 * server's records and the glasses' state.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.utils.Helper;
import com.dalvefen.sg.shared.utilities.ByteUtils;
import com.dalvefen.sg.start.Host;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.update.UmengUpdateAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The glasses set-up jobs from a signed-in start: the search screen, finding and connecting to the
 * glasses, the home screen, device information, Wi-Fi, activation, the account's glasses and help.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class GlassesSetUpTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		// The first test sets this property; clearing it keeps an app update offer out of later
		// tests.
		System.clearProperty(UmengUpdateAgent.NEWEST_VERSION_PROPERTY);
		host.stop();
	}

	@Test
	public void searchScreenOffersActivationUntilGlassesAreBoundTheGlassesUpdateOnceAndTheAppUpdate() throws Exception {
		host.server.addAccount("13800000071", null, "secret71", "Seven");
		// The saved preferences offer a glasses update named 2.1, and the property makes 2.0 the
		// newest app version, so both offers appear on the search screen.
		host.app.getSharedPreferences("update", 0).edit().putString("hasnew", "yes").putString("DisplayVersion", "2.1").commit();
		System.setProperty(UmengUpdateAgent.NEWEST_VERSION_PROPERTY, "2.0");
		Activity find = host.startSignedIn("13800000071", "secret71");

		assertEquals(View.VISIBLE, find.findViewById(R.id.glass_update).getVisibility());
		assertTrue(((TextView) find.findViewById(R.id.tv_updatemsg)).getText().toString().contains("2.1"));
		find.findViewById(R.id.update_cancel).performClick();
		// Cancel hides the glasses update panel.
		assertEquals(View.GONE, find.findViewById(R.id.glass_update).getVisibility());

		// The app's update offer names the version; its update button leaves the app.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the update button before the home intent and the killed
		// process are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(host.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Once glasses are bound to the account, the screen no longer offers activation.
		assertTrue(host.server.activate(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), "SG-0071", "M100"));
		Activity again = host.open(FindSmartGlassActivity.class, new Intent());
		assertEquals(View.GONE, again.findViewById(R.id.glass_update).getVisibility());
		// The activation button only hides once the account's glasses have been fetched, hence the
		// wait.
		Host.pumpUntil(() -> again.findViewById(R.id.btnGlassActivate).getVisibility() == View.GONE, 100);
	}

	@Test
	public void findGlassesTurnsBluetoothOnListsOnlyGlassesAndSaysWhenASecondScanFindsNone() throws Exception {
		FindSmartGlassActivity find = (FindSmartGlassActivity) host.startSignedIn(Host.PHONE, Host.PASSWORD);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so the find button first asks to turn it on.
		shadowOf(adapter).setEnabled(false);
		((ViewGroup) find.findViewById(R.id.btnGlassActivate).getParent()).getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		assertTrue(adapter.isEnabled());
		// Sending STATE_ON is what lets the search screen move on to the list.
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Activity list = host.openNext();
		assertEquals(SmartGlassListActivity.class, list.getClass());
		assertEquals(View.VISIBLE, busy(list).getVisibility());

		// The headset is left out, so two found devices give two rows.
		found(list, "98:DA:92:00:00:02", "Other SG");
		found(list, "AA:BB:CC:00:00:03", "Headset");
		ListView shown = list.findViewById(R.id.lstOptions);
		assertEquals(2, shown.getAdapter().getCount());
		// The Host's glasses take row 0, ahead of the found ones.
		assertEquals(host.glasses.address, ((BluetoothDevice) shown.getAdapter().getItem(0)).getAddress());
		assertEquals("98:DA:92:00:00:02", ((BluetoothDevice) shown.getAdapter().getItem(1)).getAddress());

		// Scan again while the scan runs, with no glasses about: the cancelled scan's end is
		// skipped, the new scan's end says that none were found.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		list.findViewById(R.id.btnFindGlass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first finish belongs to the cancelled scan, so the spinner keeps showing.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, busy(list).getVisibility());
		// The second finish ends the new scan, which hides the spinner and adds the
		// NoDevicesDialog fragment.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(busy(list).getVisibility() != View.VISIBLE);
		AlertDialogFragment none = (AlertDialogFragment) ((SmartGlassListActivity) list).getSupportFragmentManager().findFragmentByTag("NoDevicesDialog");
		assertTrue(none.isAdded());
	}

	@Test
	public void activationTurnsWifiOnAndShowsAQrCodeHoldingTheNetworkAndANewToken() throws Exception {
		Activity find = host.startSignedIn(Host.PHONE, Host.PASSWORD);
		// Kept to prove that activation issues a new token.
		String signInToken = MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken();
		// One WPA2 network and one open network.
		host.wifiNetworks("Home", "[WPA2-PSK-CCMP][ESS]", "Cafe", "[ESS]");
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		find.findViewById(R.id.btnGlassActivate).performClick();
		// Confirming turns Wi-Fi on; the next tap goes on to the network list.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		assertTrue(wifi.isWifiEnabled());

		find.findViewById(R.id.btnGlassActivate).performClick();
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		Activity networks = host.openNext();
		ListView list = networks.findViewById(R.id.wifilist);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edit_password)).setText("short");
		password.findViewById(R.id.txt_confirm).performClick();
		// The short password is refused with a toast, and the row has to be tapped again.
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edit_password)).setText("home-pass");
		password.findViewById(R.id.txt_confirm).performClick();
		JSONObject code = qrCode(host.openNext());
		assertEquals("Home", code.getString("SSID"));
		assertEquals("home-pass", code.getString("wifiPassword"));
		// The listed WPA2 network gives wifiType 3; the hand-typed one below, at spinner position
		// 1, gives 2.
		assertEquals(3, code.getInt("wifiType"));
		String token = code.getString("accessToken");
		assertEquals(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), token);
		// The code's token is the member's current one and differs from the sign-in token, so
		// activation replaced it.
		assertNotEquals(signInToken, token);

		// A network typed by hand.
		addNetwork(host.open(MyWifiListActivity.class, new Intent().putExtra("QRType", 1)), "Hidden", 1, "hidden-pass");
		code = qrCode(host.openNext());
		assertEquals("Hidden", code.getString("SSID"));
		assertEquals("hidden-pass", code.getString("wifiPassword"));
		assertEquals(2, code.getInt("wifiType"));
	}

	@Test
	public void helpPagesOpenFromTheSearchAndListScreens() throws Exception {
		Activity find = host.startSignedIn(Host.PHONE, Host.PASSWORD);
		find.findViewById(R.id.txt_help).performClick();
		WebView page = host.openNext().findViewById(R.id.webView);
		// The help link loads the URL from the string resource.
		assertEquals(find.getString(R.string.label_helpURL), shadowOf(page).getLastLoadedUrl());

		Activity list = host.open(SmartGlassListActivity.class, new Intent());
		list.findViewById(R.id.help_bluetooth).performClick();
		page = host.openNext().findViewById(R.id.webView);
		assertEquals(list.getString(R.string.label_bluetoothURL), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void connectReadsAndRemembersTheGlassesOrGoesBackWhenTheyDoNotAnswer() throws Exception {
		// The glasses don't answer the device info request, so the connecting screen returns to
		// the search screen and remembers no device.
		Activity connecting = connectFromTheList(true);
		Host.pumpUntil(connecting::isFinishing, 100);
		assertEquals(FindSmartGlassActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(Helper.getLastUsedDevice(host.app));

		// Lifts the silence and closes the SDK link, so the second attempt connects anew.
		host.glasses.unanswered.clear();
		host.sdk.close();
		connecting = connectFromTheList(false);
		Host.pumpUntil(connecting::isFinishing, 100);
		assertEquals(MyMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		DeviceInfo last = Helper.getLastUsedDevice(host.app);
		// The remembered device holds the glasses' serial and name.
		assertEquals(host.glasses.serial, last.getUniqueID());
		assertEquals(host.glasses.name, last.getName());
	}

	@Test
	public void homeGridListsEveryAppLaunchesItAndFollowsTheGlassesFocus() throws Exception {
		GridView grid = openHome().findViewById(R.id.gridview);
		// One grid cell for each app on the glasses.
		assertEquals(host.glasses.apps.size(), grid.getAdapter().getCount());

		// Position 1 launches the second app in the glasses' apps order; the touch pad opens with
		// its id, and the glasses' focus moves to it.
		grid.performItemClick(null, 1, 1);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		Intent touchPad = shadowOf(host.app).getNextStartedActivity();
		assertEquals(TouchPadActivity.class.getName(), touchPad.getComponent().getClassName());
		String launched = touchPad.getStringExtra("app_id");
		assertEquals(host.glasses.apps.keySet().toArray()[1], launched);
		assertEquals(launched, host.glasses.focus);

		// When the camera gains focus on the glasses, the phone opens its camera screen.
		host.glasses.appGainedFocus("com.dalvefen.sg.device.app.camera");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		assertEquals(CameraActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeScreenStaysForGlassesWithNoApps() throws Exception {
		// Cleared before connecting, so the app list the phone receives is empty.
		host.glasses.apps.clear();
		host.connect();
		MyMainActivity home = host.open(MyMainActivity.class, new Intent());
		Host.pumpUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.pnlTop) == null, 0);
		// Eleven seconds pass with no app list, and the home screen still stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(home.isFinishing());
	}

	@Test
	public void homeScreenLeavesTheGlassesAfterAConfirmOrWhenBluetoothGoesOff() throws Exception {
		Activity home = openHome();
		// Back asks for a confirm; confirming disconnects and closes the screen.
		home.onBackPressed();
		confirm(home);
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());

		home = openHome();
		// This menu item, once confirmed, disconnects and opens the glasses list.
		shadowOf(home).clickMenuItem(R.id.menu_bluetooth_others);
		confirm(home);
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());
		assertEquals(SmartGlassListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		home = openHome();
		// Bluetooth going off closes the home screen and disconnects, with no confirm.
		BluetoothAdapter.getDefaultAdapter().disable();
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertFalse(host.sdk.isConnected());
	}

	@Test
	public void deviceInformationShowsTheGlassesRenamesThemAndUnpairsAfterAConfirm() throws Exception {
		// The 26-character name shows in full, while the rename below is cut to its first 20
		// characters.
		host.glasses.name = "Glasses of my whole family";
		// Passing false lets the device be remembered, which the unpair check below relies on.
		connectFromTheList(false);
		Activity info = openDeviceInfo();
		assertEquals(host.glasses.name, text(info, R.id.txtDeviceName));
		assertEquals(host.glasses.serial, text(info, R.id.lblSerialNumber));
		assertEquals(host.glasses.memory, text(info, R.id.lblMemoryAvailable));
		assertTrue(text(info, R.id.lblDate).matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(text(info, R.id.lblTime).matches("\\d{2}:\\d{2}"));
		assertEquals(host.glasses.wifi, text(info, R.id.lblWifiName));

		// A blank name is refused with a toast.
		rename(info, " ");
		assertEquals(info.getString(R.string.alert_empty_name), ShadowToast.getTextOfLatestToast());
		rename(info, "Glasses of the whole family");
		// "Glasses of the whole family" is stored and shown as "Glasses of the whole", its first
		// 20 characters.
		Host.pumpUntil(() -> "Glasses of the whole".equals(text(info, R.id.txtDeviceName)), 10);
		assertEquals("Glasses of the whole", host.glasses.name);

		assertNotNull(Helper.getLastUsedDevice(host.app));
		((Switch) info.findViewById(R.id.switchDeviceConnected)).setChecked(false);
		// Switching off shows the confirm fragment; its positive button unpairs, forgets the
		// device and disconnects.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment unpair = (AlertDialogFragment) ((DeviceInfoActivity) info).getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		((AlertDialog) unpair.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
		assertNull(Helper.getLastUsedDevice(host.app));
		assertFalse(host.sdk.isConnected());
	}

	@Test
	public void wifiNetworksFromThePhoneListAreSentToTheGlassesAndAnAddedOneToo() throws Exception {
		// One WPA2 network and one open network.
		host.wifiNetworks("Office", "[WPA2-PSK-CCMP][ESS]", "Cafe", "[ESS]");
		Activity info = openDeviceInfo();
		info.findViewById(R.id.rowWifi).performClick();
		Activity networks = host.openNext();
		ListView list = networks.findViewById(R.id.wifilist);
		assertEquals(2, list.getAdapter().getCount());

		// Short is refused on the phone; the wrong password reaches the glasses and fails with a
		// toast; the right one changes the glasses' network.
		sendListed(list, 0, "short");
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		sendListed(list, 0, "wrong-password");
		Host.pumpUntil(() -> "Wi-Fi连接失败".equals(ShadowToast.getTextOfLatestToast()), 10);
		sendListed(list, 0, "office-pass");
		Host.pumpUntil(() -> "Office".equals(host.glasses.wifi), 10);
		// An open network row asks only for a confirm, with no password.
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> "Cafe".equals(host.glasses.wifi), 10);

		// Spinner position 2 for the added network.
		addNetwork(networks, "Home", 2, "home-pass");
		Host.pumpUntil(() -> "Home".equals(host.glasses.wifi), 10);
		// Once left, the list no longer hears the phone's scans.
		ReflectionHelpers.callInstanceMethod(networks, "performDestroy");
		assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
	}

	@Test
	public void accountGlassesAreListedSwitchedAddedAndRefreshedFromThePersonalCentre() throws Exception {
		// A new account, so its list starts with only the glasses activated below.
		host.server.addAccount("13800000141", null, "secret141", "Fourteen");
		Activity find = host.startSignedIn("13800000141", "secret141");
		activate("SG-0141");
		shadowOf(find).clickMenuItem(R.id.menu_personal_center);
		Activity centre = host.openNext();
		((ViewGroup) ((ViewGroup) centre.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		Activity glasses = host.openNext();
		ListView list = glasses.findViewById(R.id.list_devices);
		Host.pumpUntil(() -> count(list) == 1, 100);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.txt_serialno)).getText().toString().contains("SG-0141"));

		// Switched off after a confirm; a refusal puts the switch back.
		Switch binding = row(list, 0).findViewById(R.id.switch1);
		// Switching off asks for a confirm; success shows the asserted toast.
		binding.setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 100);
		// The next PUT is refused with 40300, so the switch goes back to off and the toast carries
		// the code.
		host.server.answerNext("PUT device/modifybindingstate", 400, "{\"code\":40300,\"text\":\"refused\"}");
		binding.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> !binding.isChecked(), 100);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("40300"));

		// Adding new glasses opens their activation with a new token; pull to refresh then shows
		// them, and the saved list stands in when the server fails.
		shadowOf(glasses).clickMenuItem(R.id.menu_add_newdevice);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		assertEquals(MyWifiListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// Binds a second serial on the server, so the pull shows two rows.
		activate("SG-0142");
		pull(list);
		Host.pumpUntil(() -> count(list) == 2, 100);
		// The toast count is kept so the wait only passes on a toast from the failed pull, while
		// the saved two rows stay.
		int toasts = ShadowToast.shownToastCount();
		host.server.answerNext("GET device/listdevice", 500, "down");
		pull(list);
		Host.pumpUntil(() -> count(list) == 2 && ShadowToast.shownToastCount() > toasts, 100);
	}

	/** Reads the QR code that the screen shows back into the JSON it holds. */
	private static JSONObject qrCode(Activity screen) throws Exception {
		// The PNG travels in the next screen's "bitmap" extra; ZXing decodes it, and the text is
		// Base64 with the app's flags around a JSON array.
		byte[] png = screen.getIntent().getByteArrayExtra("bitmap");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		return new JSONArray(new String(Base64.decode(text, ByteUtils.BaseFlags))).getJSONObject(0);
	}

	private static View busy(Activity screen) {
		// The window's own spinner, found by the platform's "progress_circular" id name.
		return screen.getWindow().getDecorView().findViewById(
				screen.getResources().getIdentifier("progress_circular", "id", "android"));
	}

	private static void found(Activity list, String address, String name) {
		// Delivers a simulated discovery broadcast for a named device, then idles so the receiver
		// runs.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in, finds the glasses and taps them in the list; returns the connecting screen. */
	private Activity connectFromTheList(boolean silent) throws Exception {
		host.startSignedIn(Host.PHONE, Host.PASSWORD);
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
		// A filled grid shows that the glasses' app list has arrived.
		Host.pumpUntil(() -> ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount() > 0, 0);
		return home;
	}

	/** Opens the device information from the home screen's menu and waits for the glasses' answer. */
	private Activity openDeviceInfo() throws Exception {
		Activity home = openHome();
		shadowOf(home).clickMenuItem(R.id.menu_action_setting);
		Activity info = host.openNext();
		// A serial number in the field shows that the glasses have answered.
		Host.pumpUntil(() -> !text(info, R.id.lblSerialNumber).isEmpty(), 10);
		return info;
	}

	private static void rename(Activity info, String name) {
		((ViewGroup) info.findViewById(R.id.txtDeviceName).getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etxtdevicename)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a network into the screen's "Add network" dialog (security: the spinner's position) and confirms it. */
	private static void addNetwork(Activity screen, String name, int security, String password) {
		shadowOf(screen).clickMenuItem(R.id.menu_add_wifi);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.edit_ssid)).setText(name);
		((Spinner) add.findViewById(R.id.spinner_wifitype)).setSelection(security);
		((EditText) add.findViewById(R.id.edit_wifi_password)).setText(password);
		// Idles so the spinner's selection reaches its listener before the confirm.
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.txt_confirm).performClick();
	}

	private static void sendListed(ListView list, int position, String password) {
		list.performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
		dialog.findViewById(R.id.txt_confirm).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void confirm(Activity screen) {
		// Idles so the confirm fragment is added; the test fails if there is none.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment dialog = (AlertDialogFragment) ((MyMainActivity) screen).getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		assertNotNull(dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(ListView list) {
		// Header views, such as the pull-to-refresh header, are left out of the count.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static ViewGroup row(ListView list, int position) {
		// Shifts the position past the header views.
		return (ViewGroup) list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
		// All events share one time; the 2000-pixel move triggers the refresh, and the final idle
		// runs it.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void activate(String serial) {
		// Binds the serial on the server with the member's current token and the model "M100";
		// fails the test if the server refuses.
		assertTrue(host.server.activate(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), serial, "M100"));
	}
}
