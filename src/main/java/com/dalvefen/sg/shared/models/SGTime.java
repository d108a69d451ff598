/*
 * Pairs a time string with a time-zone ID. A new instance holds the current epoch milliseconds as
 * decimal digits and the default zone ID, and setters can replace either.
 */
package com.dalvefen.sg.shared.models;

import java.util.TimeZone;

public class SGTime {
	private String time;
	private String timeZone;

	public SGTime() {
		this.time = String.format("%d", System.currentTimeMillis());
		this.timeZone = TimeZone.getDefault().getID();
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return this.time;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeZone() {
		return this.timeZone;
	}
}
