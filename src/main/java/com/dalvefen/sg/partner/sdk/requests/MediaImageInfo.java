package com.dalvefen.sg.partner.sdk.requests;

/**
 * Immutable holder: every field is final and set once. isVideo marks videos sharing this type with
 * images.
 */
public class MediaImageInfo {

    private final String path;
    private final int orientation;
    private final long mediaAdded;
    private final boolean isVideo;

    public MediaImageInfo(String path, int orientation, long mediaAdded, boolean isVideo) {
        this.path = path;
        this.orientation = orientation;
        this.mediaAdded = mediaAdded;
        this.isVideo = isVideo;
    }

    public String getPath(){
        return path;
    }

    public int getOrientation(){
        return orientation;
    }

    public long getMediaAdded() {
        return mediaAdded;
    }

    public boolean isVideo() {
        return isVideo;
    }


}
