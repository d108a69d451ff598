/*
 * Stand-in for the analytics SDK's event parameters (outside code that can't be had): numbered
 * key/value slots.
 */
package com.lenovo.lps.reaper.sdk.api;

import java.util.TreeMap;

public class ParamMap {

    private final TreeMap<Integer, String> mEntries = new TreeMap<Integer, String>();

    public void put(int index, String key, String value) {
        mEntries.put(index, key + "=" + value);
    }

    @Override
    public String toString() {
        return mEntries.values().toString();
    }
}
