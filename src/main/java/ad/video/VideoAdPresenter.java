/*
 * Presents one video ad: it plays the campaign's video from a cached file or a stream, moves the
 * on-screen controls with playback, fires the campaign's tracking URLs, measurement events and
 * reward, and closes the ad. A caller builds the view with createView, wires the player with
 * attachVideoView, setupPlaybackControl and initWithCallback, then calls show. After that the
 * player's callbacks drive the work: onPrepared fires the impression events once, timer ticks
 * reach onProgressUpdated for countdowns, quartiles and progress URLs, and onPlaybackCompleted
 * rewards the user and shows the end state. The methods share adCampaign, adLayout, quartileStage,
 * playbackStatus and the flags below, and adCampaign.isReplaying set to true silences all event
 * firing. Every close runs through closeVideo and performClose, which hand off to
 * adCallback.onVideoClosed.
 */
package ad.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.omid.OmidManager;
import ads.vast.TrackingUrl;
import app.http.SendNielsenTagTask;
import app.net.Clock;
import app.net.FileNames;
import app.net.OfferDao;
import app.net.PlaybackProgressReporter;
import app.net.SdkUtils;
import app.net.StringUtils;
import campaign.AdCampaign;
import config.Settings;
import config.VastIcon;
import feedback.BaseWebView;
import interaction.AdEventListener;
import interaction.AdEventRegistry;
import layout.AdLayoutView;
import layout.FeedbackLayout;
import layout.PlayButton;
import log.Logger;
import model.AdType;
import model.VideoEvent;
import model.VideoPlayerState;
import network.AdNetworkInfo;
import player.PlaybackListener;
import sdk.AdSdk;
import tracking.CampaignTracker;
import tracking.TrackerEvent;

