package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class ConnectWifiRequest extends ApiRequest<MessageResponse> {

	public ConnectWifiRequest(String ssid, String authenticationMode, String password) {
		messageID = "com.dalvefen.message.connect_to_wifi";

		// Sent as a plain String array, not pre-serialized JSON; order is ssid, mode, password.
		String data[] = {ssid, authenticationMode, password};
		message = data;
	}

	@Override
	public MessageResponse createResponse(int code) {
		return new MessageResponse(requestId, code);
	}

}
