package com.dalvefen.sg.common;

import java.util.TimeZone;

//This class is just a simple class for keeping our time and the device's time zone
public class SGTime {
    private long time;
    private String timeZone;

    public SGTime() {
        // Epoch milliseconds are not zone-adjusted. The zone is stored separately as an ID string.
        time = System.currentTimeMillis(); //in UTC
        timeZone = TimeZone.getDefault().getID();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
