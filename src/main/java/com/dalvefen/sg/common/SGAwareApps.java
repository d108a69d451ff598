/*
 * Lists the known applications, each wrapping an AppInfo built from its package name, display
 * name, version, type and version code, and looks one up by package name. The lookup scans the
 * constants in declaration order and returns the first whose AppInfo id equals the given name,
 * falling back to NOT_AWARE. isAppSGAware is true for any other result.
 */
package com.dalvefen.sg.common;

public enum SGAwareApps {
    NOT_AWARE("NA", "NA", "NA", "NA", "NA"),
    CLOCK("com.dalvefen.sg.device.app.clock", "Clock", "1.0", "clock", "1"),
    CAMERA("com.dalvefen.sg.device.app.camera", "Camera", "1.0", "camera", "1"),
    GALLERY("com.dalvefen.sg.device.app.gallery", "Gallery", "1.0", "gallery", "1"),
    CONTACTS("com.dalvefen.sg.device.app.contacts", "Contacts", "1.0", "contacts", "1"),
    AUDIO_RECORDER("com.dalvefen.sg.device.app.audiorecorder", "Audio Recorder", "1.0", "audio_recorder", "1"),
    CALENDAR("com.dalvefen.sg.device.app.calendar", "Calendar", "1.0", "calendar", "1");

    public final AppInfo info;

    /**
     * @param packageName package name
     * @return the matching application type; if the package name isn't related to SG Aware
     * applications, this method returns NOT_AWARE type.
     */
    public static SGAwareApps getSGAwareApp(String packageName) {
        SGAwareApps useApp = NOT_AWARE;
        for (SGAwareApps a : SGAwareApps.values()) {
            if (a.compareName(packageName)) {
                useApp = a;
                break;
            }
        }
        return useApp;
    }

    public static SGAwareApps getSGAwareApp(AppInfo appInfo) {

        // Throws NullPointerException when appInfo is null, since it is dereferenced before the
        // lookup.
        return getSGAwareApp(appInfo.getAppID());
    }

    public static boolean isAppSGAware(String packageName) {
        return getSGAwareApp(packageName) != NOT_AWARE;
    }

    private SGAwareApps(String packageName, String appName, String appVersion, String appType, String appVersionCode) {
        info = new AppInfo(packageName, appName, appVersion, appType, appVersionCode);
    }

    public boolean compareName(String packageName) {
        // Calls equals on the stored id, so a null packageName never matches.
        return info.getAppID().equals(packageName);
    }
}
