/*
 * A plain stand-in for a phone app store, which can't be had here: not a store, it only does what
 * the phone's stores do for App World under Robolectric, in tests and in the start runner.
 */
package com.dalvefen.sg.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.dalvefen.sg.partner.provider.ProviderContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app store's stand-in. It keeps the apps that it offers and, for each, does what a store does
 * for App World: leaves the APK in the shared storage's DalvefenApps folder, named after the
 * package, and registers the app as a row of the phone's ProviderContracts.Application table
 * (name, package, version, description, publisher, its own package as the store, time, the APK's
 * MD5). It is registered with the phone's package manager as the app that handles
 * market://details?id=… and can be launched.
 * <p>
 * Use: {@code new AppStore(context).offer("com.example.notes", "Notes", 2, "Takes notes")}.
 */
public class AppStore {

	public static final String PACKAGE = "com.dalvefen.stub.store";

	/** The offered apps by package: name, version code, description. */
	public final Map<String, String[]> apps = new LinkedHashMap<>();
	private final Context context;

	public AppStore(Context context) {
		this.context = context;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.nonLocalizedLabel = "App Store";
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName store = new ComponentName(PACKAGE, PACKAGE + ".StoreActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		market.addDataAuthority("details", null);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, market);
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, launcher);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Offers an app: its APK goes to DalvefenApps/<packageName>.apk and its row to the provider. */
	public AppStore offer(String packageName, String name, int versionCode, String description) throws IOException {
		apps.put(packageName, new String[] {name, String.valueOf(versionCode), description});
		byte[] apk = ("APK " + packageName + " " + versionCode + "\n" + description).getBytes(StandardCharsets.UTF_8);
		File file = apkFile(packageName);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(apk);
		}
		ContentValues row = new ContentValues();
		row.put(ProviderContracts.Application.COL_APPS_NAME, name);
		row.put(ProviderContracts.Application.COL_APPS_PACKAGE, packageName);
		row.put(ProviderContracts.Application.COL_VERSION_CODE, String.valueOf(versionCode));
		row.put(ProviderContracts.Application.COL_VERSION_NAME, versionCode + ".0");
		row.put(ProviderContracts.Application.COL_APPS_DESC, description);
		row.put(ProviderContracts.Application.COL_APPS_PUBLISHER_NAME, "Stand-in Publisher");
		row.put(ProviderContracts.Application.COL_STORE_PACKAGE_NAME, PACKAGE);
		row.put(ProviderContracts.Application.COL_APPS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		row.put(ProviderContracts.Application.COL_APPS_MD5, md5(apk));
		context.getContentResolver().insert(ProviderContracts.Application.CONTENT_URI, row);
		return this;
	}

	public static File apkFile(String packageName) {
		return new File(Environment.getExternalStoragePublicDirectory("DalvefenApps"), packageName + ".apk");
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
