// Stand-in for AdColony's mediation extras builder (not served here): the extras bundle for an ad
// request.
package com.jirbo.adcolony;

import android.os.Bundle;

public final class AdColonyBundleBuilder {
    private static final Bundle extras = new Bundle();

    public static void setShowPrePopup(boolean show) {
        extras.putBoolean("show_pre_popup", show);
    }

    public static void setShowPostPopup(boolean show) {
        extras.putBoolean("show_post_popup", show);
    }

    public static Bundle build() {
        return new Bundle(extras);
    }
}
