package com.dalvefen.sg.partner.sdk.requests;

import android.content.Context;

import java.io.IOException;

/**
 * A command class to request the photo urls on the device. The response is stored in an internal file.
 * 
 */
public class PhotoUrlRequest extends SGFileTransferRequest<PhotoUrlResponse> {

	/** The message ID for commands specific to SmartGlasses. */
	public static final String ID = "com.dalvefen.message.galler_photo_url";

	/**
	 * Creates a new instance.
	 * 
	 * @param ctx The context to search for the root file where the message response should go.
	 * @throws IOException
	 */
	public PhotoUrlRequest(Context ctx) throws IOException {
		// The reply always lands in the same internal file, "tempPhotoUrl.txt", so each new reply
		// replaces the previous one.
		super(ctx, ID, "tempPhotoUrl.txt");
	}

	@Override
	public SGFileTransferResponse createResponse(int responseCode) {
		// Passes the request's ID to the response, and rootFile as the file to read.
		return new PhotoUrlResponse(rootFile, requestId, responseCode);
	}
}
