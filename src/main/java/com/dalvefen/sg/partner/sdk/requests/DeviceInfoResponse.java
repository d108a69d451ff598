package com.dalvefen.sg.partner.sdk.requests;

import android.util.Log;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.DeviceInfo;

public class DeviceInfoResponse extends ApiResponse {

	private DeviceInfo deviceInfo;

	public DeviceInfoResponse(String requestId, int code) {
		super(requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		Log.d("PARTNER_SDK", "deviceInfoResponse " + response);
		Gson gson = new Gson();
		// deviceInfo stays null until this runs, and an empty response also leaves it null.
		deviceInfo = gson.fromJson(response, DeviceInfo.class);
	}
	
	public DeviceInfo getDeviceInfo(){
		return deviceInfo;
	}
}
