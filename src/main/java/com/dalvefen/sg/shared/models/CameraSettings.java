/*
 * Mutable bag of camera parameters, each an int with its own getter and setter and no range
 * checks. Every int starts at 0 and the focus area starts null. An unset setting therefore cannot
 * be told apart from an explicit zero.
 */
package com.dalvefen.sg.shared.models;

import android.graphics.Rect;

public class CameraSettings {
	private int pictureResolution;
	private int videoFps;
	private int saturation;
	private int sharpness;
	private int contrast;
	private int brightness;
	private int exposure;
	private int whiteBalance;
	private int zoom;
	private int colorFilter;
	/**
	 * setFocusArea keeps the Rect it is given, not a copy. Later changes the caller makes to that
	 * Rect show up in getFocusArea.
	 */
	private Rect focusArea;

	public int getPictureResolution() {
		return pictureResolution;
	}

	public void setPictureResolution(int pictureResolution) {
		this.pictureResolution = pictureResolution;
	}

	public int getVideoFps() {
		return videoFps;
	}

	public void setVideoFps(int videoFps) {
		this.videoFps = videoFps;
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public int getSharpness() {
		return sharpness;
	}

	public void setSharpness(int sharpness) {
		this.sharpness = sharpness;
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getExposure() {
		return exposure;
	}

	public void setExposure(int exposure) {
		this.exposure = exposure;
	}

	public int getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(int whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getColorFilter() {
		return colorFilter;
	}

	public void setColorFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

	public void setFocusArea(Rect focusArea) {
		this.focusArea = focusArea;
	}

	public Rect getFocusArea() {
		return focusArea;
	}

}
