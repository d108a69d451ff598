package com.dalvefen.sg.partner.sdk.requests;

import java.io.File;

/**
 * Adds nothing to SGFileTransferResponse; full-scale photo requests return it too.
 */
public class GalleryThumbnailResponse extends SGFileTransferResponse{

	public GalleryThumbnailResponse(File rootFile, String requestId, int code) {
		super(rootFile, requestId, code);
	}

}
