/*
 * Reads string values from the application's manifest meta-data, with a fallback default.
 */
package io.selrerix.android.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ConfigReader {
    private ConfigReader() {}

    /**
     * The manifest's meta-data value for the key, or the default.
     */
    public static String getValue(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A value of any type is turned into its string form, so an integer 5 gives "5".
            // Missing meta-data or a missing key gives the default.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return defaultValue;
    }
}
