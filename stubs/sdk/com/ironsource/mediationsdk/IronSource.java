// Stand-in for the IronSource mediation SDK (not served here; an ad service is not rebuilt).
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
