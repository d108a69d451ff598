package com.dalvefen.sg.partner.sdk.requests;

import java.io.File;

public class AppIconResponse extends SGFileTransferResponse {
	
	private String packageName;
	public AppIconResponse(File root, String requestId, int code, String packageName) {
		super(root, requestId, code);
		this.packageName = packageName;
	}

	public String getPackageName(){
		return packageName;
	}
	
	/**
	 * Name of the received file, which is separate from the package name.
	 */
	public String getTempFileName(){
		return file.getName();
	}

}
