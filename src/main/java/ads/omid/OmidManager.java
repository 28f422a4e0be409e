/*
 * Wraps the Open Measurement SDK so that one manager object runs at most one measurement session
 * at a time. initialize activates the SDK on the main thread and stores a Partner. A setUp method
 * then builds an AdSession for a native view, a native video or a WebView. It registers the view
 * and any friendly obstructions, creates AdEvents (and VideoEvents for video), starts the session
 * and reports the impression. publishVideoEvent forwards player events, using the static
 * firedEvents map so each once-only event is sent at most once per session. AssetDownloader.omJs,
 * the OM service script, is shared state: setup and event publishing stop when it is empty, and a
 * failed initialization empties it. The expected order is initialize, one setUp call, events, then
 * destroySession; a setUp call made while a session exists is ignored.
 */
package ads.omid;

import app.net.SdkUtils;
import app.net.StringUtils;
import ads.AssetDownloader;
import log.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.pokkt.Omid;
import com.iab.omid.library.pokkt.ScriptInjector;
import com.iab.omid.library.pokkt.adsession.AdEvents;
import com.iab.omid.library.pokkt.adsession.AdSession;
import com.iab.omid.library.pokkt.adsession.AdSessionConfiguration;
import com.iab.omid.library.pokkt.adsession.AdSessionContext;
import com.iab.omid.library.pokkt.adsession.Owner;
import com.iab.omid.library.pokkt.adsession.Partner;
import com.iab.omid.library.pokkt.adsession.VerificationScriptResource;
import com.iab.omid.library.pokkt.adsession.video.InteractionType;
import com.iab.omid.library.pokkt.adsession.video.PlayerState;
import com.iab.omid.library.pokkt.adsession.video.Position;
import com.iab.omid.library.pokkt.adsession.video.VastProperties;
import com.iab.omid.library.pokkt.adsession.video.VideoEvents;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the current session, its event objects and the partner in instance fields, so each setUp
 * call replaces nothing until destroySession clears adSession.
 */
public class OmidManager {
    /**
     * Created lazily by getInstance; being public and non-final, it can also be assigned from
     * outside.
     */
    public static OmidManager instance;

    /**
     * Assigned by the task that initialize posts to the main thread, so it stays null until that
     * task has run successfully; every session context is built with it.
     */
    public Partner partner;

    /**
     * Non-null means a session exists: both setUp paths return early while it is set, and only
     * destroySession sets it back to null.
     */
    public AdSession adSession;

    public AdEvents adEvents;

    /**
     * Only created for native video sessions, so publishVideoEvent fails its isValidState check
     * for display and WebView sessions.
     */
    public VideoEvents videoEvents;

    // Once-only video events already reported for the current session
    public static HashMap firedEvents = new HashMap();

    /**
     * Set to true by initialize as soon as the SDK classes are reachable, even if the script later
     * proves invalid; every public entry point checks it together with isOmAvailable.
     */
    public boolean omidEnabled = false;

    /**
     * Synchronized so that callers racing on the first call share one instance; later calls return
     * the cached object.
     */
    public static synchronized OmidManager getInstance() {
        if (instance == null) {
            instance = new OmidManager();
        }
        return instance;
    }

    /**
     * Re-checked on every call and logs an error each time it fails. Throwable is caught rather
     * than Exception because a missing library surfaces as a linkage Error, not a checked
     * exception.
     */
    public static boolean isOmAvailable() {
        Class<Omid> omidClass;
        try {
            omidClass = Omid.class;
            // Touching the SDK fails here when the OM SDK is not bundled
            com.iab.omid.library.pokkt.a_2 omInstance = Omid.INSTANCE;
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + e.toString());
            omidClass = null;
        }

        // omidClass is null only when the catch block ran, so the result is false exactly when
        // touching Omid threw.
        if (omidClass == null) {
            Logger.error("TELLALIN_OM_MANAGER OM_SDK not available");
            return false;
        }

