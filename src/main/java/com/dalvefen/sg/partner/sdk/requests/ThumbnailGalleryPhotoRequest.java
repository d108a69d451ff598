package com.dalvefen.sg.partner.sdk.requests;

import android.content.Context;

import java.io.IOException;

/**
 * A command class to request a photograph thumbnail from the SmartGlasses.
 * 
 */
public class ThumbnailGalleryPhotoRequest extends SGFileTransferRequest<GalleryThumbnailResponse> {

	/**
	 * Creates a new instance.
	 *
	 * @param ctx The context to get the location of the response message file.
	 * @param fileName The name of the photo (or a relative path including the gallery).
	 * @throws IOException
	 */
	public ThumbnailGalleryPhotoRequest(Context ctx, String fileName) throws IOException {
		// Only the last segment of fileName names the local file, while the full relative path is
		// sent as metaString. Photos with the same name in different galleries therefore share one
		// local file.
		super(ctx, "com.dalvefen.message.get_thumbnail_photo", fileName);
	}

	@Override
	public GalleryThumbnailResponse createResponse(int responseCode) {
		// rootFile is the internal file that the superclass resolved from fileName.
		return new GalleryThumbnailResponse(rootFile, requestId, responseCode);
	}
}
