package com.dalvefen.sg.partner.networkhandlers;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.partner.provider.ProviderContracts;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.shared.models.ApplicationData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The App World's repository: the apps that the phone's app stores have fetched for the glasses.
 * A store registers each app as a row of the ProviderContracts table and leaves its APK in the
 * DalvefenApps folder of the shared storage, named after the package, e.g.
 * DalvefenApps/com.example.app.apk.
 */
public class AppWorldManager {

	/** Request id of listRepository's answer. */
	public static final int LIST_REPOSITORY = 4097;

	/**
	 * Answers with the repository's apps by name, as ApplicationData. An app counts as updatable
	 * when the glasses have it with a lower version code.
	 */
	public void listRepository(final Context context, final WebServiceCallback callback) {
		final SGAppsHelper appsHelper = SGAppsHelper.getInstance(context);
		new Thread() {
			@Override
			public void run() {
				Cursor cursor = context.getContentResolver().query(ProviderContracts.Application.CONTENT_URI,
						ProviderContracts.Application.ALL_COLUMNS, null, null,
						ProviderContracts.Application.COL_APPS_NAME);
				if (cursor == null) {
					callback.onFailure(LIST_REPOSITORY, "App repository unavailable");
					return;
				}
				File folder = Environment.getExternalStoragePublicDirectory("DalvefenApps");
				ArrayList<ApplicationData> apps = new ArrayList<ApplicationData>();
				try {
					while (cursor.moveToNext()) {
						ApplicationData data = new ApplicationData();
						String packageName = cursor.getString(cursor
								.getColumnIndex(ProviderContracts.Application.COL_APPS_PACKAGE));
						String versionCode = cursor.getString(cursor
								.getColumnIndex(ProviderContracts.Application.COL_VERSION_CODE));
						File apk = new File(folder, packageName + ".apk");
						data.setName(cursor.getString(cursor.getColumnIndex(ProviderContracts.Application.COL_APPS_NAME)));
						data.setApkid(packageName);
						data.setVersionCode(versionCode);
						data.setMd5h(cursor.getString(cursor.getColumnIndex(ProviderContracts.Application.COL_APPS_MD5)));
						data.setPath(apk.getPath());
						data.setSize(String.valueOf(apk.length()));
						data.setUpdateAvailable(isNewer(versionCode, appsHelper.getDeviceApps(), packageName));
						apps.add(data);
					}
				} finally {
					cursor.close();
				}
				callback.onSuccess(LIST_REPOSITORY, null, apps);
			}
		}.start();
	}

	private static boolean isNewer(String versionCode, List<AppInfo> deviceApps, String packageName) {
		if (deviceApps != null) {
			for (AppInfo app : deviceApps) {
				if (app.getAppID().equals(packageName)) {
					try {
						return Integer.parseInt(versionCode) > Integer.parseInt(app.getAppVersionCode());
					} catch (NumberFormatException e) {
						return false;
					}
				}
			}
		}
		return false;
	}
}
