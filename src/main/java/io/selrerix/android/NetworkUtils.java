/*
 * Decides whether the SDK may start by settling on an app key and reports whether the service is
 * enabled. Both answers come from static state that other classes set, so the result reflects
 * whatever start or stop last did.
 */
package io.selrerix.android;

import android.content.Context;

import io.selrerix.android.core.ListenerRegistry;
import io.selrerix.android.device.DeviceInfo;
import io.selrerix.android.manager.SelreRixManager;

public final class NetworkUtils {
    public static final String sdkVersion = "1.0.0";
    public static String appKey;
    public static String customerId;

    private NetworkUtils() {}

    /**
     * Takes the app key given to start, or else the one in the manifest, and says whether there is one.
     */
    public static boolean canStart(Context context) {
        String key = SelreRixManager.AppKey;
        // A blank key from start falls back to the manifest. appKey keeps whichever key won, so
        // later reads see the same key.
        appKey = DeviceInfo.isBlank(key) ? DeviceInfo.getMetaData(context) : key;
        return !DeviceInfo.isBlank(appKey);
    }

    public static boolean isAppEnabled(Context context) {
        // Only the service's static enabled flag is read. The context does not affect the answer.
        return !ListenerRegistry.isStopped(context);
    }
}
