package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class DeviceWifiConnection extends ApiRequest<DeviceWifiResponse> {

	/**
	 * Sends no payload; the reply is a four-element string array.
	 */
	public DeviceWifiConnection() {
		messageID = "com.dalvefen.message.get_connected_wifi_info";
	}

	@Override
	public DeviceWifiResponse createResponse(int code) {
		return new DeviceWifiResponse(requestId, code);
	}

}
