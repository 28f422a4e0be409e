// Stand-in for the AppLovin SDK's privacy settings (not served here; an ad service is not rebuilt),
// with the one-argument calls the app makes.
package com.applovin.sdk;

public final class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent) {
    }

    public static void setDoNotSell(boolean value) {
    }
}
