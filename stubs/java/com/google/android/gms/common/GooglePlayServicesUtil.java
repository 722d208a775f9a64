// Stand-in for GooglePlayServicesUtil of Google Play services (com.google.android.gms:play-services-base):
// the check that the Google Play services app is on the device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether Google Play services can be used on this device.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * @param context - any context of the app.
     * @return ConnectionResult.SUCCESS when the package com.google.android.gms is installed, else SERVICE_MISSING.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only checks that the package exists; the library also reports outdated or disabled
            // services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
