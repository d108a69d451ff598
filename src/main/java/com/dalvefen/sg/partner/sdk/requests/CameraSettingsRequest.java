package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class CameraSettingsRequest extends ApiRequest<CameraSettingsResponse> {

	/**
	 * Sends no payload; the reply is a CameraSettings JSON object.
	 */
	public CameraSettingsRequest() {
		messageID = "com.dalvefen.message.get_camera_settings";
	}

	@Override
	public CameraSettingsResponse createResponse(int code) {
		return new CameraSettingsResponse(requestId, code);
	}

}
