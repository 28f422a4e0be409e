/*
 * Routes page-side requests from a WebView to native policy taken from an AdCampaign and its
 * BaseAdView host. Console messages go to the logger. Alert, confirm and prompt dialogs are shown
 * only when the campaign allows JS popups. Geolocation, camera and microphone requests are granted
 * at once when the app already holds the matching Android permission; otherwise runtime permission
 * is requested from the Activity context. In that case a ViewListener is set on the host before
 * requestPermissions, so the host must pass the permission result to it for the page's request to
 * be answered.
 */
package feedback;

import ad.video.BaseAdView;
import ads.AdCampaign;
import app.net.StringUtils;
import callback.ViewListener;
import logging.Logger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackChromeClient extends WebChromeClient {
    public final Context context;
    public final AdCampaign offer;
    public final BaseAdView host;

    public FeedbackChromeClient(Context context, AdCampaign offer, BaseAdView host) {
        this.context = context;
        this.offer = offer;
        this.host = host;
    }

    public FeedbackChromeClient(Context context, BaseAdView host) {
        this.context = context;
        // The campaign is read from the host at construction, so a null host leaves this client
        // with no campaign.
        this.offer = host != null ? host.getAdCampaign() : null;
        this.host = host;
    }

    /**
     * False when there is no campaign, so dialogs are blocked by default.
     */
    public final boolean allowsJsDialogs() {
        return this.offer != null && this.offer.allowsJsPopups();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, which keeps WebView from logging it again
        // itself.
        if (consoleMessage != null && consoleMessage.message() != null) {
            Logger.debug("FROM JS Console :: " + consoleMessage.message());

            // Messages containing "Uncaught ReferenceError" are logged only once, by the line
            // above, without source and line number.
            if (!consoleMessage.message().contains("Uncaught ReferenceError")) {
                Logger.debug("JS console " + consoleMessage.message() + (consoleMessage.sourceId() != null ? " at " + consoleMessage.sourceId() : "") + ":" + consoleMessage.lineNumber());
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        try {
            boolean allowed = false;
            // A retain value of false means the answer covers this prompt only and is not kept by
            // WebView for later requests from the origin.
            final boolean retain = false;

            if (!StringUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, false)) {
                // Because && binds tighter than ||, this reads as "campaign forbids requests" or
                // "context is not an Activity". A null campaign does not block, so with an
                // Activity context the request goes ahead.
                if (this.offer != null && !this.offer.allowsPermissionRequests() || !(context instanceof Activity)) {
                    callback.invoke(origin, allowed, retain);
                } else {
                    if (host != null) {
                        host.setViewListener(new ViewListener() {
                            @Override
                            public void onPermissionResult(int requestCode, final String[] permissions, final int[] grantResults) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    callback.invoke(origin, true, retain);
                                } else {
                                    callback.invoke(origin, false, retain);
                                }
                            }
                        });
                    }

                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                }
            } else {
                // The permission is already held, so the page is allowed without asking the user.
                allowed = true;
                callback.invoke(origin, allowed, retain);
            }
        } catch (Throwable t) {
            Logger.exception(t);
            // Any failure answers with a denial, so the page still gets a reply.
            callback.invoke(origin, false, false);
        }
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.debug("JS alert" + message);

        // Deferring to super lets WebView show its default dialog. Otherwise the result is
        // cancelled and true is returned, so no dialog appears.
        if (allowsJsDialogs()) {
            return super.onJsAlert(view, url, message, result);
        } else {
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Logger.debug("JS confirm " + message);

        if (allowsJsDialogs()) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Logger.debug("JS prompt " + message);

        if (allowsJsDialogs()) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            // A cancelled prompt makes the page's prompt() call receive null.
            result.cancel();
            return true;
        }
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        try {
            List<String> permissionList = new ArrayList<>();

            // The first resource whose Android permission is already held grants every requested
            // resource and ends the method. For example, a video-plus-audio request with CAMERA
            // held is fully granted even if RECORD_AUDIO is not.
            for (String permission : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equalsIgnoreCase(permission)) {
                    if (StringUtils.hasPermission(context, Manifest.permission.CAMERA, false)) {
                        request.grant(request.getResources());
                        return;
                    } else {
                        permissionList.add(Manifest.permission.CAMERA);
                    }
                }

                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equalsIgnoreCase(permission)) {
                    if (StringUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO, false)) {
                        request.grant(request.getResources());
                        return;
                    } else {
                        permissionList.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
            }

            if (request.getResources().length > 0) {
                // As in the geolocation path, a null campaign permits asking. The missing Android
                // permissions gathered above are requested together, and the host listener then
                // grants all resources or denies the request.
                if ((this.offer == null || this.offer.allowsPermissionRequests()) && (context instanceof Activity)) {
                    if (host != null) {
                        host.setViewListener(new ViewListener() {
                            @Override
                            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    request.grant(request.getResources());
                                } else {
                                    request.deny();
                                }
                            }
                        });
                    }

                    ((Activity) context).requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1002);
                }
            }
        } catch (Throwable t) {
            Logger.exception(t);
            // On failure the default WebChromeClient handling takes over, which denies the
            // request.
            super.onPermissionRequest(request);
        }
    }
}
