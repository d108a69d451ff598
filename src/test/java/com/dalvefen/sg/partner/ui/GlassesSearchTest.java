package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.utilities.ByteUtils;
import com.dalvefen.sg.start.Host;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.update.UmengUpdateAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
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

/** The glasses search screen and the list of glasses found, from a signed-in start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class GlassesSearchTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		System.clearProperty(UmengUpdateAgent.NEWEST_VERSION_PROPERTY);
		host.stop();
	}

	@Test
	public void searchScreenOffersActivationUntilGlassesAreBoundTheGlassesUpdateOnceAndTheAppUpdate() throws Exception {
		host.server.addAccount("13800000071", null, "secret71", "Seven");
		host.app.getSharedPreferences("update", 0).edit().putString("hasnew", "yes").putString("DisplayVersion", "2.1").commit();
		System.setProperty(UmengUpdateAgent.NEWEST_VERSION_PROPERTY, "2.0");
		Activity find = host.signIn("13800000071", "secret71");

		assertEquals(View.VISIBLE, find.findViewById(R.id.glass_update).getVisibility());
		assertTrue(((TextView) find.findViewById(R.id.tv_updatemsg)).getText().toString().contains("2.1"));
		find.findViewById(R.id.update_cancel).performClick();
		assertEquals(View.GONE, find.findViewById(R.id.glass_update).getVisibility());

		// The app's update offer names the version; its update button leaves the app.
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(host.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Once glasses are bound to the account, the screen no longer offers activation.
		assertTrue(host.server.activate(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), "SG-0071", "M100"));
		Activity again = host.open(FindSmartGlassActivity.class, new Intent());
		assertEquals(View.GONE, again.findViewById(R.id.glass_update).getVisibility());
		Host.pumpUntil(() -> again.findViewById(R.id.btnGlassActivate).getVisibility() == View.GONE, 100);
	}

	@Test
	public void findGlassesTurnsBluetoothOnListsOnlyGlassesAndSaysWhenASecondScanFindsNone() throws Exception {
		FindSmartGlassActivity find = (FindSmartGlassActivity) host.signIn(Host.PHONE, Host.PASSWORD);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		((ViewGroup) find.findViewById(R.id.btnGlassActivate).getParent()).getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		assertTrue(adapter.isEnabled());
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Activity list = host.openNext();
		assertEquals(SmartGlassListActivity.class, list.getClass());
		assertEquals(View.VISIBLE, busy(list).getVisibility());

		found(list, "98:DA:92:00:00:02", "Other SG");
		found(list, "AA:BB:CC:00:00:03", "Headset");
		ListView shown = (ListView) list.findViewById(R.id.lstOptions);
		assertEquals(2, shown.getAdapter().getCount());
		assertEquals(host.glasses.address, ((BluetoothDevice) shown.getAdapter().getItem(0)).getAddress());
		assertEquals("98:DA:92:00:00:02", ((BluetoothDevice) shown.getAdapter().getItem(1)).getAddress());

		// Scan again while the scan runs, with no glasses about: the cancelled scan's end is
		// skipped, the new scan's end says that none were found.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		list.findViewById(R.id.btnFindGlass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, busy(list).getVisibility());
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(busy(list).getVisibility() != View.VISIBLE);
		AlertDialogFragment none = (AlertDialogFragment) ((SmartGlassListActivity) list).getSupportFragmentManager().findFragmentByTag("NoDevicesDialog");
		assertTrue(none.isAdded());
	}

	@Test
	public void activationTurnsWifiOnAndShowsAQrCodeHoldingTheNetworkAndANewToken() throws Exception {
		Activity find = host.signIn(Host.PHONE, Host.PASSWORD);
		String signInToken = MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken();
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP][ESS]"), network("Cafe", "[ESS]")));
		wifi.setWifiEnabled(false);
		find.findViewById(R.id.btnGlassActivate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		assertTrue(wifi.isWifiEnabled());

		find.findViewById(R.id.btnGlassActivate).performClick();
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		Activity networks = host.openNext();
		ListView list = (ListView) networks.findViewById(R.id.wifilist);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edit_password)).setText("short");
		password.findViewById(R.id.txt_confirm).performClick();
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edit_password)).setText("home-pass");
		password.findViewById(R.id.txt_confirm).performClick();
		JSONObject code = qrCode(host.openNext());
		assertEquals("Home", code.getString("SSID"));
		assertEquals("home-pass", code.getString("wifiPassword"));
		assertEquals(3, code.getInt("wifiType"));
		String token = code.getString("accessToken");
		assertEquals(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), token);
		assertTrue(!token.equals(signInToken));

		// A network typed by hand.
		networks = host.open(MyWifiListActivity.class, new Intent().putExtra("QRType", 1));
		shadowOf(networks).clickMenuItem(R.id.menu_add_wifi);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.edit_ssid)).setText("Hidden");
		((Spinner) add.findViewById(R.id.spinner_wifitype)).setSelection(1);
		((EditText) add.findViewById(R.id.edit_wifi_password)).setText("hidden-pass");
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.txt_confirm).performClick();
		code = qrCode(host.openNext());
		assertEquals("Hidden", code.getString("SSID"));
		assertEquals("hidden-pass", code.getString("wifiPassword"));
		assertEquals(2, code.getInt("wifiType"));
	}

	@Test
	public void helpPagesOpenFromTheSearchAndListScreens() throws Exception {
		Activity find = host.signIn(Host.PHONE, Host.PASSWORD);
		find.findViewById(R.id.txt_help).performClick();
		WebView page = (WebView) host.openNext().findViewById(R.id.webView);
		assertEquals(find.getString(R.string.label_helpURL), shadowOf(page).getLastLoadedUrl());

		Activity list = host.open(SmartGlassListActivity.class, new Intent());
		list.findViewById(R.id.help_bluetooth).performClick();
		page = (WebView) host.openNext().findViewById(R.id.webView);
		assertEquals(list.getString(R.string.label_bluetoothURL), shadowOf(page).getLastLoadedUrl());
	}

	private static ScanResult network(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		result.level = -50;
		return result;
	}

	/** Reads the QR code that the screen shows back into the JSON it holds. */
	private static JSONObject qrCode(Activity screen) throws Exception {
		byte[] png = screen.getIntent().getByteArrayExtra("bitmap");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		return new JSONArray(new String(Base64.decode(text, ByteUtils.BaseFlags))).getJSONObject(0);
	}

	private static View busy(Activity screen) {
		return screen.getWindow().getDecorView().findViewById(
				screen.getResources().getIdentifier("progress_circular", "id", "android"));
	}

	private static void found(Activity list, String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
