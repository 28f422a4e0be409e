/*
 * Wraps an already loaded Tellalin native ad as a MoPub BaseNativeAd. prepare adds the Tellalin
 * media view into a RelativeLayout container, clear releases the Tellalin ad's player, and destroy
 * releases the ad and drops the reference. Click and impression events are only logged.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.mopub.nativeads.BaseNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

/**
 * TellalinMoPubNativeAd extended BaseNativeAd which is a wrapper class to connect MoPub with TellalinAds
 */

@Keep
public class TellalinMoPubNativeAd extends BaseNativeAd implements BaseNativeAd.NativeEventListener {

    /**
     * Not final, so destroy can null it; after that, clear and destroy skip the release.
     */
    public TellalinNativeAd tellalinNativeAd;
    public final Context context;

    public TellalinMoPubNativeAd(final Context context, final TellalinNativeAd tellalinNativeAd) {
        this.tellalinNativeAd = tellalinNativeAd;
        this.context = context;
        // Registers itself so that MoPub's click and impression events reach onAdClicked and
        // onAdImpressed.
        setNativeEventListener(this);
    }

    /**
     * clear releases the player of the unbound view but keeps the Tellalin ad, so prepare can bind
     * it again; destroy releases and nulls it.
     */
    @Override
    public void clear(final View view) {
        Log.d("TellalinMoPubWrapperNative", "clear");
        if (tellalinNativeAd != null) {
            tellalinNativeAd.destroy();
        }
    }

    @Override
    public void destroy() {
        Log.d("TellalinMoPubWrapperNative", "destroy");
        if (tellalinNativeAd != null) {
            tellalinNativeAd.destroy();
            tellalinNativeAd = null;
        }
    }

    @Override
    public void onAdClicked() {
        // Only logs; nothing is forwarded to MoPub.
        Log.d("TellalinMoPubWrapperNative", "handleClick");
    }

    @Override
    public void onAdImpressed() {
        Log.d("TellalinMoPubWrapperNative", "onAdImpressed");
    }

    @Override
    public void prepare(final View view) {
        // Only a RelativeLayout container is supported; any other view is logged and gets no media
        // view.
        if (view instanceof RelativeLayout) {
            final RelativeLayout parent = (RelativeLayout) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i);
            }
            // The media view is built with the constructor's context and appended after the
            // existing children.
            parent.addView(tellalinNativeAd.getMediaView(context));
        } else {
            Log.e("TellalinMoPubVideoNativeAd", "Could not find parent container");
        }
    }


}
