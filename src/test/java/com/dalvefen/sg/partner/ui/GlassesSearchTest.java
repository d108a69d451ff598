package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.start.Host;
import com.umeng.update.UmengUpdateAgent;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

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
