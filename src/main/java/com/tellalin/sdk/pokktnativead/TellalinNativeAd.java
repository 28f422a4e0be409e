/*
 * Holds the campaign, config and network info of one native ad and turns them into a player inside
 * a TellalinNativeAdLayout. The campaign's content decides the player: non-empty content gets a
 * WebAdFragment, otherwise a VideoPlayerFragment, and either one receives the three objects as
 * serializable arguments. getMediaView builds a fresh layout whose player starts when the layout
 * is attached to a window. setMediaView attaches into a layout the caller supplies right away,
 * reusing the fragments kept in ad and videoPlayer. destroy tears down whichever layout was set
 * last.
 */
package com.tellalin.sdk.pokktnativead;

import nativeplayer.WebAdFragment;
import nativeplayer.VideoPlayerFragment;

import app.net.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;

import campaign.AdCampaign;

import com.tellalin.sdk.AdConfig;

import java.io.Serializable;

import network.AdNetworkInfo;

import tracking.CampaignTracker;

@Keep
public class TellalinNativeAd implements Serializable {

    public static final long serialVersionUID = 15L;


    public AdCampaign adCampaign = null;
    public AdConfig adConfig = null;
    public AdNetworkInfo adNetworkInfo = null;
    public TellalinNativeAdLayout adLayout;
    public WebAdFragment ad;
    public VideoPlayerFragment videoPlayer;
    /**
     * Any failure is swallowed, including a null adLayout when neither media method has run.
     */
    public void destroy() {
        try {
            adLayout.destroyPlayer();
        } catch (Throwable ignored) {
        }
    }

    public View getMediaView(Context context) {
        // The campaign is passed to the tracker on every call, before the player type is chosen.
        CampaignTracker.getInstance().track(adCampaign);
        Bundle bundle;
        if (StringUtils.isNotEmpty(adCampaign.getContent(context))) {
            WebAdFragment webAd = new WebAdFragment();
            bundle = new Bundle();
            bundle.putSerializable("AD_CAMPAIGN", adCampaign);
            bundle.putSerializable("AD_CONFIG", adConfig);
            bundle.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
            webAd.setArguments(bundle);
            // The wrapper flag true defers adding the fragment until the layout's
            // onAttachedToWindow. The new fragment is not stored in ad, so setMediaView will not
            // reuse it.
            adLayout = new TellalinNativeAdLayout(context);
            adLayout.setId(1016);
            adLayout.setPlayer(webAd, true);
        } else {
            bundle = new Bundle();
            bundle.putSerializable("AD_CAMPAIGN", adCampaign);
            bundle.putSerializable("AD_CONFIG", adConfig);
            bundle.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
            VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
            videoPlayerFragment.setArguments(bundle);
            adLayout = new TellalinNativeAdLayout(context);
            adLayout.setId(1016);
            adLayout.setPlayer(videoPlayerFragment, true);
        }
        return adLayout;
    }

    public boolean setMediaView(TellalinNativeAdLayout tellalinNativeAdLayout, Context context) {
        // adLayout is replaced even when the call then returns false or the layout is null, so a
        // later destroy acts on whatever was passed here.
        adLayout = tellalinNativeAdLayout;
        CampaignTracker.getInstance().track(adCampaign);
        if (StringUtils.isNotEmpty(adCampaign.getContent(context))) {
            // false means the kept web fragment reports isInUse, so it is not attached a second
            // time.
            if (null != ad && ad.isInUse) {
                return false;
            }
            // A null layout still counts as success once tracking is done; nothing is attached.
            if (null == tellalinNativeAdLayout) return true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("AD_CAMPAIGN", adCampaign);
            bundle.putSerializable("AD_CONFIG", adConfig);
            bundle.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
            // The web fragment is created once and reused by later calls; the arguments are set
            // again on each call.
            if (null == ad) {
                ad = new WebAdFragment();
            }
            ad.setArguments(bundle);
            // An id set already, for example from XML, is kept. Only View.NO_ID (-1) gets the
            // default, before setPlayer adds the fragment into the layout by its id.
            if (adLayout.getId() == View.NO_ID) adLayout.setId(1016);
            adLayout.setPlayer(ad, false);
            return true;
        } else {
            if (null != videoPlayer && videoPlayer.isInUse) {
                return false;
            }
            if (null == tellalinNativeAdLayout) return true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("AD_CAMPAIGN", adCampaign);
            bundle.putSerializable("AD_CONFIG", adConfig);
            bundle.putSerializable("AD_NETWORK_INFO", adNetworkInfo);

            // Same reuse as the web branch: the video fragment is kept in videoPlayer across
            // calls.
            if (null == videoPlayer) {
                videoPlayer = new VideoPlayerFragment();
            }
            // the layout needs an id to host the player fragment
            if (adLayout.getId() == View.NO_ID) adLayout.setId(1016);
            // The wrapper flag false makes setPlayer call showPlayer now, which casts the layout's
            // context to Activity. Here the arguments are set after setPlayer, unlike in the web
            // branch.
            adLayout.setPlayer(videoPlayer, false);
            videoPlayer.setArguments(bundle);
            return true;
        }
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public void setAdCampaign(AdCampaign adCampaign) {
        this.adCampaign = adCampaign;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public void setAdNetworkInfo(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }
}
