// Stand-in for the AppLovin SDK's privacy settings (not served here), with the one-argument calls
// the app makes.
package com.applovin.sdk;

public final class AppLovinPrivacySettings {
    private static boolean userConsent;
    private static boolean doNotSell;

    public static void setHasUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }
}
