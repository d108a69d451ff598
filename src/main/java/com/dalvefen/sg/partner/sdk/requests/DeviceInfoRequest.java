package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class DeviceInfoRequest extends ApiRequest<DeviceInfoResponse> {

	/**
	 * The caller picks the message ID; every variant shares DeviceInfoResponse.
	 */
	public DeviceInfoRequest(String messageID) {
		this.messageID = messageID;
	}

	@Override
	public DeviceInfoResponse createResponse(int code) {
		return new DeviceInfoResponse(requestId, code);
	}
}
