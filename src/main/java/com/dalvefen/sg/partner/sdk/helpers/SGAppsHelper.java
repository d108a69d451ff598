/*
 * Keeps an in-memory list of the applications installed on the partner device, fetched through an
 * SGPartnerSDK binding. The singleton binds when constructed, fetches once the connection is made,
 * and fetches again whenever the apps_updated broadcast arrives. Each result is announced with an
 * update_local_apps_list broadcast whose APP_LIST_SUCCESS extra is 1 on success, -1 when the
 * response code is EBUSY and 0 when retries run out, after which callers read the lists or look up
 * names.
 */
package com.dalvefen.sg.partner.sdk.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.DeviceApplicationListResponse;

import java.util.ArrayList;
import java.util.List;

public class SGAppsHelper {
	
	private static SGAppsHelper helper;
	private List<AppInfo> deviceApps;
	private static Context mContext;
	/**
	 * Counts consecutive failed fetches; reset to 0 on a non-busy success and when retries are
	 * exhausted.
	 */
	private int attempts;
	private List<String> devicePackagesNames;
	public final static String APP_LIST_SUCCESS = "app_list_success";
	
	private class BindListener extends SGPartnerSDK.BindServiceConnection {

		@Override
		public void onConnected(SGPartnerSDK instance) {
			fetchApplicationList();
		}
	}
	
	/**
	 * Field initializers run during construction and read mContext, so getInstance must assign the
	 * context before it calls the constructor.
	 */
	private SGPartnerSDK.BindServiceConnection mInstance = SGPartnerSDK.bindTo(mContext, new BindListener());
	
	
	public SGAppsHelper(){
		mContext.registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.apps_updated"));
		devicePackagesNames = new ArrayList<String>();
	}
	
	public static SGAppsHelper getInstance(Context context){
		// Replaced with the application context on every call, even when the singleton already
		// exists.
		mContext=context.getApplicationContext();
		if(helper==null){
			helper = new SGAppsHelper();
		}
		return helper;
	}
	
	
	private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			fetchApplicationList();

		}
	};
	
	
	
	public void fetchApplicationList(){

		// Does nothing until the binding is connected; the BindListener callback then triggers the
		// first fetch.
		if (mInstance != null && mInstance.getInstance() != null && mInstance.isBound()) {

			mInstance.getInstance().getApplications(false,
					new ApiResponseCallbacks<DeviceApplicationListResponse>() {

						@Override
						public void onStart() {

							Log.i("bt","启动客户端服务:onStart()");

						}

						@Override
						public void onSuccess(DeviceApplicationListResponse response) {
							
							// 响应码为 -3 时视为获取失败
							if(response.getResponseCode() != ApiResponse.EBUSY){
							
                                                        attempts = 0;
							deviceApps = response.getApps();
							// Cleared and refilled so the names list mirrors deviceApps in the
							// same order.
							devicePackagesNames.clear();
							for(AppInfo temp : deviceApps){
								devicePackagesNames.add(temp.getAppID());
							}
							
							mContext.sendBroadcast(new Intent("com.dalvefen.message.update_local_apps_list").putExtra(APP_LIST_SUCCESS, 1));
							
							Log.i("bt","启动客户端服务");
							
							
							}else{
								mContext.sendBroadcast(new Intent("com.dalvefen.message.update_local_apps_list").putExtra(APP_LIST_SUCCESS, -1));
							}
							

						}

						@Override
						public void onFailure(int errorCode) {
							Log.i("bt","获取失败："+errorCode);

                                                                // Post-increment: failures at attempts 0, 1 and 2
                                                                // retry, so one request makes up to four calls, and
                                                                // the fourth failure resets the count and broadcasts
                                                                // 0.
                                                                if (attempts++ < 3) {
                                                                        fetchApplicationList();
                                                                } else {
                                                                        attempts = 0;
                                                                        mContext.sendBroadcast(new Intent("com.dalvefen.message.update_local_apps_list").putExtra(APP_LIST_SUCCESS,0));
                                                                }

						}

					});

		}

	}

	
	/**
	 * Returns null until the first successful, non-busy fetch.
	 */
	public List<AppInfo> getDeviceApps(){
		
		return deviceApps;
	}

	
	public List<String> getPackagesNames(){
		
		return devicePackagesNames;
	}
	
	
	/**
	 * Linear search by app ID; returns null when no list has been fetched yet or no ID matches.
	 */
	public String getAppName(String appId){
		if(deviceApps != null){
			for(AppInfo temp : deviceApps){
				if(temp.getAppID().equals(appId))
					return temp.getAppName();
			}
		}
		return null;
	}
}
