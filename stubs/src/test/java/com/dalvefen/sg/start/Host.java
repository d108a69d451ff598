/*
 * The host's part, shared by the start runner and the tests: what Android, the user and the
 * world around the phone do under Robolectric. It starts the member server replacement with an
 * account on it (and its profile picture, as the web portal sets it), powers on the glasses'
 * stand-in and bonds it, turns Bluetooth on with the permissions a user grants, and binds
 * SGPartnerSDK (and App World's DownloadService) as Android binds them.
 */
package com.dalvefen.sg.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.partner.ui.BaseFragmentActivity;
import com.dalvefen.sg.partner.ui.LoginActivity;
import com.dalvefen.sg.partner.ui.MyMainActivity;
import com.dalvefen.sg.partner.ui.appworld.DownloadService;
import com.drabenor.sg.partner.database.DataBaseConfig;
import com.drabenor.stub.MemberServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {

	public static final String PHONE = "13800000000", EMAIL = "user@mail.test", PASSWORD = "secret";

	public final Application app = RuntimeEnvironment.getApplication();
	private static String userId;
	public final MemberServer server;
	public final Glasses glasses = new Glasses("84:DD:20:00:00:01").powerOn();
	public final SGPartnerSDK sdk;
	private volatile boolean busy;

	public Host() throws IOException {
		freshProcess();
		new DataBaseConfig(app);
		server = MemberServer.start();
		System.setProperty("HttpUrl.Host", server.baseUrl());
		// Spinners and galleries select as Android does, reporting the selected view after layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The public folders (Pictures, Music...) lie in the external storage, as on a phone.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		if (userId == null) {
			userId = server.addAccount(PHONE, EMAIL, PASSWORD, "User");
			server.setPicture(PHONE, picture());
		}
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
		sdk = Robolectric.setupService(SGPartnerSDK.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SGPartnerSDK.class), sdk.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), Robolectric.setupService(DownloadService.class).onBind(null));
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				busy = intent.getBooleanExtra(SGPartnerSDK.PROGRESS, false);
			}
		}, new IntentFilter(SGPartnerSDK.ACTIVITY_PROGRESS));
	}

	/** Waits until the SDK has no request to the glasses left open, as its progress broadcast tells. */
	public void awaitIdle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		pumpUntil(() -> !busy, 0);
	}

	/** A profile picture as the web portal keeps one: a plain 40x40 PNG in one colour. */
	public static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0x20, 0x60, 0xC0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Starts the app as a returning user: the launcher logs in with the saved account and opens the screen after it. */
	public Activity startSignedIn(String login, String password) throws Exception {
		app.getSharedPreferences("drabenor_myglass_b1", 0).edit().clear().putInt("autologin", 1)
				.putString("loginname", login).putString("userpwd", password).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		pumpUntil(splash::isFinishing, 100);
		return openNext();
	}

	/** The Wi-Fi networks that the phone's scan finds: name and capabilities, in pairs. */
	public void wifiNetworks(String... nameAndCapabilities) {
		List<ScanResult> found = new ArrayList<>();
		for (int i = 0; i < nameAndCapabilities.length; i += 2) {
			ScanResult result = new ScanResult();
			result.SSID = nameAndCapabilities[i];
			result.capabilities = nameAndCapabilities[i + 1];
			result.level = -50;
			found.add(result);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
	}

	/** Connects the SDK to the glasses, as the app's connecting screen does. */
	public Host connect() throws InterruptedException {
		sdk.start();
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

	/** Opens the home screen, has the glasses put the app in focus and opens the screen that the home screen starts for it. */
	public Activity openApp(String appId) throws Exception {
		Activity home = open(MyMainActivity.class, new Intent());
		// The grid fills first, its icons fetched over the file link that the app's screen will use.
		pumpUntil(() -> ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount() > 0, 0);
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		glasses.appGainedFocus(appId);
		pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 0);
		return openNext();
	}

	/** Waits until the glasses got a message with this MESSAGE_ID or METASTRING whose MESSAGE reads text, and returns it. */
	public JsonObject awaitSent(String idOrChannel, String text) throws InterruptedException {
		JsonObject[] found = new JsonObject[1];
		pumpUntil(() -> {
			for (JsonObject r : glasses.requests) {
				JsonElement m = r.get("MESSAGE"), meta = r.get("METASTRING");
				if ((idOrChannel.equals(r.get("MESSAGE_ID").getAsString()) || meta != null && meta.isJsonPrimitive() && idOrChannel.equals(meta.getAsString()))
						&& text.equals(m.isJsonPrimitive() ? m.getAsString() : m.toString())) {
					found[0] = r;
				}
			}
			return found[0] != null;
		}, 0);
		// The request's start callbacks, posted before it went out, run now.
		shadowOf(Looper.getMainLooper()).idle();
		return found[0];
	}

	/** Signs in on the login screen as a user does; returns the screen that the app opens next. */
	public Activity signIn(String login, String password) throws Exception {
		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Activity screen = loginScreen.get();
		((TextView) screen.findViewById(R.id.edt_username)).setText(login);
		((TextView) screen.findViewById(R.id.edt_pwd)).setText(password);
		screen.findViewById(R.id.btnLogin).performClick();
		pumpUntil(screen::isFinishing, 0);
		// Android ends a finished screen.
		loginScreen.pause().stop().destroy();
		return openNext();
	}

	/** Runs the services started since the last call as Android does: the bound SDK gets the start command, another service is created and started. */
	public void runStartedServices() throws ClassNotFoundException {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(SGPartnerSDK.class.getName()))
				sdk.onStartCommand(i, 0, 1);
			else
				Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
		}
	}

	public void stop() {
		glasses.powerOff();
		sdk.onDestroy();
		// The link's disconnect handlers run, so that no later test's key or mouse event reaches this link.
		shadowOf(Looper.getMainLooper()).idle();
		freshProcess();
	}

	/**
	 * What a fresh process starts with, for this run and, once it stops, the next: the app's cached
	 * preferences, member helper, app list and database would still be the last run's.
	 */
	private static void freshProcess() {
		BaseFragmentActivity.spre = null;
		DataBaseConfig.db = null;
		DataBaseConfig.dbhelper = null;
		try {
			for (Field single : new Field[] {MyGlassHelper.class.getDeclaredField("mHelper"), SGAppsHelper.class.getDeclaredField("helper")}) {
				single.setAccessible(true);
				single.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
