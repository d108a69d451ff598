package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;

public class DeviceWifiResponse extends ApiResponse {

	int ip;
	String ipAddress;
	String bssid;
	String ssid;

	protected DeviceWifiResponse(String requestId, int code) {
		super(requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		try {
			Gson gson = new Gson();
			// Expected order: integer IP, IP text, ssid, bssid.
			String[] parsed = gson.fromJson(response, String[].class);
			ip = Integer.parseInt(parsed[0]);
			ipAddress = parsed[1];
			ssid = parsed[2];
			bssid = parsed[3];
		} catch (Exception e) {
			ip = -1;
			ipAddress = "";
			ssid = "";
			bssid = "";
		}
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getIntIPAddress() {
		return ip;
	}

	public String getSsid() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

}