        return true;
    }

    /**
     * Returns the creative HTML with the OM service script inserted by ScriptInjector. The input
     * is returned unchanged when the SDK is missing, when initialize has not enabled OM, or when
     * injection throws. Callers therefore always get usable HTML back.
     */
    public String injectOmScript(String creative) {

        if(!isOmAvailable() || !omidEnabled) {
                return creative;
        }
        try {
            String resultData = ScriptInjector.injectScriptContentIntoHtml(AssetDownloader.omJs, creative);
            Logger.info("TELLALIN_OM_MANAGER Script injected at [getOMInjectedServiceScript]");
            return resultData;
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [getOMInjectedServiceScript] for [injectScriptContent] with message: " + e.toString());
        }
        return creative;
    }

    /**
     * Does nothing when OM is unavailable or no session exists. partner and omidEnabled are kept,
     * so a new setUp call can follow without calling initialize again.
     */
    public void destroySession() {
        if(isOmAvailable()) {
            // Ends the session only if one exists, and drops its adEvents and videoEvents with it.
            if (adSession != null) {
                adSession.finish();
                adSession = null;
                adEvents = null;
                videoEvents = null;
                // Clearing the static markers lets start, quartiles, complete, loaded and skipped
                // fire again in the next session; without it, a second video would report none of
                // them.
                firedEvents.clear();
                Logger.info("TELLALIN_OM_MANAGER Session destroyed at [destroySession]");
            }
        }
    }

    /**
     * omJs must already be loaded when this runs. The SDK activation and partner creation happen
     * later on the main thread, so partner is still null when this method returns.
     */
    public void initialize(final Context context, final String partnerName, final String partnerVersion) {
        if(!isOmAvailable()) {
                return;
        }
          // Enabling comes before the script check, so a missing script still leaves omidEnabled
          // true; later calls then stop at their own omJs checks instead.
          setOmidEnabled(true);
        if (!StringUtils.isValid(AssetDownloader.omJs)) {
            Logger.error("TELLALIN_OM_MANAGER OM cannot be initialized as omidJSServiceContent is invalid  at [initializeOM]");
            return;
        }
        // Activation is posted to the main looper rather than run inline, so it runs after the
        // caller's current main-thread work, whichever thread called initialize.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both the activation and the compatibility check are given the SDK's own
                    // reported version.
                    boolean isOmSdkActive = Omid.activateWithOmidApiVersion(Omid.getVersion(), context);
                    boolean isOmSdkCompatibleVersion = Omid.isCompatibleWithOmidApiVersion(Omid.getVersion());
                    if (isOmSdkActive && isOmSdkCompatibleVersion) {
                        Logger.info("TELLALIN_OM_MANAGER OM initialized at [initializeOM]");
                        // getOrCreatePartner returns any partner already stored; if creation
                        // throws, it returns null and partner stays null.
                        partner = getOrCreatePartner(partnerName, partnerVersion);

                    } else {
                        // Emptying the shared script makes every later setUp and isValidState call
                        // fail its omJs check, which switches measurement off until omJs is set
                        // again.
                        AssetDownloader.omJs = "";
                        Logger.error("TELLALIN_OM_MANAGER OM initialization failed at [initializeOM] with message: ");
                    }
                } catch (Throwable e) {
                        AssetDownloader.omJs = "";
                        Logger.error("TELLALIN_OM_MANAGER OM initialization failed at [initializeOM] with message: " + e.toString());
                }
            }
        });
    }

    /**
     * Returns null when either the context or the configuration is null (for example, after their
     * builders caught an error) or when the SDK rejects them. The view and obstructions are
     * registered by the caller afterwards, not here.
     */
    public final AdSession createSession(View view, AdSessionConfiguration adSessionConfiguration,
                                    AdSessionContext adSessionContext, ArrayList<View> friendlyObstructions,
                                    boolean isVideo) {
        // The local variable shadows the field; the setUp methods assign the returned value to the
        // field themselves.
        AdSession adSession = null;
        if (!(adSessionContext == null || adSessionConfiguration == null)) {
            try {
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                Logger.info("TELLALIN_OM_MANAGER Session created successfully in [tryInitSession]");
            } catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER Error occurred in [tryInitSession] for [createAdSession] with message: " + e.toString());
            }
        }
        return adSession;
    }

    /**
     * Acts on the current adSession field and quietly does nothing when OM is off or no session
     * exists.
     */
    public void addFriendlyObstruction(View view) {
        if (isOmAvailable() && omidEnabled) {
            if (adSession != null) {
                adSession.addFriendlyObstruction(view);
            }
        }
    }

    /**
     * Native display path: no VideoEvents are made, and the impression is reported as soon as the
     * session starts.
     */
    public void setUpNative(View adView, List<Verification> verifications,
                            ArrayList<View> friendlyObstructions) {
        if (!isOmAvailable() || !omidEnabled) {
            return;
        }

        boolean isVideoImpression = false;
        setUpNativeSession(adView, verifications, friendlyObstructions, isVideoImpression);
    }

    /**
     * Builds a native session from the verification list. The steps run in order: check the script
     * and any existing session, turn each usable entry into a script resource, build context and
     * configuration, create the session, register the view and obstructions, create the event
     * objects, start, and report an impression for display ads. Video impressions wait for the
     * loaded event in publishVideoEvent.
     */
    public final void setUpNativeSession(View adView, List<Verification> verifications,
                                    ArrayList<View> friendlyObstructions, boolean isVideoImpression) {
        if (!StringUtils.isValid(AssetDownloader.omJs)) {
            Logger.error("TELLALIN_OM_MANAGER omidJSServiceContent is not valid in [setUpNative]");
            return;
        }

        if (adSession != null) {
            Logger.info("TELLALIN_OM_MANAGER adSession already created in [setUpNative]");
            return;
        }

        // A null or empty list stops here, before any session object is made.
        if (verifications == null || verifications.size() == 0) {
            Logger.error("TELLALIN_OM_MANAGER measurementProviderModelList is not valid in [setUpNative]");
            return;
        }

        List<VerificationScriptResource> verificationScriptResources = new ArrayList();

        for (Verification data : verifications) {
            try {
                // An entry is kept when either its vendor key or its URL is valid. A null or
                // malformed URL makes new URL throw, and the catch below skips only that entry.
                // Example: of three entries, one with a malformed URL, two resources are built.
                if (SdkUtils.isValidString(data.getVendorKey()) || SdkUtils.isValidString(data.getUrl())) {
                        VerificationScriptResource verificationScriptResource = null;
                    if (SdkUtils.isValidString(data.getParameters())) {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(data.getVendorKey(), new URL(data.getUrl()), data.getParameters());
                                Logger.info("TELLALIN_OM_MANAGER VerificationScriptResource created with [vendorKey = " + data.getVendorKey() + "], [url = " + data.getUrl() + "], [params = " + data.getParameters() + "] in [setUpNative]");
                    } else {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(data.getVendorKey(), new URL(data.getUrl()));
                                Logger.info("TELLALIN_OM_MANAGER VerificationScriptResource created with [vendorKey = " + data.getVendorKey() + "], [url = " + data.getUrl() + "] in [setUpNative]");
                    }
                        verificationScriptResources.add(verificationScriptResource);
                }
            } catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER Error occurred in creating [createVerificationScriptResource] in [setUpNative] with message: " + e.toString());
            }
        }

        // If every entry was skipped or failed, no session is created and adSession stays null.
        if(verificationScriptResources.size() == 0) {
                Logger.error("TELLALIN_OM_MANAGER verificationScriptResources is not valid in [setUpNative]");
                return;
            }

        // Passing a null WebView selects the native branch of createSessionContext, which embeds
        // omJs and the resources.
        AdSessionContext adSessionContext = createSessionContext(null, verificationScriptResources);
        AdSessionConfiguration adSessionConfiguration = createSessionConfiguration(Owner.NATIVE, isVideoImpression);

        adSession = createSession(adView, adSessionConfiguration,
                adSessionContext, friendlyObstructions, false);
        if (adSession != null) {
            registerAdView(adView);
            setFriendlyObstructions(adSession, friendlyObstructions);
            adEvents = createAdEvents();
            // If AdEvents cannot be made, adSession stays assigned but is never started, so later
            // setUp calls return early until destroySession runs.
            if (adEvents == null) {
                return;
            }
            // The event objects are created before startSession, matching the OM SDK's rule that
            // they exist before the session starts.
            if (isVideoImpression) {
                videoEvents = createVideoEvents();
            }
            startSession();
            // Only display sessions report the impression here; a failure is logged and the
            // started session is kept.
            if (!isVideoImpression) {
                try {
                    adEvents.impressionOccurred();
                    Logger.info("TELLALIN_OM_MANAGER Impression occurred in [setUpNative] for AdEvents");
                } catch (Throwable e) {
                    Logger.error("TELLALIN_OM_MANAGER Error occurred in [setUpNative] for [impressionOccurred] with message: " + e.toString());
                }
            }

        }
    }

    /**
     * Chooses the owners from the caller. A JavaScript owner gives (JAVASCRIPT, JAVASCRIPT, true).
     * Native video gives (NATIVE, NATIVE, false). Native display passes null as the second owner,
     * so no video events are owned. For example, setUpJavaScript leads to the first branch.
     * Returns null if the SDK rejects the arguments.
     */
    public final AdSessionConfiguration createSessionConfiguration(Owner owner, boolean isVideoImpression) {

        AdSessionConfiguration adSessionConfiguration = null;

        try {
            if (owner == Owner.JAVASCRIPT) {
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, owner, true);
            } else {
                if (isVideoImpression) {
                    adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, owner, false);
                } else {
                    adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, null, false);
                }
            }
            Logger.info("TELLALIN_OM_MANAGER AdSessionConfiguration created in [createAdSessionConfiguration]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [createAdSessionConfiguration] for [createAdSessionConfiguration] with message: " + e.toString());
        }
        return adSessionConfiguration;
    }

    /**
     * A non-null WebView yields an HTML context tied to that WebView. Otherwise a native context
     * is built from omJs and the resource list. Both use the stored partner and an empty string as
     * the last argument. Returns null when creation throws.
     */
    public final AdSessionContext createSessionContext(WebView webView, List<VerificationScriptResource> verificationScriptResources) {

        AdSessionContext adSessionContext = null;

        try {
            if (webView != null) {
                adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, "");
            } else {
                adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, AssetDownloader.omJs,
                                verificationScriptResources, "");
            }
            Logger.info("TELLALIN_OM_MANAGER AdSessionContext created at [createAdSessionContext]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [createAdSessionContext] for [createAdSessionContext] with message: " + e.toString());
        }
        return adSessionContext;
    }

    /**
     * Returns the stored partner when there is one. Otherwise it creates a new Partner without
     * storing it; initialize is the caller that stores the result. Returns null on failure.
     */
    public final Partner getOrCreatePartner(String partnerName, String partnerVersion) {
        if (partner != null) {
            return partner;
        }
        Partner partner = null;
        try {
            partner = Partner.createPartner(partnerName, partnerVersion);
            Logger.info("TELLALIN_OM_MANAGER Partner created successfully in [createPartner]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [createPartner] with message: " + e.toString());
        }
        return partner;
    }

    /**
     * Shared WebView path for both owners. For NATIVE it starts the session and reports the
     * impression right away. For JAVASCRIPT it creates the session, registers the WebView and
     * creates AdEvents, but neither starts the session nor reports an impression here.
     */
    public final void setUpWebViewSession(WebView webView, Owner owner, ArrayList<View> friendlyObstructions) {

        if (!StringUtils.isValid(AssetDownloader.omJs)) {
                Logger.error("TELLALIN_OM_MANAGER omidJSServiceContent is not valid in [setUpWebView]");
                return;
        }

        // Only one session at a time: a second WebView set up before destroySession is ignored.
        if (adSession != null) {
                Logger.info("TELLALIN_OM_MANAGER adSession already created in [setUpWebView]");
                return;
        }

        AdSessionContext adSessionContext = createSessionContext(webView, null);
        AdSessionConfiguration adSessionConfiguration = createSessionConfiguration(owner, false);

        adSession = createSession(webView, adSessionConfiguration,
                adSessionContext, friendlyObstructions, false);

        if (adSession != null) {
            registerAdView(webView);
            setFriendlyObstructions(adSession, friendlyObstructions);
            adEvents = createAdEvents();
            if (adEvents == null) {
                return;
            }

            if (owner == Owner.NATIVE) {
                startSession();
                    try {
                        adEvents.impressionOccurred();
                        Logger.info("TELLALIN_OM_MANAGER [impressionOccurred] occurred in [setUpWebView]");
                    } catch (Throwable e) {
                            Logger.error("TELLALIN_OM_MANAGER Error occurred in [setUpWebView] for [impressionOccurred] with message: " + e.toString());
                    }
            }
        }

    }

    /**
     * The skippable form carries skipOffset; both forms pass true as the flag and always mark the
     * position as STANDALONE. Example: (true, 5f) builds skippable properties with offset 5.
     */
    public final VastProperties createVastProperties(boolean isSkippable, float skipOffset) {
        VastProperties vastProperties = isSkippable ?
                VastProperties.createVastPropertiesForSkippableVideo(skipOffset, true, Position.STANDALONE) :
                VastProperties.createVastPropertiesForNonSkippableVideo(true, Position.STANDALONE);
        Logger.info("TELLALIN_OM_MANAGER created Vast Properties at [createVastPropertiesNativeVideo]");
        return vastProperties;
    }

    /**
     * The null check applies to the passed session, but each view is added through
     * addFriendlyObstruction, which uses the adSession field and also needs OM enabled. An empty
     * list adds nothing and still logs success.
     */
    public final void setFriendlyObstructions(AdSession adSession, ArrayList<View> friendlyObstructions) {
        if (adSession == null || friendlyObstructions == null) {
            Logger.error("TELLALIN_OM_MANAGER Friendly obstructions [null] at [setFriendlyObstructions]");
            return;
        }
        for (View view : friendlyObstructions) {
            addFriendlyObstruction(view);
        }
        Logger.info("TELLALIN_OM_MANAGER Setting friendly obstructions at [setFriendlyObstructions]");
    }

    /**
     * Forwards one named player event when OM is enabled and a full native video session exists;
     * unknown names are ignored. start, firstQuartile, midpoint, thirdQuartile, complete, loaded
     * and skipped are sent at most once per session through firedEvents. pause, resume,
     * bufferStart, bufferFinish, volumeChange, playerStateChange and adUserInteraction are sent on
     * every call.
     */
    public void publishVideoEvent(String event, HashMap eventData) {
        if (!isOmAvailable() || !omidEnabled) {
            return;
        }

        if (!isValidState()) {
            return;
        }

        switch (event) {
            case "start":
                // The start marker is set only when the duration is positive, so a start with
                // duration 0 can be sent again later. Example: duration "30.5" and volume 1
                // produce start(30.5, 1.0). A missing key throws a NullPointerException out of
                // this method, and text that is not a number throws a NumberFormatException.
                if (eventData != null && firedEvents.get("start") == null) {

                    float startVideoDuration = Float.valueOf(eventData.get("duration").toString());
                    float videoPlayerVolume = Float.valueOf(eventData.get("volume").toString());

                    if (startVideoDuration > 0) {
                        videoEvents.start(startVideoDuration, videoPlayerVolume);
                        firedEvents.put("start", true);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [START]");
                    }
                }
                break;
            case "firstQuartile":
                // For the quartile, complete and skipped events the marker is set before the SDK
                // call, so an event whose call throws still counts as sent.
                if (firedEvents.get("firstQuartile") == null) {
                    firedEvents.put("firstQuartile", true);
                    videoEvents.firstQuartile();
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [FIRST_QUARTILE]");
                }
                break;
            case "midpoint":
                if (firedEvents.get("midpoint") == null) {
                    firedEvents.put("midpoint", true);
                    videoEvents.midpoint();
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [MID_POINT]");
                }
                break;
            case "thirdQuartile":
                if (firedEvents.get("thirdQuartile") == null) {
                    firedEvents.put("thirdQuartile", true);
                    videoEvents.thirdQuartile();
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [THIRD_QUARTILE]");
                }
                break;
            case "complete":
                if (firedEvents.get("complete") == null) {
                    firedEvents.put("complete", true);
                    videoEvents.complete();
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [COMPLETE]");
                }
                break;
            case "pause":
                // Not deduplicated: every pause, resume or buffer call is passed straight to
                // VideoEvents.
                videoEvents.pause();
                Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PAUSE]");
                break;
            case "resume":
                videoEvents.resume();
                Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [RESUME]");
                break;
            case "bufferStart":
                videoEvents.bufferStart();
                Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [BUFFER_START]");
                break;
            case "bufferFinish":
                videoEvents.bufferFinish();
                Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [BUFFER_FINISH]");
                break;
            case "loaded":
                // is_skippable must hold a Boolean; any other type fails the cast, and a missing
                // value fails when it is unboxed. The marker is set only after loaded succeeds.
                // Video impressions are reported here, once per session, because the native setup
                // deferred them.
                if (eventData != null && firedEvents.get("loaded") == null) {
                    boolean isVideoSkippable = (Boolean) eventData.get("is_skippable");
                    float videoSkipOffset = Float.valueOf(eventData.get("skip_offset").toString());
                    videoEvents.loaded(createVastProperties(isVideoSkippable, videoSkipOffset));
                    firedEvents.put("loaded", true);
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [LOADED]");
                    try {
                        adEvents.impressionOccurred();
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [LOADED] impression occurred  for AdEvents");
                    } catch (Throwable e) {
                        Logger.error("TELLALIN_OM_MANAGER Error occurred in [playbackProgressEventsNativeVideo] for [impressionOccurredWithError] with message: " + e.toString());
                    }
                }
                break;
            case "skipped":
                if (firedEvents.get("skipped") == null) {
                    firedEvents.put("skipped", true);
                    videoEvents.skipped();
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [SKIPPED]");
                }
                break;
            case "volumeChange":
                // Every call is forwarded, and the volume is parsed from its string form, as in
                // start.
                if (eventData != null) {
                    float changeVolume = Float.valueOf(eventData.get("volume").toString());
                    videoEvents.volumeChange(changeVolume);
                    Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [VOLUME_CHANGE]");
                }
                break;
            case "playerStateChange":
                if (eventData != null) {
                    // The state is compared by calling equals on it, so a missing value throws;
                    // unrecognized strings are ignored.
                    String state = (String) eventData.get("playerStateChange");
                    if (state.equals("player_state_minimized")) {
                        videoEvents.playerStateChange(PlayerState.MINIMIZED);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_MINIMIZED]");
                    } else if (state.equals("player_state_collapsed")) {
                        videoEvents.playerStateChange(PlayerState.COLLAPSED);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_COLLAPSED]");
                    } else if (state.equals("player_state_normal")) {
                        videoEvents.playerStateChange(PlayerState.NORMAL);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_NORMAL]");
                    } else if (state.equals("player_state_expanded")) {
                        videoEvents.playerStateChange(PlayerState.EXPANDED);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_EXPANDED]");
                    } else if (state.equals("player_state_fullscreen")) {
                        videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_FULLSCREEN]");
                    }
                }
                break;
            case "adUserInteraction":
                if (eventData != null) {
                    // Here the constant is compared to the value, so a missing or unrecognized
                    // interaction is ignored rather than thrown.
                    String interaction = (String) eventData.get("adUserInteraction");
                    if ("interaction_type_click".equals(interaction)) {
                        videoEvents.adUserInteraction(InteractionType.CLICK);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [AD_USER_INTERACTION] interactionType [InteractionTypeClick]");
                    } else if ("interaction_type_invitation_accepted".equals(interaction)) {
                        videoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                        Logger.info("TELLALIN_OM_MANAGER [playbackProgressEventsNativeVideo] event [INTERACTION_TYPE_INVITATION_ACCEPTED] interactionType [INTERACTION_TYPE_INVITATION_ACCEPTED]");
                    }
                }
                break;
        }
    }

    /**
     * Setting false turns the public entry points into no-ops but leaves any current session in
     * place.
     */
    public void setOmidEnabled(boolean omidEnabled) {
        this.omidEnabled = omidEnabled;
    }

    /**
     * Registers the view only while OM is enabled and a session exists; otherwise nothing happens.
     */
    public void registerAdView(View view) {
        if (isOmAvailable() && omidEnabled) {
            if (adSession != null) {
                adSession.registerAdView(view);
                Logger.info("TELLALIN_OM_MANAGER AdView registered at [registerAdView]");
            }
        }
    }

    /**
     * Native video path: VideoEvents are created, and the impression waits for the loaded event.
     * Any View is accepted despite the parameter name.
     */
    public void setUpNativeVideo(View webView, List<Verification> verifications,
                            ArrayList<View> friendlyObstructions) {
        if (!isOmAvailable() || !omidEnabled) {
            return;
        }

        boolean isVideoImpression = true;
        setUpNativeSession(webView, verifications, friendlyObstructions, isVideoImpression);
    }

    /**
     * WebView with a native owner: the session is started and the impression is reported during
     * setup.
     */
    public void setUpWebView(WebView webView, ArrayList<View> friendlyObstructions) {
        if (!isOmAvailable() || !omidEnabled) {
            return;
        }

        Owner owner = Owner.NATIVE;
        setUpWebViewSession(webView, owner, friendlyObstructions);
    }

    /**
     * WebView with a JavaScript owner: the session is created and the view registered, but it is
     * not started from this class.
     */
    public void setUpJavaScript(WebView webView, ArrayList<View> friendlyObstructions) {
        if (!isOmAvailable() || !omidEnabled) {
            return;
        }

        Owner owner = Owner.JAVASCRIPT;
        setUpWebViewSession(webView, owner, friendlyObstructions);
    }

    /**
     * Reads the adSession field, so it must run after the setUp method has assigned it; returns
     * null when the SDK throws.
     */
    public final AdEvents createAdEvents() {
        AdEvents adEvents = null;
        try {
            adEvents = AdEvents.createAdEvents(adSession);
            Logger.info("TELLALIN_OM_MANAGER AdEvents created successfully in [tryInitAdEvents]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [tryInitAdEvents] for [createAdEvents] with message: " + e.toString());
        }
        return adEvents;
    }

    /**
     * Like createAdEvents, it uses the current adSession field and returns null on failure; only
     * the native video path calls it.
     */
    public final VideoEvents createVideoEvents() {
        VideoEvents videoEvents = null;
        try {
            videoEvents = VideoEvents.createVideoEvents(adSession);
            Logger.info("TELLALIN_OM_MANAGER VideoEvents created successfully in [tryInitVideoEvents]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER Error occurred in [tryInitVideoEvents] for [createVideoEvents] with message: " + e.toString());
        }
        return videoEvents;
    }

    /**
     * Passes only when the script is non-empty and the session and both event objects exist.
     * Display and WebView sessions never create videoEvents, so they always fail here.
     */
    public final boolean isValidState() {
        if (!StringUtils.isValid(AssetDownloader.omJs) || videoEvents == null || adEvents == null || adSession == null) {
            Logger.error("TELLALIN_OM_MANAGER videoEvents = " + videoEvents + ", adEvents = " + adEvents + ", adSession = " + adSession + " [OM is in invalid State]");
            return false;
        }
        return true;
    }

    /**
     * Starts only the current adSession, and only while OM is available and enabled; otherwise it
     * does nothing.
     */
    public void startSession() {
        if (isOmAvailable() && omidEnabled) {
            if (adSession != null) {
                adSession.start();
                Logger.info("TELLALIN_OM_MANAGER Session started in [startSession]");
            }
        }
    }
}
