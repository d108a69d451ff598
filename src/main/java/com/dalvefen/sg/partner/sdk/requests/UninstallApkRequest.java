package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

/**
 * Wrapper class for a Uninstall APK command.
 *
 */
public class UninstallApkRequest extends ApiRequest<MessageResponse> {
	/**
	 * Constructor that accepts the package name.
	 *
	 * @param packageName The package name of the installed app to uninstall.
	 */
	public UninstallApkRequest(String packageName) {
		// The package name travels as the message payload under a fixed ID. The reply is a plain
		// MessageResponse holding the raw text.
		messageID = "com.dalvefen.message.uninstall_apk";
		this.message = packageName;
	}

	@Override
	public MessageResponse createResponse(int responseCode) {
		return new MessageResponse(requestId, responseCode);
	}
}