public class VideoAdPresenter
        extends BaseAdView
        implements PlaybackListener, AdEventListener {

    /**
     * Tags that name each on-screen control. setTagVisibility and applyUiTag switch on them, and
     * onViewClicked matches a clicked view's getTag() against them, so a view's click is only
     * acted on if its tag equals one of these strings exactly.
     */
    private static final String EXTRA_CONTROL_MUTE_BUTTON = "tellalin_tag_mute_button";
    private static final String EXTRA_CONTROL_PLAYER_CONTAINERS_AD = "tellalin_tag_player_container_ad";
    private static final String EXTRA_CONTROL_PLAY_IMAGE = "tellalin_tag_os_play_image";
    private static final String EXTRA_CONTROL_SKIP_TEXT = "tellalin_tag_skip_text";
    private static final String EXTRA_CONTROL_SKIP_BUTTON = "tellalin_tag_skip_button";
    private static final String EXTRA_CONTROL_INCENT_TEXT = "tellalin_tag_incent_text";
    private static final String EXTRA_CONTROL_CLICK_BUTTON = "tellalin_tag_clickthrough_button";
    private static final String EXTRA_CONTROL_VIDEO_PROGRESS_BAR = "tellalin_tag_video_progress_bar";
    private static final String EXTRA_CONTROL_TRIGGER_INFO_BUTTON = "tellalin_tag_trigger_info_button";
    private static final String EXTRA_CONTROL_INFO_POP_UP = "tellalin_tag_info_pop_up";
    private static final String EXTRA_CONTROL_BUFFER_PROGRESS_BAR = "tellalin_tag_buffer_progress_bar";
    private static final String EXTRA_CONTROL_EXTRA_ACTIONS = "tellalin_tag_extra_actions";
    private static final String EXTRA_CONTROL_REPLAY_IMAGE_VIEW = "tellalin_tag_replay_image_view";
    private static final String EXTRA_CONTROL_BRANDING_BUTTON = "tellalin_tag_branding_button";
    private static final String EXTRA_CONTROL_IDLE = "tellalin_tag_device_idle";

    /**
     * onViewClicked starts a replay when a clicked view carries this tag, while setTagVisibility
     * shows and hides the replay image through EXTRA_CONTROL_REPLAY_IMAGE_VIEW above.
     */
    private static final String EXTRA_CONTROL_REPLAY_IMG_VIEW = "tellalin_tag_replay_img_view";

    /*var to keep track of recorded playback states*/
    public StringBuilder playbackStatus = new StringBuilder();
    /**
     * Set by createView and null until then; getPlayState checks it for null, but most other
     * methods call through it directly, so createView has to run first.
     */
    public AdLayoutView adLayout;
    /**
     * Set to this by initOrientationListener; onPrepared registers it with
     * AdEventRegistry.controller only when both are non-null.
     */
    public AdEventListener presenterListener;
    /**
     * Created and enabled by initOrientationListener, disabled by suspendPlayback.
     */
    public OrientationListener orientationListener;
    /**
     * Set by initWithCallback and told when the video starts, closes or fails; performClose calls
     * it even when adCampaign is null, so it has to be set before any close path runs.
     */
    public VideoAdCallback adCallback;
    /**
     * Counts how many quartile events have fired, from 0 to 3. trackQuartileProgress moves it up
     * by at most one per call, and endPlayback resets it to 0.
     */
    public byte quartileStage = 0;
    /**
     * A gate that resumePlayback checks. onAdClicked and the skip dialog for 360 videos clear it;
     * resumeAfterFeedback, onSkipRejected and closing the feedback on a 360 video set it again.
     */
    public boolean playAllowed = true;

    /*Var to check overlay api should be hit or not*/
    public boolean overlayBlocked = false;

    /**
     * Holds the last skip-confirm dialog; resumePlayback will not restart the video while it is
     * showing.
     */
    public Dialog skipDialog = null;

    /**
     * Set to true at the end of onVideoPrepared, so the impression group fires once per presenter,
     * and show fires the play-button event only before that.
     */
    public boolean impressionsSent = false;
    /**
     * Set by initSkipSettings from the video cache check. It decides whether show plays the local
     * file or the URL and whether the buffering spinner is shown at all.
     */
    public boolean usingLocalFile = false;

    /**
     * Only passes the campaign, network info and config to BaseAdView; no view exists until
     * createView, and skip settings and tracking URLs are loaded later by initWithCallback.
     */
    public VideoAdPresenter(
            Context context, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        super(context, adCampaign, adNetworkInfo, adConfig);
    }

    /**
     * Replaces every occurrence of from with the value's string form, for example "You can skip
     * video in ## seconds" with "##" and 4 becomes "You can skip video in 4 seconds". A null text
     * throws NullPointerException.
     */
    public static String replacePlaceholder(String text, String from, Object value) {
        if (text.contains(from))
            return text.replace(from, String.valueOf(value));
        else
            return text;
    }

    /**
     * Installs the feedback listener only when the screen layout has a feedback trigger; without
     * one, feedback callbacks never reach this presenter.
     */
    public void setupFeedback() {
        if (adLayout.getScreenLayout().feedbackTrigger != null) {
            adLayout.getTellalinFeedbackLayout().setupFeedbackListener(new FeedbackLayout.FeedbackListener() {

                @Override
                public void onFeedbackClosed() {
                    // Closing the feedback lets a 360 video play again, returns the feedback
                    // layout to its default view, shows the action icons again and resumes; any
                    // failure is only logged, so a broken layout cannot crash the player.
                    try {
                        if (adCampaign.is360Video()) {
                            setPlayAllowed(true);
                        }
                        if (adLayout != null && adLayout.getTellalinFeedbackLayout() != null)
                            adLayout.getTellalinFeedbackLayout().showView(adLayout.getTellalinFeedbackLayout().defaultView);
                        setTagVisibility(EXTRA_CONTROL_EXTRA_ACTIONS, View.VISIBLE);
                        resumePlayback();
                    } catch (Throwable e) {
                        Logger.error("Error in feedback exit");
                    }
                }

                @Override
                public void onFeedbackSubmitted(String selectedOption, String selectedOptionText, String userReview) {
                    // The position is passed in milliseconds, and submitFeedback turns it into
                    // seconds for the handler.
                    submitFeedback(selectedOption, selectedOptionText, userReview, getCurrentPosition());
                }

                @Override
                public void onFeedbackToggled(boolean status) {
                    try {
                        // Once the handler reports a submission, toggling has no effect on
                        // controls or playback.
                        if (adLayout.getTellalinFeedbackLayout().feedbackHandler.isSubmitted) {
                            return;
                        }
                        // Opening the feedback hides the action icons and pauses; closing it shows
                        // them and resumes, and resumePlayback still checks its own conditions.
                        if (status) {
                            setTagVisibility(EXTRA_CONTROL_EXTRA_ACTIONS, View.GONE);
                            pausePlayback();
                        } else {
                            setTagVisibility(EXTRA_CONTROL_EXTRA_ACTIONS, View.VISIBLE);
                            resumePlayback();
                        }
                    } catch (Throwable e) {
                        Logger.error("Error in feedback");
                    }
                }
            });
        }
    }

    /**
     * Starts the ad activity again for a replay. The measurement session is made inactive, the
     * timer and feedback layout are cleared, and isReplaying is set before the launch so that
     * fireEvent, fireProgressEvents and the tracker calls stay silent from then on; the flag stays
     * set even when the launch fails. The intent carries the campaign, config and network info and
     * uses single-top, new-task and clear-top flags. Launch failures are reported through
     * AdSdk.reportError and logged.
     */
    public final void startTellalinActivity() {
        OmidManager.getInstance().setActive(false);
        clearTimer();
        clearFeedbackLayout();

        adCampaign.isReplaying = true;
        try {
            Intent intent = new Intent(context, TellalinAdActivity.class);
            intent.putExtra("AD_CAMPAIGN", adCampaign);
            intent.putExtra("AD_CONFIG", getAdConfig());
            intent.putExtra("AD_NETWORK_INFO", adNetworkInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ex) {
            AdSdk.getInstance().reportError(
                    getAdConfig(),
                    "error showing ad: " + getAdConfig().toStringForLog() + ", message: " + ex.getMessage(),
                    getAdNetworkInfo());
            Logger.printException(ex);
        }
    }

    /**
     * Track Progress events of video playback
     */
    public final void fireProgressEvents(final int currentPos) {
        // Replays and a campaign without tracking events both fire nothing.
        if (adCampaign.isReplaying || eventUrls == null) {
            return;
        }
        List<TrackingUrl> urls = (List<TrackingUrl>) eventUrls.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey());
        if (urls == null || urls.isEmpty()) {
            return;
        }
        List<TrackingUrl> trackingUrlList = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            final TrackingUrl trackingUrl = urls.get(i);
            // Entries without an offset are skipped, and an offset of -1000 is never fired here.
            if (trackingUrl == null || trackingUrl.getOffset() == null)
                continue;
            // Fires each URL once, when playback reaches its offset in milliseconds. With offsets
            // 5000 and 10000 and currentPos 7200, only the first is marked fired and collected;
            // the second waits for a later tick, and the first is not sent again because isFired
            // is now true.
            if (trackingUrl.getOffset() != -1000 && !trackingUrl.isFired()
                    && currentPos >= trackingUrl.getOffset().intValue()) {
                ((List<TrackingUrl>) eventUrls.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey())).get(i).setFired(true);
                trackingUrl.setFired(true);
                trackingUrlList.add(trackingUrl);
            }
        }
        // Sends the whole batch collected in this tick at once; the list may be empty.
        fireTrackingUrls(trackingUrlList);
    }

    /* Handles a playback error */
    @Override
    public void onError(String reason) {
        // Stops the video view and the timer before the shared error handling, so no further ticks
        // arrive while the error is reported.
        adLayout.getTellalinVideoView().suspend();
        stopTimer();
        onPlaybackError();
    }

    /**
     * Sends Events for Video Quartile Progress
     */
    public final void trackQuartileProgress(int currentPos, int duration) {
        // Fires at most one quartile per call and only in order, returning after the one it fires.
        // With duration 20000 and a jump from 4000 to 16000, the first call fires the first
        // quartile (16000 >= 5000), the next call the midpoint (>= 10000) and the one after the
        // third quartile (>= 15000). A duration of 0 fires nothing.
        if (quartileStage == 0 && duration > 0 && currentPos >= 0.25 * duration) {
            Logger.debug("Sending first quartile current time " + currentPos + " needed time " + (int) (0.25 * duration));
            quartileStage++;
            fireEvent(VideoEvent.VIDEO_EVENT_FIRSTQUARTILE);

            // For 360 videos only the campaign's tracking URLs fire; the tracker and the
            // measurement event are left out.
            if (!adCampaign.is360Video()) {
                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_FIRST_QUARTILE, currentPos);
                OmidManager.getInstance().sendEvent("firstQuartile", null);
            }

            return;
        }

        if (quartileStage == 1 && duration > 0 && currentPos >= 0.5 * duration) {
            Logger.debug("Sending mid point current time " + currentPos + " needed time " + (int) (0.5 * duration));
            quartileStage++;
            fireEvent(VideoEvent.VIDEO_EVENT_MIDPOINT);

            if (!adCampaign.is360Video()) {
                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_MID_POINT, currentPos);
                OmidManager.getInstance().sendEvent("midpoint", null);
            }
            return;
        }

        if (quartileStage == 2 && duration > 0 && currentPos >= 0.75 * duration) {
            Logger.debug("Sending third quartile current time " + currentPos + " needed time " + (int) (0.75 * duration));
            quartileStage++;
            fireEvent(VideoEvent.VIDEO_EVENT_THIRDQUARTILE);

            if (!adCampaign.is360Video()) {
                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_THIRD_QUARTILE, currentPos);
                OmidManager.getInstance().sendEvent("thirdQuartile", null);
            }
        }
    }

    /**
     * Mute button callback
     */
    public void onMuteToggled(View muteButtonView) {
        // A checked button means audio on: checked fires the unmute event and reports volume 1,
        // unchecked fires mute and reports volume 0, and the same checked state is passed to the
        // video view.
        adLayout.getTellalinVideoView().setAudioEnabled(((CheckBox) muteButtonView).isChecked());
        int value;
        Map<String, Object> data = new HashMap<>();
        boolean isChecked = ((CheckBox) muteButtonView).isChecked();
        if (isChecked) {
            fireEvent(VideoEvent.VIDEO_EVENT_UNMUTE);
            value = 1;
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_MUTE);
            value = 0;
        }
        data.put("volume", value);
        OmidManager.getInstance().sendEvent("volumeChange", data);
    }

    /**
     * true resumes playback and false pauses it, both through the usual gate checks.
     */
    public void applyFeedbackState(boolean feedbackState) {
        if (feedbackState)
            resumePlayback();
        else
            pausePlayback();
    }

    /**
     * Runs the close steps in order and returns false only when there is no campaign, in which
     * case the callback is still told. It stops the tracker unless replaying or 360, stops the
     * timer, clears the feedback layout when fullscreen, releases action web views, deletes or
     * keeps the cached video, grants an early reward, stores the playback status, fires the close
     * event when fullscreen, and finally calls adCallback.onVideoClosed.
     */
    public boolean performClose(boolean fromSkip, boolean vcClosed) {
        if (adCampaign == null) {

            Logger.error("this is weird");
            adCallback.onVideoClosed(fromSkip, vcClosed);
            return false;
        }
        if (!adCampaign.isReplaying && !adCampaign.is360Video()) {
            CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_STOPPED, getCurrentPosition());
            CampaignTracker.getInstance().getTracker().stop();
        }
        stopTimer();

        /* only clear if full screen */
        if (adConfig.isFullScreen) {
            clearFeedbackLayout();
        }

        // clean up ad based resources
        if (adCampaign != null) {
            // Releases each action icon's web view and drops the icon's reference to it, so a
            // later addVideoActions builds fresh views.
            if (adCampaign.getVideoActions().size() > 0) {
                for (VastIcon vastIcon : (List<VastIcon>) adCampaign.getVideoActions()) {
                    if (vastIcon.getWebView() != null) {
                        vastIcon.getWebView().release();
                        vastIcon.setWebView(null);
                    }
                }
            }
        }

        // For networks where the check on adNetworkInfo is false, the cached video file is deleted
        // unless SdkUtils.shouldKeepVideo says to keep it; a failure is logged and the close goes
        // on.
        if (!adNetworkInfo.isTellalinNetwork()) {
            try {
                if (!SdkUtils.shouldKeepVideo(adCampaign, adNetworkInfo))
                    FileNames.deleteFile(adCampaign.getLocalVideoPath(context, adNetworkInfo.getName()));
            } catch (Throwable ex) {
                Logger.logException("Close Failed Non Tellalin", ex);
            }
        } else {
            // Grants the reward on close when it has not been given yet, the campaign has a reward
            // message and its reward time is positive. Whole seconds are compared: with a reward
            // time of 15, a position of 15400 gives 15 and gratifies, while 14900 gives 14 and
            // does not.
            if (!adCampaign.isGratified() && SdkUtils.isNotEmpty(adCampaign.getRewardMessage()) && adCampaign.getRewardTime() > 0) {
                if (getCurrentPosition() / 1000 >= adCampaign.getRewardTime()) {
                    Logger.debug("Gratify user for watching only " + adCampaign.getRewardTime());
                    gratifyUser();
                } else {
                    Logger.debug("Not Gratifying. User watched " + (getCurrentPosition() / 1000) + " seconds out of " + adCampaign.getRewardTime());
                }
            }
        }

        // Drops the trailing comma that recordPlaybackState always leaves, so "1,0,1," is stored
        // on the campaign as "1,0,1".
        if (playbackStatus.length() > 0) {
            String status = playbackStatus.toString().substring(0, playbackStatus.length() - 1);
            adCampaign.setPlaybackStatus(status);
        }

        /* only fire close event if full screen */
        if (getAdConfig().isFullScreen) {
            fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        }

        // Called last, after tracking, cleanup and rewards, so the receiver sees a finished
        // campaign.
        adCallback.onVideoClosed(fromSkip, vcClosed);
        return true;
    }

    /**
     * When performClose succeeds and some status was recorded, the trimmed status is written to
     * the campaign again; the close work itself all happens in performClose.
     */
    public void closeVideo(boolean fromSkip, boolean vcClosed) {
        if (performClose(fromSkip, vcClosed) && playbackStatus.length() > 0) {
            String status = playbackStatus.toString().substring(0, playbackStatus.length() - 1);
            adCampaign.setPlaybackStatus(status);
        }
        Logger.debug("Video Closed");
    }

    @Override
    public View createView() {
        // Builds the layout and keeps it in adLayout; every control and player method below
        // reaches the views through it.
        adLayout = new AdLayoutView(context);
        return adLayout;
    }

    /**
     * Sets each control's visibility for the current mode. An inline ad whose play button is in
     * state 3 returns without changes. The buffering spinner shows only when streaming. The mute
     * mode from Settings decides the mute button: 0 follows viewConfig, -1 hides it, 1 shows it,
     * and any other value leaves it as it is.
     */
    public void updateControls() {
        if (!getAdConfig().isFullScreen && getPlayState() == 3)
            return;

        if (!usingLocalFile) {
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.VISIBLE);
        } else {
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
        }

        /* update mute button */
        switch (Settings.getInstance(context.getApplicationContext()).getMuteButtonMode()) {
            case 0:
                setTagVisibility(
                        EXTRA_CONTROL_MUTE_BUTTON,
                        viewConfig.getShouldAllowMute() ? View.VISIBLE : View.GONE);
                break;
            case -1:
                setTagVisibility(EXTRA_CONTROL_MUTE_BUTTON, View.GONE);
                break;
            case 1:
                setTagVisibility(EXTRA_CONTROL_MUTE_BUTTON, View.VISIBLE);
                break;
        }

        /* update feedback */
        if (shouldShowFeedback()) {
            setTagVisibility(
                    EXTRA_CONTROL_TRIGGER_INFO_BUTTON, View.VISIBLE);
        } else {
            setTagVisibility(
                    EXTRA_CONTROL_TRIGGER_INFO_BUTTON, View.GONE);
        }

        // The play image shows only inline, unless the host activity's d and e flags are both
        // true, which shows it in fullscreen as well.
        if (!getAdConfig().isFullScreen) {
            setTagVisibility(
                    EXTRA_CONTROL_PLAY_IMAGE, View.VISIBLE);
        } else {
            setTagVisibility(EXTRA_CONTROL_PLAY_IMAGE, View.GONE);
        }

        if (context instanceof TellalinAdActivity)
            if ((((TellalinAdActivity) context).d) && (((TellalinAdActivity) context).e)) {
                setTagVisibility(EXTRA_CONTROL_PLAY_IMAGE, View.VISIBLE);
            }

        // The click-through button shows only when the campaign has a valid click-through URL.
        if (StringUtils.isValid(adCampaign.getClickThroughUrl())) {
            setTagVisibility(EXTRA_CONTROL_CLICK_BUTTON, View.VISIBLE);
        } else
            setTagVisibility(EXTRA_CONTROL_CLICK_BUTTON, View.GONE);
    }

    /**
     * Each listener hands the view to onViewClicked, which picks the action by the view's tag.
     * Click-through is ignored while feedback is open. The feedback listener is installed last,
     * from setupFeedback.
     */
    public void setupClickListeners() {
        adLayout.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("video skip requested! confirming...");

                VideoAdPresenter.this.onViewClicked(v);
            }
        });
        adLayout.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        adLayout.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adLayout.getTellalinFeedbackLayout().isOpen())
                    return;

                onViewClicked(v);
            }
        });
        adLayout.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        setupFeedback();
    }

    /**
     * Installs click listeners and then the play button's handler. Nothing happens while feedback
     * is open. Button state 1 pauses and moves to 2, state 2 resumes and moves to 1, and state 3
     * restarts the video from the start and restores the controls.
     */
    public void setupPlaybackControl() {
        setupClickListeners();
        adLayout.getScreenLayout().getOSPlayButton().setPlaybackControl(new PlayButton.PlaybackControl() {
            @Override
            public void onStateClicked(int viewTag) {
                if (adLayout.getTellalinFeedbackLayout().isOpen())
                    return;

                if (viewTag == 1) {
                    adLayout.getTellalinVideoView().pause();
                    adLayout.getScreenLayout().getOSPlayButton().setState(2);
                } else if (viewTag == 2) {
                    adLayout.getTellalinVideoView().resume();
                    adLayout.getScreenLayout().getOSPlayButton().setState(1);
                    onViewClicked(adLayout.getScreenLayout().getOSPlayButton());
                } else if (viewTag == 3) {
                    // Restarting puts back the controls that showCompletion hid: click-through
                    // when a URL exists, mute by mode, branding, progress bar, total duration,
                    // feedback trigger, and a background color of 0, which is transparent on
                    // Android.
                    adLayout.getTellalinVideoView().playFromStart();

                    if (StringUtils.isValid(adCampaign.getClickThroughUrl())) {
                        setTagVisibility(
                                EXTRA_CONTROL_CLICK_BUTTON, View.VISIBLE);
                    }

                /* update mute state */
                    switch (Settings.getInstance(context).getMuteButtonMode()) {
                        case 0:
                            setTagVisibility(
                                    EXTRA_CONTROL_MUTE_BUTTON, AdSdk.getInstance().getViewConfig().getShouldAllowMute() ? View.VISIBLE : View.GONE);
                            break;
                        case -1:
                            setTagVisibility(EXTRA_CONTROL_MUTE_BUTTON, View.GONE);
                            break;
                        case 1:
                            setTagVisibility(EXTRA_CONTROL_MUTE_BUTTON, View.VISIBLE);
                            break;
                    }
                /* update branding */
                    if (adNetworkInfo.isTellalinNetwork() && StringUtils.isValid(Settings.getInstance(context).getBrandingUrl())) {
                        setTagVisibility(
                                EXTRA_CONTROL_BRANDING_BUTTON, View.VISIBLE);
                    } else {
                        setTagVisibility(
                                EXTRA_CONTROL_BRANDING_BUTTON, View.GONE);
                    }

                    setTagVisibility(
                            EXTRA_CONTROL_VIDEO_PROGRESS_BAR, View.VISIBLE);

                    setTagVisibility(
                            "tellalin_tag_tv_total_duration", View.VISIBLE);

                    adLayout.getScreenLayout().setBackgroundColor(0);

                /* update feedback */
                    if (shouldShowFeedback()) {
                        setTagVisibility(
                                EXTRA_CONTROL_TRIGGER_INFO_BUTTON, View.VISIBLE);
                    } else {
                        setTagVisibility(
                                EXTRA_CONTROL_TRIGGER_INFO_BUTTON, View.GONE);
                    }

                    adLayout.getScreenLayout().getOSPlayButton().setState(1);
                    // endPlayback resets quartiles and marks the campaign as replaying, so the
                    // restarted run fires no tracking URLs, progress events or quartiles.
                    endPlayback();

                    onViewClicked(adLayout.getScreenLayout().getOSPlayButton());
                }
            }
        });
    }

    /**
     * show video action
     */
    public final void setupActionWebView(final VastIcon vastIcon, BaseWebView webView, RelativeLayout relativeLayout) {
        // Loads an action icon into its web view and attaches it to the screen. HTML content that
        // is not a URL is loaded as a UTF-8 HTML string, and anything else is loaded as a URL. The
        // web view is stored on the icon so performClose can release it. On a finger lift the
        // click is tracked and the icon's click URL is opened; the touch handler returns false, so
        // the web view still gets the touch.
        if (vastIcon == null || !StringUtils.isValid(vastIcon.getContent())) {
            Logger.error("Action url is wrong");
            return;
        }

        if (StringUtils.isValid(vastIcon.getContent())) {
            if (vastIcon.getContentType().contains("html") && !URLUtil.isValidUrl(vastIcon.getContent())) {
                webView.loadData(vastIcon.getContent(), "text/html", "UTF-8");
            } else {
                webView.loadUrl(vastIcon.getContent());
            }
            vastIcon.setWebView(webView);
            addActionView(relativeLayout, vastIcon);

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                        /* send action events */
                            SdkUtils.trackActionClick(context.getApplicationContext(), vastIcon);
                        /* open url */
                            VideoAdPresenter.this.handleClickUrl(vastIcon.getClickUrl());
                        }
                    } catch (Exception e) {
                        Logger.logException("Could not open video action", e);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Icons with both width and height set go straight onto the screen layout, where
     * addVideoActions has already placed them; others go into the action container.
     */
    public final void addActionView(View relativeLayout, VastIcon vastIcon) {
        ViewGroup adView;
        if (StringUtils.isValid(vastIcon.getHeight()) && StringUtils.isValid(vastIcon.getWidth())) {
            adView = adLayout.getScreenLayout();
        } else {
            adView = adLayout.getScreenLayout().getTellalinVideoAction();
        }
        adView.addView(relativeLayout);
    }

    /**
     * Gives default icon sizes: 30 by 30 dp on phones and 48 by 48 dp on other devices, with 5 dp
     * left and right margins and a 2 dp bottom margin.
     */
    public final void applyIconLayoutParams(RelativeLayout relativeLayout) {
        ViewGroup.MarginLayoutParams params;

        if (Clock.getDeviceType(context.getApplicationContext()).equalsIgnoreCase("PHONE")) {
            params = new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 30), SdkUtils.dpToPx(context, 30));
        } else {
            params = new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 48), SdkUtils.dpToPx(context, 48));
        }

        params.setMargins(SdkUtils.dpToPx(context, 5), 0, SdkUtils.dpToPx(context, 5), SdkUtils.dpToPx(context, 2));

        relativeLayout.setLayoutParams(params);
    }

    /**
     * The state is sent as text, and applyUiTag parses it back to an int for the play button.
     */
    public void setPlayImageState(int state) {
        applyUiTag(EXTRA_CONTROL_PLAY_IMAGE, Integer.toString(state));
    }

    @Override
    public void onPlaybackStarted() {

        // Only fullscreen ads react. The idle text is hidden, and if feedback is closed and the
        // video is not playing yet, the campaign's idle tracking mode decides: "0" does nothing,
        // "1" records a play "1", and "2" records it and also resumes playback. A null campaign
        // returns early, and other modes do nothing.
        if (getAdConfig().isFullScreen) {
            setTagVisibility(EXTRA_CONTROL_IDLE, View.GONE);

            if (adLayout != null && adLayout.getTellalinFeedbackLayout() != null)
                if (!adLayout.getTellalinFeedbackLayout().isOpen() && !adLayout.getTellalinVideoView().isPlaying())
                    if (adCampaign == null)
                        return;
                    else if ("0".equals(adCampaign.getIdleTrackingMode()))
                        Logger.debug("Started PlayBack No Recording No Action");
                    else if ("1".equals(adCampaign.getIdleTrackingMode())) {
                        Logger.debug("Started PlayBack Only Recording");
                        recordPlaybackState("1");
                    } else if ("2".equals(adCampaign.getIdleTrackingMode())) {
                        Logger.debug("Started PlayBack Recording and Tacking Action");
                        recordPlaybackState("1");
                        setTagVisibility(EXTRA_CONTROL_IDLE, View.GONE);
                        resumePlayback();
                    }
        }
    }

    @Override
    public void onDeviceIdle() {
        // Only fullscreen ads react. The idle text is filled from Settings, and while the video
        // plays the idle tracking mode decides: "0" does nothing, "1" records a pause "0", and "2"
        // records it, shows the idle text and pauses. Other modes do nothing.
        if (!getAdConfig().isFullScreen) {
            return;
        }

        adLayout.getScreenLayout().getTellalinIdleText().setText(Settings.getInstance(context.getApplicationContext()).getIdleMessage());
        if (adLayout.getTellalinVideoView().isPlaying()) {
            if ("0".equals(adCampaign.getIdleTrackingMode())) {
                Logger.debug("Stopped PlayBack No Recording No Action");
                return;
            }
            if ("1".equals(adCampaign.getIdleTrackingMode())) {
                Logger.debug("Stopped PlayBack Only Recording");
                recordPlaybackState("0");
            } else if ("2".equals(adCampaign.getIdleTrackingMode())) {
                Logger.debug("Stopped PlayBack Recording and Taking Action");
                recordPlaybackState("0");
                setTagVisibility(EXTRA_CONTROL_IDLE, View.VISIBLE);
                pausePlayback();
            }
        }
    }

    @Override
    public void onPresenterIdle() {

    }

    @Override
    public void onLayoutReady() {

    }

    /**
     * Video Playback Status, comma separated. 0 for paused, 1 for playing
     */
    public final void recordPlaybackState(String state) {
        // if the previous value is same as this value, then don't append
        if (playbackStatus.length() <= 0
                || playbackStatus.charAt(playbackStatus.length() - 1) != ','
                || !state.equals(
                playbackStatus.substring(playbackStatus.length() - 2, playbackStatus.length() - 1))) {
            playbackStatus.append(state).append(",");
        }
    }

    /**
     * Set if play allowed
     */
    public void setPlayAllowed(boolean playAllowed) {
        this.playAllowed = playAllowed;
    }

    /**
     * Returns null, so no action listener is supplied from this presenter.
     */
    @Override
    public AdViewHandler.AdActionListener getTrackerView() {
        return null;
    }

    /**
     * Runs on each timer tick while playing. In rewarded, non-replay playback of a skippable ad, a
     * countdown shows until the skip time, then the skip button and reward text take over. With a
     * skip time of 5 and currentPos 2300, timeLeft is (5000 - 2300) / 1000 = 2 and reads "... 2
     * seconds". Integer division reaches 0 at 4001, which already hides the countdown.
     */
    public void onProgressUpdated(int currentPos, int maxDuration) {
        try {
            if (maxDuration > 0 && !adCampaign.isReplaying && getAdConfig().isRewarded) {
                if (isSkippable()) {
                    int timeLeft = (adCampaign.getSkipTime() * 1000 - currentPos) / 1000;
                    boolean showSkipText = timeLeft > 0;
                    setTagVisibility(
                            EXTRA_CONTROL_SKIP_TEXT, showSkipText ? View.VISIBLE : View.GONE);

                    setTagVisibility(
                            EXTRA_CONTROL_INCENT_TEXT, showSkipText ? View.GONE : View.VISIBLE);
                    setTagVisibility(
                            EXTRA_CONTROL_SKIP_BUTTON, showSkipText ? View.GONE : View.VISIBLE);
                    if (showSkipText) {
                        applyUiTag(
                                EXTRA_CONTROL_SKIP_TEXT,
                                replacePlaceholder(getSkipTimerMessage(), "##", timeLeft));
                    } else {
                        // Seconds left until the reward: with a reward message and reward time 15
                        // at 9800 ms, 15 - 9 = 6; without one the rest of the video counts, so
                        // 30000 - 9800 gives 20. A negative value hides the text.
                        int toRewardSecs;
                        if (SdkUtils.isNotEmpty(adCampaign.getRewardMessage()) && adCampaign.getRewardTime() > 0) {
                            toRewardSecs = adCampaign.getRewardTime() - (currentPos / 1000);
                        } else {
                            toRewardSecs = (maxDuration - currentPos) / 1000;
                        }
                        if (toRewardSecs >= 0) {
                            applyUiTag(
                                    EXTRA_CONTROL_INCENT_TEXT,
                                    replacePlaceholder(getIncentiveMessage(), "##", toRewardSecs));
                            setTagVisibility(
                                    EXTRA_CONTROL_INCENT_TEXT, View.VISIBLE);
                        } else {
                            setTagVisibility(
                                    EXTRA_CONTROL_INCENT_TEXT, View.GONE);
                        }
                    }
                } else {
                    setTagVisibility(
                            EXTRA_CONTROL_SKIP_TEXT, View.GONE);
                    setTagVisibility(
                            EXTRA_CONTROL_SKIP_BUTTON, View.GONE);
                }
            } else {
                setTagVisibility(
                        EXTRA_CONTROL_SKIP_TEXT, View.GONE);
                setTagVisibility(
                        EXTRA_CONTROL_SKIP_BUTTON, View.VISIBLE);
            }
            // Moves the progress bar and passes the percentage played to prefetchHtmlCard: 7500 of
            // 30000 gives 25. With maxDuration 0 the float division yields NaN or infinity, which
            // the int cast turns into 0 or Integer.MAX_VALUE.
            applyUiTag(
                    EXTRA_CONTROL_VIDEO_PROGRESS_BAR, String.valueOf(currentPos));
            prefetchHtmlCard(
                    context, (int) ((float) currentPos / maxDuration * 100.0F));
            trackQuartileProgress(currentPos, maxDuration);
            fireProgressEvents(currentPos);
            PlaybackProgressReporter.report(context, currentPos, adCampaign);
        } catch (Throwable ex) {
            Logger.printException(ex);
        }
    }

    /**
     * Blocks resuming and pauses while the click target is open; resumeAfterFeedback lets play
     * start again.
     */
    @Override
    public void onAdClicked() {
        setPlayAllowed(false);
        pausePlayback();
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(isMute);
        int value;
        Map<String, Object> data = new HashMap<>();
        if (!isMute) {
            fireEvent(VideoEvent.VIDEO_EVENT_MUTE);
            if (!adCampaign.is360Video()) {
                value = 0;
                data.put("volume", value);
                OmidManager.getInstance().sendEvent("volumeChange", data);
                CampaignTracker.getInstance().getTracker().setMuted(true);
            }
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_UNMUTE);

            if (!adCampaign.is360Video()) {
                value = 1;
                data.put("volume", value);
                OmidManager.getInstance().sendEvent("volumeChange", data);
                CampaignTracker.getInstance().getTracker().setMuted(false);
            }
        }
    }

    @Override
    public void onViewClicked(View clickedView) {
        // The tag has to be a String: a null tag makes the string switch throw
        // NullPointerException, and any other type throws ClassCastException.
        String viewTag = (String) clickedView.getTag();
        switch (viewTag) {

            // Click-through first reports the interaction to measurement (not for 360). When the
            // campaign has a URL, the listener is told of the click. An inline ad in play state 1
            // checks that some activity can open the URL and returns without further events if
            // none can. An inline ad in state 3 stops before opening. Otherwise playback pauses,
            // the URL opens and the view-click event fires; the custom-click event fires unless
            // one of those early exits was taken.
            case EXTRA_CONTROL_CLICK_BUTTON:

                if (!adCampaign.is360Video()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("adUserInteraction", "interaction_type_click");
                    OmidManager.getInstance().sendEvent("adUserInteraction", data);
                }

                try {
                    String url = adCampaign.getClickThroughUrl();
                    if (SdkUtils.isNotEmpty(url)) {
                        // Tracked for Video Clicked
                        AdSdk.getInstance().getAdListener().notifyAdClicked(getAdConfig(), getAdNetworkInfo());
                        Logger.debug("url found, opening it...");
                        if (!getAdConfig().isFullScreen && getPlayState() == 1
                                && StringUtils.isValid(url)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                                    Logger.info("No Activity Found to handle URL " + url);
                                    return;
                                }
                                setPlayImageState(2);
                            } catch (Throwable ex) {
                                Logger.info("No Activity Found to handle URL " + url);
                                break;
                            }
                        }
                        if (!getAdConfig().isFullScreen && getPlayState() == 3) {
                            break;
                        }
                        pausePlayback();
                        handleClickUrl(url);
                        fireEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
                    }
                    fireEvent(VideoEvent.VIDEO_EVENT_CUSTOM_CLICK);
                } catch (Throwable ex) {
                    Logger.logException("Failed to open video click url", ex);
                }
                break;
            // The skip button goes through skipVideo, which decides between closing, asking for
            // confirmation or ignoring the tap.
            case EXTRA_CONTROL_SKIP_BUTTON:
                skipVideo();
                break;
            case EXTRA_CONTROL_REPLAY_IMG_VIEW:
                startTellalinActivity();
                break;
            case EXTRA_CONTROL_MUTE_BUTTON:
                onMuteToggled(clickedView);
                break;
            // The play image restarts the video only when it is in state 3; other states are
            // handled by the play button's own handler.
            case EXTRA_CONTROL_PLAY_IMAGE:
                if (getPlayState() == 3) {
                    adLayout.getTellalinVideoView().playFromStart();
                }
                break;
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (percent < 100) {
            Logger.debug("Buffering Started");
            if (!adCampaign.is360Video()) {
                OmidManager.getInstance().sendEvent("bufferStart", null);
            }
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.VISIBLE);

            stopTimer();

        } else if (percent == 100) {
            Logger.debug("Buffering End");
            if (!adCampaign.is360Video()) {
                OmidManager.getInstance().sendEvent("bufferFinish", null);
            }
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
            setTagVisibility(
                    EXTRA_CONTROL_VIDEO_PROGRESS_BAR, View.VISIBLE);
            startTimer(getRemainingTime(), 3);
        }
    }

    @Override
    public void onInfoChanged(int what) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Logger.debug("Buffering Started");
            if (!adCampaign.is360Video()) {
                OmidManager.getInstance().sendEvent("bufferStart", null);
            }
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.VISIBLE);

            stopTimer();

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Logger.debug("Buffering End");
            if (!adCampaign.is360Video()) {
                OmidManager.getInstance().sendEvent("bufferFinish", null);
            }
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
            setTagVisibility(
                    EXTRA_CONTROL_VIDEO_PROGRESS_BAR, View.VISIBLE);
            startTimer(getRemainingTime(), 3);
        }
    }

    /**
     * Stores the time left in the inherited remainingMillis and returns it: duration 30000 at
     * position 12000 gives 18000.
     */
    public long getRemainingTime() {
        remainingMillis = getDuration() - getCurrentPosition();
        return remainingMillis;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!(adCampaign.is360Video())) {
            trackVideoLoaded();
            CampaignTracker.getInstance().getTracker().startSession(context, adLayout, getAdCampaign(), mp.getDuration());
        }

        float videoRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        adLayout.setVideoAspectRatio(videoRatio, false);

        resumePlayback();

        if (presenterListener != null && AdEventRegistry.controller != null)
            AdEventRegistry.controller.register(presenterListener);

        onVideoPrepared();

        adLayout.getScreenLayout().getTellalinVideoProgressBar().setMax(getDuration());

        attachPlayer(mp);
    }

    @Override
    public void onPlaybackCompleted() {
        if (adLayout.getTellalinVideoView().playbackFailed) {
            closeVideo(false, false);
            return;
        }
        if (!adCampaign.is360Video()) {
            CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_COMPLETE, getDuration());
        }
        if (getAdConfig().isFullScreen) {
            gratifyUser();
            adLayout.getTellalinVideoView().suspend();
        }
        if (!adCampaign.is360Video()) {
            OmidManager.getInstance().sendEvent("complete", null);
        }
        stopTimer();
        showCompletion();
    }

    /**
     * The first call fires the impression group in a fixed order: impression, start, loaded,
     * creative view and both viewable impressions. Later calls, such as after a replay prepares,
     * skip it. On a first, non-replay run the campaign's tag is sent when present, the callback
     * learns the video started and the tracker gets a start event. Streaming playback swaps the
     * spinner for the progress bar.
     */
    public void onVideoPrepared() {
        if (!impressionsSent) {
            fireEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireEvent(VideoEvent.VIDEO_EVENT_START);
            fireEvent(VideoEvent.VIDEO_EVENT_LOADED);
            fireEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
            fireEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);

            if (!adCampaign.isReplaying) {
                if (adCampaign.getNielsenTag() != null) {
                    new SendNielsenTagTask(context.getApplicationContext(), adCampaign.getNielsenTag()).send();
                }

                adCallback.onVideoStarted();
                if (!adCampaign.is360Video()) {
                    CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_START, getCurrentPosition());
                }
            }
        }

        if (!usingLocalFile) {
            Logger.debug("Prepared. Hide Buffering Dialog.");
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
            setTagVisibility(
                    EXTRA_CONTROL_VIDEO_PROGRESS_BAR, View.VISIBLE);
        }
        impressionsSent = true;
    }

    /**
     * Hides the spinner for streaming playback, then stops if the campaign is already gone, which
     * also keeps a second error from reporting again.
     */
    public void onPlaybackError() {
        if (!usingLocalFile) {
            Logger.debug("Error. Hide Buffering Dialog.");
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
        }

        if (adCampaign == null)
            return;

        // The error URLs are reported off the main thread, from the campaign held here, since the
        // UI task below clears the field. The UI and callback work below must run on the main
        // thread, which requires context to be an Activity.
        final AdCampaign campaign = adCampaign;
        SdkUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                SdkUtils.reportPlaybackError(
                        context.getApplicationContext(),
                        campaign,
                        campaign.getErrorUrls(),
                        adNetworkInfo);
            }
        });

        ((Activity) context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // On the UI thread the play-error event fires, fullscreen ads close, the
                        // callback learns of the failure, and the campaign is cleared last so the
                        // close path can still use it.
                        fireEvent(VideoEvent.VIDEO_EVENT_PLAY_ERROR);

                        if (getAdConfig().isFullScreen) {
                            closeVideo(false, false);
                        }

                        adCallback.onVideoFailed();

                        adCampaign = null;
                    }
                });
    }

    @Override
    public void onResume() {
        // The registered controller is resumed before the video, so both come back together.
        if (AdEventRegistry.controller != null)
            AdEventRegistry.controller.resume();

        resumePlayback();
    }

    @Override
    public void onPause() {
        // The controller is paused before the video.
        if (AdEventRegistry.controller != null)
            AdEventRegistry.controller.pause();

        pausePlayback();
    }

    @Override
    public void onDismissed() {
        if (adCampaign.isReplaying) {
            adCampaign.userClosed = true;
            closeVideo(true, false);
            return;
        }

        boolean replayShown = adLayout.getScreenLayout().getImgViewReplay().getVisibility() == View.VISIBLE;
        if (replayShown) {
            adCampaign.userClosed = true;
            closeVideo(true, true);
            return;
        }
        if (isSkippable() && adCampaign.getSkipTime() >= 0) {
            if (getCurrentPosition() > 0 && getDuration() > 0 && (getCurrentPosition() >= adCampaign.getSkipTime() * 1000)) {
                skipVideo();
            }
        }
    }

    @Override
    public void onTimerFinished() {
        try {
            startTimer(getDuration() - getCurrentPosition(), 3);
            setTagVisibility(
                    EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
        } catch (Throwable ex) {
            Logger.printException(ex);
            ((TellalinAdActivity) context).g(AdType.AD_TYPE_END_CARD, false, false);
        }
    }

    @Override
    public void onTick(long remainingMillis) {
        if (adLayout.getTellalinVideoView().isPlaying()) {
            int currentPos = getCurrentPosition();
            int maxDuration = getDuration();
            onProgressUpdated(currentPos, maxDuration);
            if (progressListener != null)
                progressListener.onProgress(currentPos);
        }
    }

    /**
     * Position and duration come from the video view in milliseconds, which is why callers divide
     * by 1000 for seconds.
     */
    public int getCurrentPosition() {
        return adLayout.getTellalinVideoView().getCurrentPosition();
    }

    public int getDuration() {
        return adLayout.getTellalinVideoView().getDuration();
    }

    /**
     * Registers this presenter for the video view's callbacks; without it none of the playback
     * methods here are called.
     */
    public void attachVideoView() {
        adLayout.getTellalinVideoView().setPlaybackListener(this);
        adLayout.getTellalinVideoView().setPresenter(this);
    }

    /**
     * Resets quartiles and the timer and marks the campaign as replaying, which stops further
     * event firing.
     */
    public final void endPlayback() {
        quartileStage = 0;
        clearTimer();
        adCampaign.isReplaying = true;
    }

    /**
     * Normalizes the skip time: -1 becomes 0, which disables skipping; 0 takes the default skip
     * time when viewConfig allows skipping and the default is positive, so 0 with a default of 5
     * becomes 5; positive values are kept. It then checks the cache for the trimmed video URL and
     * loads the tracking event map that fireEvent needs. A failed cache check leaves
     * usingLocalFile as it was.
     */
    public void initSkipSettings() {
        if (adCampaign.getSkipTime() != -1) {
            if (adCampaign.getSkipTime() == 0) {
                if (viewConfig.getShouldAllowSkip() && viewConfig.getDefaultSkipTime() > 0) {
                    adCampaign.setSkipTime(viewConfig.getDefaultSkipTime());
                    Logger.debug("video skip time is set to default skip time: " + adCampaign.getSkipTime());
                } else {
                    Logger.debug("Skip is disabled");
                }
            } else {
                Logger.debug("video skip time is set to skip time: " + adCampaign.getSkipTime());
            }
        } else {
            adCampaign.setSkipTime(0);
            Logger.debug("Skip is disabled");
        }

        // check if we are using local file
        try {
            usingLocalFile = FileNames.isVideoCached(context.getApplicationContext(), adCampaign.getVideoUrl().trim(), adNetworkInfo.getName(),
                    FileNames.getVideoDirectory());
        } catch (Exception ex) {
            Logger.printException(ex);
        }

        // load tracking events
        eventUrls = adCampaign.getTrackingEvents();
    }

    /**
     * Skippable means a skip time above 0; after onPlaybackError clears the campaign it is always
     * false.
     */
    public boolean isSkippable() {
        return adCampaign != null && adCampaign.getSkipTime() > 0;
    }

    /**
     * The callback is set first, then skip settings, the cache flag and tracking URLs, then the
     * orientation listener, all of which show relies on.
     */
    public void initWithCallback(VideoAdCallback callback) {
        adCallback = callback;
        initSkipSettings();
        initOrientationListener();
    }

    @Override
    public void show() {
        if (!impressionsSent) {
            fireEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        }

        try {
            if (adCampaign == null) {
                onError("adCampaign is null");
                return;
            }
            updateControls();

            syncAudioState();

            if (SdkUtils.isNotEmpty(adCampaign.getOverlayContent()) && adCampaign.getOverlayDuration() > 0.0F)
                showOverlay(adCampaign.getOverlayContent(), adCampaign.getOverlayPosition());

            if (!usingLocalFile) {
                Uri uri = Uri.parse(adCampaign.getVideoUrl());
                adLayout.getTellalinVideoView().setVideoURI(uri);
                adLayout.getTellalinVideoView().start();
                if (!adCampaign.is360Video()) {
                    CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_PLAYING, getCurrentPosition());
                }
            } else {
                String videoUrl =
                        adCampaign.getLocalVideoPath(context.getApplicationContext(), adNetworkInfo.getName());
                Logger.debug("videoUrl: " + videoUrl);
                File localVastFile = new File(videoUrl);
                if (!localVastFile.exists()) {
                    Logger.debug("Video File does not exist");
                    fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
                    closeVideo(false, false);
                } else {
                    Uri uri = Uri.parse(videoUrl);
                    adLayout.getTellalinVideoView().setVideoURI(uri);
                    adLayout.getTellalinVideoView().start();
                    if (!adCampaign.is360Video()) {
                        CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_PLAYING, getCurrentPosition());
                    }
                }
            }

            // For the network where the check on adNetworkInfo is true, the offer is saved on a
            // background thread so the UI thread is not blocked.
            if (adNetworkInfo.isTellalinNetwork()) {
                SdkUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        OfferDao.saveOffer(context, adCampaign);
                    }
                });
            }

        } catch (Throwable ex) {
            Logger.logException("getVideoURL Failed !", ex);
            fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
            if (!usingLocalFile) {
                Logger.debug("Error. Hide Buffering Dialog.");
                setTagVisibility(
                        EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
            }
            closeVideo(false, false);
        }
    }

    /**
     * Shows branding only when the network check on adNetworkInfo is true and Settings has a valid
     * branding URL.
     */
    public void updateBrandingButton() {
        setTagVisibility(
                EXTRA_CONTROL_BRANDING_BUTTON, (adNetworkInfo.isTellalinNetwork() && StringUtils.isValid(Settings.getInstance(context.getApplicationContext()).getBrandingUrl())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Tears down playback: stops the controller, disables orientation tracking, suspends the video
     * view unless it is a 360 video, and finishes the measurement session.
     */
    public void suspendPlayback() {
        if (AdEventRegistry.controller != null)
            AdEventRegistry.controller.stop();

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (adCampaign != null && !adCampaign.is360Video())
            adLayout.getTellalinVideoView().suspend();

        OmidManager.getInstance().finishSession();
    }

    @Override
    public void onPlaybackPaused() {
        if (!adCampaign.is360Video()) {
            OmidManager.getInstance().sendEvent("pause", null);
            CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_PAUSED, getCurrentPosition());
        }
        if (!getAdConfig().isFullScreen)
            adLayout.getScreenLayout().getOSPlayButton().setState(2);
        stopTimer();
    }

    @Override
    public void onPlaybackResumed() {
        if (!adCampaign.is360Video()) {
            OmidManager.getInstance().sendEvent("resume", null);
            CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_PLAYING, getCurrentPosition());
        }
        if (!getAdConfig().isFullScreen)
            adLayout.getScreenLayout().getOSPlayButton().setState(1);
    }

    /**
     * Since && binds tighter than ||, this returns when there is no campaign or when the view is
     * neither playing nor in the PLAY state; otherwise it switches the view to PAUSE and fires the
     * pause event.
     */
    public void pausePlayback() {
        if (adCampaign == null || !adLayout.getTellalinVideoView().isPlaying()
                && adLayout.getTellalinVideoView().playerState != VideoPlayerState.VIDEO_PLAYER_PLAY) {
            return;
        }
        adLayout.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PAUSE);
        fireEvent(VideoEvent.VIDEO_EVENT_PAUSE);
    }

    /**
     * Resumes only if every gate passes: feedback closed, the progress listener not paused,
     * fullscreen or inline play state 1, no skip dialog showing and play allowed. The view is then
     * set to PLAY, and the spinner is hidden when streaming and the view already reports playing.
     */
    public void resumePlayback() {
        if (adLayout.getTellalinFeedbackLayout() == null || !adLayout.getTellalinFeedbackLayout().isOpen()) {
            if ((progressListener == null || !progressListener.isPaused())
                    && (getAdConfig().isFullScreen || getPlayState() == 1)) {
                if ((skipDialog == null || !skipDialog.isShowing()) && isPlayAllowed()) {
                    adLayout.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PLAY);
                    if (!usingLocalFile && adLayout.getTellalinVideoView().isPlaying()) {
                        setTagVisibility(EXTRA_CONTROL_BUFFER_PROGRESS_BAR, View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Checks the cases in order: an ended video closes as user-closed; a non-rewarded ad skips at
     * once with skip tracking; a rewarded replay closes; a non-skippable ad ignores the request;
     * otherwise the skip is confirmed by dialog or done at once.
     */
    public void skipVideo() {
        if (isVideoEnded()) {
            adCampaign.userClosed = true;
            closeVideo(false, true);
            return;
        }
        if (!getAdConfig().isRewarded) {
            adCampaign.userClosed = true;
            fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
            if (!adCampaign.is360Video()) {
                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_SKIPPED, getCurrentPosition());
                OmidManager.getInstance().sendEvent("skipped", null);
            }
            closeVideo(false, false);
            return;
        } else if (adCampaign.isReplaying) {
            adCampaign.userClosed = true;
            closeVideo(false, false);
            return;
        }

        if (!isSkippable()) {
            Logger.debug("Ad cannot be skipped");
            return;
        }

        if (shouldConfirmSkip()) {
            // For a 360 campaign this presenter is cast to Video360AdPresenter to pause the 360
            // player.
            if (adCampaign.is360Video()) {
                ((Video360AdPresenter) this).pause360Video();
            } else {
                pausePlayback();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String yesText;
            // Each dialog text comes from Settings first, then viewConfig, then a built-in English
            // default.
            String message =
                    Settings.getInstance(context.getApplicationContext()).getSkipConfirmMessage();
            if (!SdkUtils.isNotEmpty(message)) {
                message = viewConfig.getSkipConfirmMessage();
                if (!SdkUtils.isNotEmpty(message)) {
                    message = "Skipping this ad will earn you NO rewards. Are you sure?";
                }
            }
            builder.setMessage(message);
            yesText = Settings.getInstance(context.getApplicationContext()).getSkipConfirmYesLabel();
            if (!SdkUtils.isNotEmpty(yesText)) {
                yesText = viewConfig.getSkipConfirmYesLabel();
                if (!SdkUtils.isNotEmpty(yesText)) {
                    yesText = "Yes";
                }
            }
            String noText = Settings.getInstance(context.getApplicationContext()).getSkipConfirmNoLabel();
            if (!SdkUtils.isNotEmpty(noText)) {
                noText = viewConfig.getSkipConfirmNoLabel();
                if (!SdkUtils.isNotEmpty(noText)) {
                    noText = "No";
                }
            }
            builder.setPositiveButton(
                    yesText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.debug("video skip confirmed!");
                            fireEvent(VideoEvent.VIDEO_EVENT_SKIP);

                            if (!adCampaign.is360Video()) {
                                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_SKIPPED, getCurrentPosition());
                                OmidManager.getInstance().sendEvent("skipped", null);
                            }
                            skipDialog.dismiss();
                            adCampaign.userClosed = true;
                            closeVideo(false, false);
                        }
                    });
            // Declining, cancelling and dismissing all go to onSkipRejected, which resumes
            // playback.
            builder.setNegativeButton(
                    noText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onSkipRejected(dialog);
                        }
                    });
            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onSkipRejected(dialog);
                        }
                    });
            builder.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onSkipRejected(dialog);
                        }
                    });
            // Touches outside the dialog do not cancel it. Playback is paused again, or for 360
            // videos blocked, just before the dialog shows.
            skipDialog = builder.create();
            skipDialog.setCanceledOnTouchOutside(false);
            if (adCampaign.is360Video()) {
                setPlayAllowed(false);
            } else {
                pausePlayback();
            }
            skipDialog.show();
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_SKIP);

            if (!adCampaign.is360Video()) {
                CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_SKIPPED, getCurrentPosition());
            }
            closeVideo(false, false);
        }
    }

    public boolean isVideoEnded() {
        // Ended means the video view reports completion, which lets skipVideo close even a
        // rewarded ad without asking.
        return adLayout.getTellalinVideoView().isCompleted();
    }

    /**
     * Marks the campaign gratified the first time it runs, rewarded or not, so later calls only
     * log. For a rewarded ad the gratification event fires and the listener gets the reward amount
     * only when the campaign has tracking URLs for that event.
     */
    public void gratifyUser() {
        Logger.info("gratifying the user...");
        try {
            if (adCampaign != null && !adCampaign.isGratified()) {
                Logger.info("video playback completed but not yet gratified! checking if incentivised...");
                if (getAdConfig().isRewarded) {
                    Logger.info("video is incentivised!");
                    VideoEvent gratificationEvent = VideoEvent.VIDEO_EVENT_GRATIFICATION;
                    if (StringUtils.hasTrackingUrls(gratificationEvent, adCampaign)) {
                        fireEvent(gratificationEvent);
                        Logger.info("finally, video vc is " + adCampaign.getRewardAmount() + "! notify user...");
                        AdSdk.getInstance().getAdListener().notifyAdGratified(adConfig, adNetworkInfo, adCampaign.getRewardAmount());
                    } else {
                        Logger.info("Not gratifying to user as there no trackervc is :" + adCampaign.getRewardAmount());
                    }
                } else {
                    Logger.info("video is not incentivised!");
                }
                adCampaign.setGratified(true);
                return;
            }
            Logger.error("------------------------------");
            if (adCampaign != null) {
                Logger.error("video is gratified: " + adCampaign.isGratified());
                Logger.error("video is incentivised and vc is: " + adCampaign.getRewardAmount());
            }
            Logger.error("------------------------------");
        } catch (Throwable e) {
            Logger.logException("Ad Gratify Failed", e);
        }
    }

    /**
     * Decides whether a skip needs confirmation. Mode -1 never asks. Mode 1 asks unless the reward
     * time has already been watched: with reward time 10 and position 12000, 12 < 10 is false and
     * no dialog shows. Any other mode skips the dialog once the reward is earned and otherwise
     * asks only for rewarded ads whose viewConfig asks for confirmation. Errors return false.
     */
    public final boolean shouldConfirmSkip() {
        try {

            switch (Settings.getInstance(context.getApplicationContext()).getSkipConfirmMode()) {
                case -1:
                    return false;

                case 1:
                    return !SdkUtils.isNotEmpty(adCampaign.getRewardMessage()) ||
                            adCampaign.getRewardTime() <= 0 ||
                            (getCurrentPosition() /
                                    1000) < adCampaign.getRewardTime();
                default:
                    if (SdkUtils.isNotEmpty(adCampaign.getRewardMessage()) &&
                            adCampaign.getRewardTime() > 0 &&
                            (getCurrentPosition() /
                                    1000) >= adCampaign.getRewardTime()) {
                        return false;
                    } else {
                        return getAdConfig().isRewarded &&
                                viewConfig.getShouldSkipConfirm();
                    }
            }
        } catch (Throwable e) {
            Logger.printException(e);
        }
        return false;
    }

    /**
     * Cancels the dialog that fired and dismisses skipDialog, lets a 360 video play again, then
     * resumes through the usual gates.
     */
    public final void onSkipRejected(DialogInterface dialog) {
        dialog.cancel();

        if (skipDialog != null)
            skipDialog.dismiss();

        Logger.debug("video skip rejected! resuming video...");

        if (adCampaign.is360Video()) {
            setPlayAllowed(true);
        }

        resumePlayback();
    }

    /**
     * Fires the complete event. A fullscreen ad in video replay mode shows the replay image and
     * skip button and hides the other controls, including the 360 icon; any other fullscreen mode,
     * and every inline ad, closes with vcClosed set to true.
     */
    public void showCompletion() {

        fireEvent(VideoEvent.VIDEO_EVENT_COMPLETE);

        if (getAdConfig().isFullScreen) {
            if (adCampaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_VIDEO) {
                setTagVisibility(
                        EXTRA_CONTROL_REPLAY_IMAGE_VIEW, View.VISIBLE);

                setTagVisibility(
                        EXTRA_CONTROL_SKIP_BUTTON, View.VISIBLE);
                if (adCampaign.is360Video()) {
                    adLayout.getScreenLayout().getImgIcon360().setVisibility(View.GONE);
                }
                setTagVisibility(
                        EXTRA_CONTROL_MUTE_BUTTON, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_TRIGGER_INFO_BUTTON, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_SKIP_TEXT, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_CLICK_BUTTON, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_INCENT_TEXT, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_EXTRA_ACTIONS, View.GONE);

                setTagVisibility(
                        EXTRA_CONTROL_VIDEO_PROGRESS_BAR, View.GONE);
            } else {
                closeVideo(false, true);
            }
        }
        if (!getAdConfig().isFullScreen) {
            closeVideo(false, true);
        }
    }

    /**
     * reset feedback layout
     */
    public void clearFeedbackLayout() {
        try {
            if (adLayout.getTellalinFeedbackLayout() != null) {
                adLayout.getTellalinFeedbackLayout().reset();
                adLayout.getTellalinFeedbackLayout().removeAllViews();
            }
        } catch (Throwable e) {
            Logger.printException(e);
        }
    }

    /**
     * Makes this presenter the listener that onPrepared registers and starts reporting orientation
     * changes.
     */
    public final void initOrientationListener() {
        presenterListener = this;
        orientationListener = new OrientationListener(context);
        orientationListener.enable();
    }

    /**
     * add video actions and sync the audio state with the config
     */
    public final void syncAudioState() {
        addVideoActions();
        adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(viewConfig.isAudioEnabled());
        adLayout.getTellalinVideoView().setAudioEnabled(viewConfig.isAudioEnabled());
    }

    /**
     * Maps a tag to a view and sets its visibility; unknown tags and the player-container tag do
     * nothing. When not fullscreen, the skip text, skip button and reward text are always hidden.
     * Their animations run only when the visibility actually changes: skip text animates in, the
     * skip button appears after 1000 ms, and showing the reward text swaps it in for the skip
     * text. Failures are logged so callers go on.
     */
    public void setTagVisibility(String visibilityTag, int visibility) {
        try {
            switch (visibilityTag) {
                case EXTRA_CONTROL_TRIGGER_INFO_BUTTON:
                    adLayout.getTellalinFeedbackLayout().setTagVisibility(visibilityTag, visibility);
                    break;
                case EXTRA_CONTROL_MUTE_BUTTON:
                    adLayout.getScreenLayout().getTellalinAudioStateButton().setVisibility(
                            visibility);
                    break;
                case EXTRA_CONTROL_PLAYER_CONTAINERS_AD:
                    break;
                case EXTRA_CONTROL_PLAY_IMAGE:
                    adLayout.getScreenLayout().getOSPlayButton().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_IDLE:
                    adLayout.getScreenLayout().getTellalinIdleText().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_SKIP_TEXT:
                    if (!adConfig.isFullScreen) {
                        adLayout.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                        return;
                    }

                    if (visibility != adLayout.getScreenLayout().getTellalinSkipText().getVisibility()) {
                        adLayout.getScreenLayout().getTellalinSkipText().setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            adLayout.showAnimated(adLayout.getScreenLayout().getTellalinSkipText());
                        }
                    }

                    break;
                case EXTRA_CONTROL_SKIP_BUTTON:

                    if (!adConfig.isFullScreen) {
                        adLayout.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                        return;
                    }

                    if (visibility != adLayout.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                        adLayout.getScreenLayout().getTellalinSkipButton().setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            adLayout.showDelayed(adLayout.getScreenLayout().getTellalinSkipButton(), 1000);
                        }
                    }
                    break;
                case EXTRA_CONTROL_INCENT_TEXT:
                    if (!adConfig.isFullScreen) {
                        adLayout.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                        return;
                    }

                    if (visibility != adLayout.getScreenLayout().getTellalinIncentText().getVisibility()) {
                        if (visibility == View.VISIBLE) {
                            adLayout.swapViews(adLayout.getScreenLayout().getTellalinSkipText(),
                                    adLayout.getScreenLayout().getTellalinIncentText());
                        } else {
                            adLayout.hideAnimated(adLayout.getScreenLayout().getTellalinIncentText());
                        }
                    }

                    break;
                case EXTRA_CONTROL_CLICK_BUTTON:
                    adLayout.getScreenLayout().getTellalinClickThroughView().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_REPLAY_IMAGE_VIEW:
                    adLayout.getScreenLayout().getImgViewReplay().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_INFO_POP_UP:
                    adLayout.getTellalinFeedbackLayout().setTagVisibility(visibilityTag, visibility);
                    break;
                case EXTRA_CONTROL_BRANDING_BUTTON:
                    adLayout.getScreenLayout().getTellalinBrandingButton().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_BUFFER_PROGRESS_BAR:
                    adLayout.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_EXTRA_ACTIONS:
                    adLayout.getScreenLayout().getTellalinVideoAction().setVisibility(visibility);
                    break;
                case EXTRA_CONTROL_VIDEO_PROGRESS_BAR:
                    adLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(visibility);
                    break;
            }
        } catch (Throwable ex) {
            Logger.printException(ex);
        }
    }

    /**
     * Builds the action icons only when the campaign has some and the action container is still
     * empty, so a second call does not add them twice. Each icon gets a web view inside its own
     * RelativeLayout before setupActionWebView loads and attaches it.
     */
    public final void addVideoActions() {
        /* add video actions */
        if (adCampaign.getVideoActions() != null && adCampaign.getVideoActions().size() >= 1 && adLayout.getScreenLayout().getTellalinVideoAction().getChildCount() <= 0) {
            for (final VastIcon vastIcon : (List<VastIcon>) adCampaign.getVideoActions()) {
                RelativeLayout relativeLayout = new RelativeLayout(context);
                BaseWebView webView = new BaseWebView(context);
                webView.setWebViewClient(new WebViewClient());

                relativeLayout.addView(webView);

                if (StringUtils.isValid(vastIcon.getHeight()) && StringUtils.isValid(vastIcon.getWidth())) {

                    // Width, height and numeric positions are parsed as whole pixels. X takes
                    // "Left" as 0, "Right" as aligned right, a number as its offset and otherwise
                    // 0; Y does the same with "top" and "bottom". For example width "120", height
                    // "60", X "Right" and Y "40" give a 120 by 60 box on the right, 40 pixels
                    // down.
                    try {
                        int width = Integer.parseInt(vastIcon.getWidth());
                        int height = Integer.parseInt(vastIcon.getHeight());

                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(width, height);
                        relativeLayout.setLayoutParams(layoutParams);

                        if ("Left".equalsIgnoreCase(vastIcon.getXPosition())) {
                            relativeLayout.setX(0);
                        } else if ("Right".equalsIgnoreCase(vastIcon.getXPosition())) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else if (StringUtils.isValid(vastIcon.getXPosition())) {
                            relativeLayout.setX(Integer.parseInt(vastIcon.getXPosition()));
                        } else {
                            relativeLayout.setX(0);
                        }

                        if ("top".equalsIgnoreCase(vastIcon.getYPosition())) {
                            relativeLayout.setY(0);
                        } else if ("bottom".equalsIgnoreCase(vastIcon.getYPosition())) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else if (StringUtils.isValid(vastIcon.getYPosition())) {
                            relativeLayout.setY(Integer.parseInt(vastIcon.getYPosition()));
                        } else {
                            relativeLayout.setY(0);
                        }
                    } catch (Throwable e) {
                        // On a parse failure the size is cleared, so addActionView puts the icon
                        // in the action container with the default size.
                        Logger.logException("Could not parse icon width: " + vastIcon.getWidth() + " height : " + vastIcon.getHeight(), e);
                        vastIcon.setWidth("");
                        vastIcon.setHeight("");
                        applyIconLayoutParams(relativeLayout);
                    }
                } else {
                    applyIconLayoutParams(relativeLayout);
                }

                setupActionWebView(vastIcon, webView, relativeLayout);
            }
        }
    }

    /* Process Feedback Trigger */
    public void submitFeedback(String selectedOption, String selectedOptionText, String userReview, int currentPosition) {
        // Passes the position in seconds as text: 4000 ms becomes "4.0". When the handler accepts
        // the submission, the ad counts as skipped, the pop-up hides and the ad closes as
        // user-closed.
        try {
            if (adLayout.getTellalinFeedbackLayout().feedbackHandler.submit(context, selectedOption, selectedOptionText, userReview, adCampaign, String.valueOf((float) (currentPosition * 0.001)))) {
                fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
                if (!adCampaign.is360Video()) {
                    CampaignTracker.getInstance().getTracker().trackEvent(context, TrackerEvent.AD_EVT_SKIPPED, currentPosition);
                }

                setTagVisibility(EXTRA_CONTROL_INFO_POP_UP, View.GONE);

                adCampaign.userClosed = true;
                closeVideo(false, false);
            }
        } catch (Throwable e) {
            Logger.printException(e);
        }
    }

    /**
     * Sets a control's text or state; other tags are ignored. The play image value is parsed as an
     * int, so non-numeric text throws NumberFormatException. The progress bar is made visible each
     * time its progress is set.
     */
    public final void applyUiTag(String tag, String value) {
        switch (tag) {
            case EXTRA_CONTROL_PLAY_IMAGE:
                int playState = Integer.parseInt(value);
                adLayout.getScreenLayout().getOSPlayButton().setState(playState);
                break;
            case EXTRA_CONTROL_CLICK_BUTTON:
                adLayout.getScreenLayout().getTellalinClickThroughView().setText(value);
                break;
            case EXTRA_CONTROL_SKIP_TEXT:
                adLayout.getScreenLayout().getTellalinSkipText().setText(value);
                break;
            case EXTRA_CONTROL_INCENT_TEXT:
                adLayout.getScreenLayout().getTellalinIncentText().setText(value);
                break;
            case EXTRA_CONTROL_VIDEO_PROGRESS_BAR:
                adLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                adLayout.getScreenLayout().getTellalinVideoProgressBar().setProgress(Integer.valueOf(value));
                break;
        }
    }

    public boolean isPlayAllowed() {
        return playAllowed;
    }

    /**
     * Returns 0 before createView; otherwise it reads the play button's state, which other methods
     * compare with 1, 2 and 3.
     */
    public int getPlayState() {
        return adLayout != null ? adLayout.getScreenLayout().getOSPlayButton().getState() : 0;
    }

    /**
     * Skipped while overlayBlocked is true; otherwise the overlay is shown and registered as a
     * friendly obstruction, so measurement does not count it as covering the video.
     */
    public final void showOverlay(String content, String position) {
        if (!overlayBlocked) {
            adLayout.showOverlay(content, position, this);
            OmidManager.getInstance().addFriendlyObstruction(adLayout.getOverlayView());
        }
    }

    /**
     * Allows play again and resumes through the usual gates.
     */
    public void resumeAfterFeedback() {
        setPlayAllowed(true);
        resumePlayback();
    }

    /* Get Text for Incentive */
    public final String getIncentiveMessage() {
        String toReturn;

        if (adCampaign.getRewardTime() > 0) toReturn = adCampaign.getRewardMessage();
        else toReturn = "";

        if (!StringUtils.isValid(toReturn))
            toReturn =
                    Settings.getInstance(context.getApplicationContext()).getIncentiveMessage();

        if (!StringUtils.isValid(toReturn)) toReturn = viewConfig.getIncentiveMessage();

        return StringUtils.isValid(toReturn) ? toReturn : "## seconds for your reward !";
    }

    /* Get Text Message for Skip Timer */
    public final String getSkipTimerMessage() {
        String skipMessage =
                Settings.getInstance(context.getApplicationContext()).getSkipTimerMessage();

        if (!StringUtils.isValid(skipMessage)) {
            skipMessage = viewConfig.getSkipTimerMessage();
        }

        return StringUtils.isValid(skipMessage) ? skipMessage : "You can skip video in ## seconds";
    }

    @Override
    public void fireEvent(VideoEvent event) {
        if (adCampaign.isReplaying) {
            return;
        }

        if (eventUrls != null) {
            List<TrackingUrl> trackingUrls = (List<TrackingUrl>) eventUrls.get(event.getKey());
            if (trackingUrls != null && !trackingUrls.isEmpty()) {
                if (event == VideoEvent.VIDEO_EVENT_CLOSE) {
                    for (int i = 0; i < trackingUrls.size(); i++) {
                        TrackingUrl trackingUrl = trackingUrls.get(i);
                        if (trackingUrl != null && SdkUtils.isNotEmpty(trackingUrl.getUrl())) {
                            String url = trackingUrl.getUrl().trim();
                            if (url.contains("[VIDEO_PLAYBACK_STATUS]")) {
                                url = url.replace("[VIDEO_PLAYBACK_STATUS]", playbackStatus);
                                trackingUrl.setUrl(url);
                                trackingUrls.set(i, trackingUrl);
                            }
                        }
                    }
                    fireTrackingUrls(trackingUrls);
                } else {
                    fireTrackingUrls(trackingUrls);
                }
            }
        }
    }

    /**
     * Starts the measurement session on the video view with the campaign's verification resources
     * and the layout's sub-views, then sends loaded (with the skippable flag and skip offset),
     * start (with duration and volume 1) and a fullscreen player-state change, in that order.
     */
    public final void trackVideoLoaded() {
        // Registers the video view with OMID for viewability measurement.
        OmidManager.getInstance().startSession(adLayout.getTellalinVideoView(), adCampaign.getVerificationResources(), adLayout.getSubViews());

        // At "loaded" the ad skippable state and skip offset need to be available.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("is_skippable", isSkippable());
        properties.put("skip_offset", adCampaign.getSkipTime());
        OmidManager.getInstance().sendEvent("loaded", properties);

        HashMap<String, Object> data = new HashMap<>();
        data.put("duration", getDuration());
        data.put("volume", 1);
        OmidManager.getInstance().sendEvent("start", data);

        data = new HashMap<>();
        data.put("playerStateChange", "player_state_fullscreen");
        OmidManager.getInstance().sendEvent("playerStateChange", data);
    }

    /**
     * Forwards display rotation to AdEventRegistry.controller only when it changes. Readings of -1
     * (unknown orientation) are ignored, and lastRotation starts at -1 so the first known rotation
     * is always forwarded.
     */
    public class OrientationListener extends OrientationEventListener {

        public int lastRotation = -1;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != -1) {
                int rotation = ((WindowManager) VideoAdPresenter.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    if (AdEventRegistry.controller != null)
                        AdEventRegistry.controller.onRotationChanged(rotation);
                }
            }
        }
    }
}
