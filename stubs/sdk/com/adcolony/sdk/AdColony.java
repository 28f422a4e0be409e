// Stand-in for the AdColony SDK (not served here; an ad service is not rebuilt).
package com.adcolony.sdk;

import android.app.Activity;

public final class AdColony {
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }
}
