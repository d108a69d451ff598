package com.dalvefen.sg.partner.sdk.requests;

import android.graphics.Rect;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.shared.models.CameraSettings;

/**
 * Every getter reads settings, so calling one before parseResponse throws NullPointerException.
 */
public class CameraSettingsResponse extends ApiResponse {

	private CameraSettings settings;

	public CameraSettingsResponse(String requestId, int code) {
		super(requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		Gson gson = new Gson();
		settings = gson.fromJson(response, CameraSettings.class);
	}

	/**
	 * Returns the CameraSettings picture resolution value.
	 */
	public int getPictureQuality() {
		return settings.getPictureResolution();
	}

	/**
	 * Returns the CameraSettings video frame rate value.
	 */
	public int getVideoQuality() {
		return settings.getVideoFps();
	}

	public int getBrightness() {
		return settings.getBrightness();
	}

	public int getSharpness() {
		return settings.getSharpness();
	}

	public int getContrast() {
		return settings.getContrast();
	}

	public int getSaturation() {
		return settings.getSaturation();
	}

	public int getExposure() {
		return settings.getExposure();
	}

	public int getWhiteBalance() {
		return settings.getWhiteBalance();
	}

	public int getZoom() {
		return settings.getZoom();
	}

	public int getColorFilter() {
		return settings.getColorFilter();
	}

	public Rect getFocusArea() {
		return settings.getFocusArea();
	}

}
