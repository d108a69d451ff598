package com.drabenor.framwork.bitmap;

/**
 * One image to load: its URL and the member token that the server asks for.
 */
public class ImageItem {

	private String validUrl;
	private String token;
	private String userId;
	private int decodeWidth;
	private int decodeHeight;

	public void setValidUrl(String validUrl) {
		this.validUrl = validUrl;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDecodeWidth(int decodeWidth) {
		this.decodeWidth = decodeWidth;
	}

	public void setDecodeHeight(int decodeHeight) {
		this.decodeHeight = decodeHeight;
	}

	String getValidUrl() {
		return validUrl;
	}

	String getToken() {
		return token;
	}

	String getUserId() {
		return userId;
	}
}
