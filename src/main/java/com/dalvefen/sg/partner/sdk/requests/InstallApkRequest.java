package com.dalvefen.sg.partner.sdk.requests;

import java.io.File;

public class InstallApkRequest extends PartnerFileTransferRequest {
	
	public InstallApkRequest(File apkFile, String messageUrl){
		// Sends apkFile with messageUrl under the install_apk message ID.
		super("com.dalvefen.message.install_apk", apkFile, true, messageUrl);
	}

}
