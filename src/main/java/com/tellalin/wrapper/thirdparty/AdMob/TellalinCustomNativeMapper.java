/*
 * Exposes a TellalinNativeAd to AdMob as a UnifiedNativeAdMapper, supplying only its media view
 * and video flag. It keeps the ad so that TellalinCustomNative can destroy it. The tracking
 * overrides call the base methods and log; the impression and click overrides only log.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Map;

@Keep
public class TellalinCustomNativeMapper extends UnifiedNativeAdMapper {

    public final TellalinNativeAd tellalinNativeAd;

    public TellalinCustomNativeMapper(Context context, TellalinNativeAd tellalinNativeAd) {

        this.tellalinNativeAd = tellalinNativeAd;
        // Click handling is overridden, so AdMob routes clicks to handleClick, which here only
        // logs.
        setOverrideClickHandling(true);
        // The ad counts as video when its campaign has no image path for this context.
        setHasVideoContent(TextUtils.isEmpty(tellalinNativeAd.getAdCampaign().getImagePath(context)));
        setMediaView(tellalinNativeAd.getMediaView(context));
        // Impression override is off; recordImpression below only logs.
        setOverrideImpressionRecording(false);
    }


    @Override
    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
        super.trackViews(containerView, clickableAssetViews, nonClickableAssetViews);
        Log.d(TellalinCustomNative.TAG, "trackViews");
    }

    @Override
    public void untrackView(View view) {
        super.untrackView(view);
        Log.d(TellalinCustomNative.TAG, "untrackView");
    }

    @Override
    public void recordImpression() {
        Log.d(TellalinCustomNative.TAG, "recordImpression");
    }

    @Override
    public void handleClick(View view) {
        Log.d(TellalinCustomNative.TAG, "handleClick");
    }
}
