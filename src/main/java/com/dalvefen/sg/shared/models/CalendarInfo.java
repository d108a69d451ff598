/*
 * Serializable value object for one agenda line, holding display strings for title, time and
 * duration alongside start and end times and an intersecting flag, all set and read through plain
 * accessors.
 */
package com.dalvefen.sg.shared.models;

import java.io.Serializable;

/**
 * One line of the day's agenda sent to the glasses: the date header or an event.
 */
public class CalendarInfo implements Serializable {

	/**
	 * Kept fixed so serialized copies still read back; changing it makes previously written
	 * streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String time;
	private String duration;
	private long startTime;
	private long endTime;
	private boolean intersecting;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isIntersecting() {
		return intersecting;
	}

	public void setIntersecting(boolean intersecting) {
		this.intersecting = intersecting;
	}
}
