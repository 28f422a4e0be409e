/*
 * Hosts either a video player fragment or a web ad fragment inside its own view id and manages
 * that fragment while the view sits on the page. setPlayer records which kind is in use in
 * isVideo. showPlayer adds the fragment once through the Activity's fragment manager, immediately
 * or, for wrapper layouts, when the view is attached to a window. destroyPlayer removes and
 * destroys the fragment. For video, a scroll listener pauses playback when the player leaves the
 * screen and resumes it when it returns; for web ads inside a list or RecyclerView, touches on the
 * WebView keep that list from intercepting them.
 */
package com.tellalin.sdk.pokktnativead;

import nativeplayer.AdContainerLayout;
import nativeplayer.WebAdFragment;
import nativeplayer.VideoPlayerFragment;

import logging.Logger;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

@Keep
public class TellalinNativeAdLayout extends AdContainerLayout implements VideoPlayerFragment.PlayerLayoutListener, View.OnTouchListener, WebAdFragment.WebAdLayoutListener {
    /**
     * isPausedDuetoScroll marks a pause made by the scroll handler or reported through
     * setPausedDueToScroll, so only those pauses are resumed on scroll.
     */
    public boolean isWrapper, isPausedDuetoScroll = false, isVideo = false;
    public VideoPlayerFragment player;
    public WebAdFragment ad;


    public TellalinNativeAdLayout(Context context) {
        super(context);
    }


    public TellalinNativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(VideoPlayerFragment fragment, boolean isWrapper) {
        this.player = fragment;
        this.isWrapper = isWrapper;
        this.player.setPlayerLayoutListener(this);
        // This overload sets isVideo and the web overload clears it, and showPlayer and
        // destroyPlayer branch on it.
        isVideo = true;
        if (!this.isWrapper)
            showPlayer();
    }

    public void setPlayer(WebAdFragment fragment, boolean isWrapper) {
        this.ad = fragment;
        this.isWrapper = isWrapper;
        isVideo = false;
        if (!this.isWrapper)
            showPlayer();
    }

    public void showPlayer() {
        if (isVideo) {
            // isAttached prevents a second add. The fragment goes into this view's id, so the id
            // must not be View.NO_ID.
            if (isAttached || player == null)
                return;
            isAttached = true;
            setVisibility(View.VISIBLE);
            ((Activity) context).getFragmentManager().beginTransaction().add(getId(), player).commit();
        } else {

            if (isAttached || ad == null) {
                // An already attached web ad is resumed and marked visible instead of being added
                // again, as when a wrapper layout is attached to a window once more.
                if (ad != null && ad.layout != null && ad.layout.webView != null) {
                    ad.layout.webView.onResume();
                    ad.layout.setViewable(View.VISIBLE);
                }
            } else {
                isAttached = true;
                setVisibility(View.VISIBLE);
                ((Activity) context).getFragmentManager().beginTransaction().add(getId(), ad).commit();
            }
            // The listener is set on every call, after either branch.
            if (null != ad) {
                ad.setWebAdLayoutListener(this);
            }

        }


    }

    public void destroyPlayer() {

        if (isVideo) {
            if (player != null && player.isAdded())
                try {
                    ((Activity) context).getFragmentManager().beginTransaction().remove(player).commit();
                } catch (Throwable t) {
                    Logger.error("User exit app : Activity has been destroyed", t);
                }
            if (player != null)
                player.destroy(true, false);
            player = null;

            isAttached = false;
            // Video mode also removes the listener added by setScrollListener, so scroll changes
            // no longer reach this player.
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        } else {

            // The web fragment is removed and destroyed only if present, but isAttached is reset
            // either way.
            if (ad != null) {
                try {
                    ((Activity) context).getFragmentManager().beginTransaction().remove(ad).commit();
                } catch (Throwable t) {
                    Logger.error("User exit app : Activity has been destroyed", t);
                }
                ad.destroy(true, true);
                ad = null;
            }
            isAttached = false;
        }


    }

    @Override
    public TellalinNativeAdLayout getPlayerLayout() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Wrapper layouts show their player only here, once the view reaches a window.
        if (isWrapper)
            showPlayer();
    }

    public ViewParent finalParent;

    @Override
    public void setPausedDueToScroll(boolean isPausedDueToScroll) {
        this.isPausedDuetoScroll = isPausedDueToScroll;
        Logger.debug("Paused due to scroll");
    }


    private void changePlayerState() {

        // Runs on every scroll change; nothing happens until the player has an ad view.
        if (player == null || player.getAdView() == null)
            return;
        if (player.isVisibleOnScreen()) {
            // The first time the player is seen on screen, playback starts and any earlier
            // scroll-pause mark is cleared.
            if (!player.isStarted) {
                player.isStarted = true;
                isPausedDuetoScroll = false;
                player.videoController.videoLayout.getTellalinVideoView().start();
            } else if (player.videoController.getPlaybackState() == 2) {
                if (isPausedDuetoScroll) {
                    player.resumeVideo();
                    isPausedDuetoScroll = false;
                }
            }
        } else {
            // Off screen, only a player in playback state 1 is paused and marked, so the flag
            // records the pauses this handler made.
            if (player.videoController.getPlaybackState() == 1) {
                player.pauseVideo();
                isPausedDuetoScroll = true;
            }
        }
    }

    public ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            changePlayerState();
        }
    };

    @Override
    public void setScrollListener() {
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void setTouchListener() {
        if (!isVideo) {
            try {
                if (ad != null && ad.layout != null && ad.layout.webView != null) {
                    ViewParent parent = getParent();
                    // Walks up the ancestors and stops at the first AdapterView or RecyclerView;
                    // if there is none, no touch listener is set.
                    while (parent != null) {
                        if (parent instanceof AdapterView || parent instanceof RecyclerView) {
                            Logger.debug("This is in listview");
                            finalParent = parent;
                            ad.layout.webView.setOnTouchListener(this);
                            break;
                        }
                        parent = parent.getParent();
                    }
                }
            } catch (Throwable th) {
                Logger.printStackTrace(th);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Asks the list ancestor not to intercept, so the gesture stays with the WebView.
        // Returning false lets the WebView still handle the event itself.
        if (!isVideo) {

            if (finalParent != null)
                finalParent.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }
}
