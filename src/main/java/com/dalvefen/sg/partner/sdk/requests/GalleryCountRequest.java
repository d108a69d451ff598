package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class GalleryCountRequest extends ApiRequest<GalleryCountResponse> {
	public static final String ID = "com.dalvefen.message.get_photo_count";
	public GalleryCountRequest() {
		messageID = ID;
	}
	@Override
	public GalleryCountResponse createResponse(int code) {
		return new GalleryCountResponse(requestId, code);
	}

}
