/*
 * Wraps a WebView so callers get one setup pass and one teardown pass. configure reads scrolling,
 * zoom, popup and media-gesture flags from an optional AdCampaign. It then enables JavaScript, DOM
 * storage, databases, caching and geolocation, storing their data under the app cache directory.
 * destroyWebView undoes this by detaching clients, blanking the page and destroying the view.
 * Cookie syncing through CookieSyncManager is started and stopped only below Android O_MR1.
 */
package feedback;

import ads.AdCampaign;
import logging.Logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.Serializable;

/**
 * Normal extension of android WebView
 */

public class BaseWebView extends WebView implements Serializable {

    public static final long serialVersionUID = 14;

    public BaseWebView(Context context) {
        super(context);
    }

    /**
     * Runs from detaching callbacks, through stopping the page, to destroy(), which comes last
     * because the view must not be used after it.
     */
    public void destroyWebView() {
        clearHistory();
        setWebChromeClient(null);
        setWebViewClient(null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            CookieSyncManager.getInstance().stopSync();
        }

        // Loading a blank page stops any running script or media before the view is paused.
        this.loadUrl("about:blank");
        onPause();
        removeAllViews();
        destroyDrawingCache();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            CookieSyncManager.getInstance().stopSync();
        }

        destroy();
    }

    public void configure(Context context, AdCampaign offer) {

        // Failures in this campaign-driven block are logged and swallowed, so the fixed settings
        // below are still applied.
        try {
            // Enable WebView debugging for debuggable builds only
            if ((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // With no campaign, the scroll, zoom, popup and media-gesture settings keep the
            // WebView defaults.
            if (offer != null) {
                setScrollContainer(offer.isScrollable());
                setVerticalScrollBarEnabled(offer.isScrollable());
                setHorizontalScrollBarEnabled(offer.isScrollable());

                getSettings().setBuiltInZoomControls(offer.isZoomable());
                getSettings().setSupportZoom(offer.isZoomable());
                getSettings().setJavaScriptCanOpenWindowsAutomatically(offer.allowsJsPopups());
                getSettings().setMediaPlaybackRequiresUserGesture(offer.requiresMediaGesture());
            }

            getSettings().setDisplayZoomControls(false);
        } catch (Throwable t) {
            Logger.exception(t);
        }

        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        setFocusableInTouchMode(true);
        // Down and up events pull focus into the view, so form fields in the page can get keyboard
        // input.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }

                // Returning false leaves the event to the WebView's own touch handling.
                return false;
            }
        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSaveFormData(true);

        getSettings().setAllowContentAccess(true);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);

        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDatabasePath(context.getCacheDir().getAbsolutePath());
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());

        getSettings().setGeolocationEnabled(true);
        getSettings().setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());

        // Cookie syncing runs only below O_MR1, and createInstance must come before getInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
        }
    }
}
