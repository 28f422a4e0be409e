/*
 * Video variant of the Tellalin native wrapper: it is created empty and receives its Tellalin ad
 * through setTellalinNativeAd. prepare adds the media view into a RelativeLayout, records this
 * wrapper in the static adMap under the ad's screen id, reports an impression to MoPub and
 * remembers the container. clear empties the container. destroy releases the ad, empties the
 * remembered container and clears the whole shared map.
 */
package com.mopub.mobileads;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.VideoNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Hashtable;

@Keep
public class TellalinMoPubVideoNativeAd extends VideoNativeAd implements BaseNativeAd.NativeEventListener {

    /**
     * Null until setTellalinNativeAd runs and again after destroy; prepare adds no media view
     * while it is null.
     */
    public TellalinNativeAd tellalinNativeAd;

    /**
     * Static map shared by all instances and keyed by screen id. A later prepare for the same
     * screen replaces the earlier entry, and destroy on any instance empties the whole map.
     */
    public static final Hashtable<String, TellalinMoPubVideoNativeAd> adMap = new Hashtable<>();

    /**
     * Container last filled by prepare; destroy removes all of its children.
     */
    public RelativeLayout parent;

    public TellalinMoPubVideoNativeAd() {
        Log.d("TellalinMoPubWrapperNative", "create ad");
    }

    public void setTellalinNativeAd(final TellalinNativeAd tellalinNativeAd) {
        this.tellalinNativeAd = tellalinNativeAd;
        // The event listener is registered only once an ad is supplied.
        setNativeEventListener(this);
    }

    private void setMap() {
        // Registers this wrapper under the ad's screen id, then reports the impression as soon as
        // the media view is attached.
        adMap.put(tellalinNativeAd.getAdConfig().screenId, this);
        onAdImpressed();
    }

    @Override
    public void clear(final View view) {
        super.clear(view);
        Log.d("TellalinMoPubWrapperNative", "clear");
        if (view instanceof RelativeLayout) {
            final RelativeLayout parent = (RelativeLayout) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i);
            }
            // Removes every child of the container, not only the Tellalin media view.
            parent.removeAllViews();
        } else {
            Log.e("TellalinMoPubWrapperNative", "Could not find parent container");
        }
    }

    @Override
    public void destroy() {
        // super.destroy runs first; then the ad is released, the container is emptied, the
        // reference is dropped and the shared map is cleared.
        super.destroy();
        Log.d("TellalinMoPubWrapperNative", "destroy");
        if (tellalinNativeAd != null) {
            tellalinNativeAd.destroy();
        }
        if (parent != null) {
            parent.removeAllViews();
        }
        tellalinNativeAd = null;
        adMap.clear();
    }

    @Override
    public void onAdClicked() {
        Log.d("TellalinMoPubWrapperNative", "handleClick");
    }

    @Override
    public void onAdImpressed() {
        Log.d("TellalinMoPubWrapperNative", "onAdImpressed");
        // Unlike onAdClicked, this forwards the impression to MoPub.
        notifyAdImpressed();
    }

    public void onError(Exception error) {
        Log.e("TellalinMoPubWrapperNative", "error", error);
    }

    /**
     * Only logs the player state, and at error level.
     */
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.e("TellalinMoPubWrapperNative", "onStateChanged playWhenReady " + playWhenReady + " playbackState " + playbackState);
    }

    @Override
    public void prepare(final View container) {
        super.prepare(container);
        Log.d("TellalinMoPubWrapperNative", "prepare");
        if (container instanceof RelativeLayout) {
            final RelativeLayout parent = (RelativeLayout) container;
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i);
            }
            // If the ad is invalidated or missing, nothing is added, and adMap and parent stay
            // unchanged.
            if (!isInvalidated() && tellalinNativeAd != null) {
                // The media view is built with the container's own context.
                parent.addView(tellalinNativeAd.getMediaView(container.getContext()));
                setMap();
                this.parent = parent;
            }
        } else {
            Log.e("TellalinMoPubWrapperNative", "Could not find parent container");
        }
    }

    @Override
    public void render(MediaLayout mediaLayout) {
        super.render(mediaLayout);
        Log.d("TellalinMoPubWrapperNative", "render");
    }

}
