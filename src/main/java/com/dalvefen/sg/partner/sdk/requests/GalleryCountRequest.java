package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class GalleryCountRequest extends ApiRequest<GalleryCountResponse> {
	public static final String ID = "com.dalvefen.message.get_photo_count";
	public GalleryCountRequest() {
		messageID = ID;
	}
	@Override
	public GalleryCountResponse createResponse(int code) {
		// Keyed by the fixed ID rather than requestId, so all count responses carry the same ID.
		return new GalleryCountResponse(messageID, code);
	}

}
