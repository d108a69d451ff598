/*
 * Describes one audio recording. Title, path and date are fixed at construction, while the
 * duration is a separate mutable int that reads 0 until setDuration is called.
 */
package com.dalvefen.sg.shared.models;

import java.util.Date;

public class AudioRecordInfo {
	private int duration;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	private final String title;
	private final String path;
	private final Date date;

	public AudioRecordInfo(String title, String path, Date date) {
		super();
		this.title = title;
		this.path = path;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public Date getDate() {
		return date;
	}

}
