/*
 * Receives the load of the push interstitial ad unit id, used when the push extra is 6. Success
 * stores the ad in SlashActivity.interstitialAd, and failure clears it to null.
 */
package com.galbevel.studio.olotto.error

import com.galbevel.studio.olotto.SlashActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class ErrorAdCallbackOne : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        SlashActivity.interstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        SlashActivity.interstitialAd = null
    }
}
