package com.dalvefen.sg.common;

/**
 * Encapsulates app info for an app installed on a device.
 *
 */
public class AppInfo
{
    /**
     * Field name for the associated app id
     */
    public static final String APP_ID = "app_id";

    /**
     * Field name for the associated app name
     */
    public static final String APP_NAME = "app_name";

    /**
     * General App Type
     */
    public static final String APP_GENERAL = "General";

    /**
     * A reference for package name
     */
    private final String appID;

    /**
     * A readable app name.
     */
    private final String appName;

    /**
     * App version is placed in string format
     */
    private final String appVersion;

    /**
     * Corresponds to the App Type meta data in the app's manifest
     */
    private final String appType;

    /**
     * App version code placed in string format.
     */
    private final String appVersionCode;

    /**
     * public Constructor
     * @param appPackage the package of the app
     * @param appName the name of the app
     * @param appVersion the version of the app
     * @param appType the type of the app
     * @param appVersionCode the version code of the app
     */
    public AppInfo(final String appPackage, final String appName, final String appVersion, final String appType, final String appVersionCode)
    {
        // The package name is stored as the app id. No argument is checked, and every value is
        // kept exactly as given.
        this.appID = appPackage;
        this.appName = appName;
        this.appVersion = appVersion;
        // May be null; only getAppType substitutes APP_GENERAL for null, and the other getters
        // return stored values unchanged.
        this.appType = appType;
        // Kept as a string like the version name; nothing here parses or compares it numerically.
        this.appVersionCode = appVersionCode;
    }

    /**
     * Returns the version code of the app
     * @return String
     */
    public String getAppVersionCode() {return appVersionCode;}

    /**
     * Returns the package / app identifier
     * @return String
     */
    public String getAppID() {return appID;}

    /**
     * Returns the name of the app
     * @return String
     */
    public String getAppName() {return appName;}

    /**
     * Returns the version of an app
     * @return String
     */
    public String getAppVersion()
    { return appVersion; }

    /**
     * Returns the App Type associated with an app.
     * App type is a feature which enables Apps to associate themselves with specific type categories.
     * @return string - returns the default app type if the provided value is null
     */
    public String getAppType()
    { return appType == null ? APP_GENERAL : appType; }
}
