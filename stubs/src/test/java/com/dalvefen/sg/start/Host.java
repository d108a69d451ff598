/*
 * The host's part, shared by the start runner and the tests: what Android, the user and the
 * world around the phone do under Robolectric. It starts the member server replacement with an
 * account on it, powers on the glasses' stand-in and bonds it, turns Bluetooth on with the
 * permissions a user grants, and binds SGPartnerSDK (and App World's DownloadService) as Android
 * binds them.
 */
package com.dalvefen.sg.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.partner.ui.appworld.DownloadService;
import com.drabenor.stub.MemberServer;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

	public static final String PHONE = "13800000000", EMAIL = "user@mail.test", PASSWORD = "secret";

	public final Application app = RuntimeEnvironment.getApplication();
	private static String userId;
	public final MemberServer server;
	public final Glasses glasses = new Glasses("84:DD:20:00:00:01").powerOn();
	public final SGPartnerSDK sdk;

	public Host() throws IOException {
		server = MemberServer.start();
		System.setProperty("HttpUrl.Host", server.baseUrl());
		if (userId == null)
			userId = server.addAccount(PHONE, EMAIL, PASSWORD, "User");
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("11:22:33:44:55:66");
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(glasses.address)));
		// Each Host is a fresh start of the app's process: its app list singleton starts empty.
		ReflectionHelpers.setStaticField(SGAppsHelper.class, "helper", null);
		sdk = Robolectric.setupService(SGPartnerSDK.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SGPartnerSDK.class), sdk.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), Robolectric.setupService(DownloadService.class).onBind(null));
	}

	/** Connects the SDK to the glasses, as the app's connecting screen does. */
	public Host connect() throws InterruptedException {
		sdk.connectDevice(glasses.address);
		pumpUntil(sdk::isConnected, 0);
		return this;
	}

	/** Starts a screen as Android starts it and lets its first messages run. */
	public <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the screen that the last started intent names, as Android would. */
	public Activity openNext() throws ClassNotFoundException {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	public void stop() {
		glasses.powerOff();
		sdk.onDestroy();
	}

	/** Pumps the main looper, moving its clock by clockStepMillis each round, until the condition holds. */
	public static void pumpUntil(BooleanSupplier condition, long clockStepMillis) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
