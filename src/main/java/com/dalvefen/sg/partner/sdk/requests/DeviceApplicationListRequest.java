package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class DeviceApplicationListRequest extends ApiRequest<DeviceApplicationListResponse> {
	
	
	/**
	 * filter becomes the payload as given; its type is not checked here.
	 */
	public DeviceApplicationListRequest(Object filter) {
		messageID = "com.dalvefen.message.get_applications";
		this.message = filter;
	}
	
	@Override
	public DeviceApplicationListResponse createResponse(int code) {
		return new DeviceApplicationListResponse(requestId, code);
	}

}
