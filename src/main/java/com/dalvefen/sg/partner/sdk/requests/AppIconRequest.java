package com.dalvefen.sg.partner.sdk.requests;

import android.content.Context;

import java.io.IOException;

public class AppIconRequest extends SGFileTransferRequest<AppIconResponse> {

	public AppIconRequest(Context context, String packageName) throws IOException{
		super(context, "com.dalvefen.message.get_app_icon", packageName);
	}

	@Override
	public AppIconResponse createResponse(int code) {
		// The package name given to the response is message.toString(); a null message would throw
		// here.
		return new AppIconResponse(rootFile, requestId, code, message.toString());
	}

}
