package com.dalvefen.sg.partner.sdk.requests;

import android.os.Environment;

import java.io.IOException;

public class FullScaleGalleryPhotoRequest extends SGFileTransferRequest<GalleryThumbnailResponse> {

	public FullScaleGalleryPhotoRequest(String uri) throws IOException {
		// Uses the Pictures directory with no subpath; the response type is shared with
		// thumbnails.
		super("com.dalvefen.message.get_full_scale_photo", Environment.DIRECTORY_PICTURES, uri);
	}

	@Override
	public GalleryThumbnailResponse createResponse(int code) {
		return new GalleryThumbnailResponse(rootFile, requestId, code);
	}

}
