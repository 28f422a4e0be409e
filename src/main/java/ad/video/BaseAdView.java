/*
 * Shared base for the ad card and video views. It keeps the campaign, config and network info,
 * runs a countdown timer, turns click URLs into the matching share or browser action, expands
 * macros in tracking URLs and sends them, and can prefetch the HTML end card. Subclasses set
 * eventUrls from their card and supply createView, show and the timer callbacks, and fireEvent
 * then sends that card's URLs unless the campaign is replaying. The timer writes remainingMillis
 * on each tick; pause and resume in subclasses and the [ADPLAYHEAD] macro read it back. startTimer
 * and stopTimer pair up through the timer field, which is null whenever no countdown runs.
 */
package ad.video;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;

import app.http.HtmlTask;
import app.http.SendTrackerTask;
import app.net.CalendarHelper;
import app.net.CardBuilder;
import app.net.Clock;
import app.net.HttpUtils;
import app.net.SdkUtils;
import app.net.TimeUtils;
import app.share.ShareHelper;
import ads.vast.TrackingUrl;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import core.AdSdk;
import emotion.EmotionView;
import gesture.GestureController;
import listener.ViewListener;
import log.Logger;
import model.AdCampaign;
import model.AdCard;
import model.AdResponse;
import network.AdNetworkInfo;
import settings.Settings;
import type.AdType;
import type.VideoEvent;

import java.util.List;
import java.util.Map;

public abstract class BaseAdView implements AdViewHandler {
    public ViewListener viewListener;
    public TellalinAdViewConfig viewConfig;

    public Context context;
    public AdCampaign adCampaign;
    public AdConfig adConfig;
    public AdNetworkInfo adNetworkInfo;
    /**
     * Receives the milliseconds elapsed since the countdown started, on every tick.
     */
    public GestureController progressListener;
    public EmotionView emotionView;
    public CountDownTimer timer;
    /**
     * Set by startTimer; only mode 3 permits vibration in canVibrate.
     */
    public int mode = 1;

    public ShareHelper helper;
    /**
     * Milliseconds left on the countdown. It is updated on each tick and kept after stopTimer, so
     * a later start can resume from it.
     */
    public long remainingMillis = 0;
    /**
     * Maps an event name to a list of TrackingUrl and is filled by subclasses from their card.
     * fireEvent reads it and does nothing while it is null.
     */
    public Map eventUrls;
    /**
     * Cycles from 10 down to 1 across ticks so the tick log appears once per ten ticks, which is
     * about once a second at the 100 ms interval.
     */
    public int countdownTicks = 10;
    /**
     * Set on the first tick and never cleared here; subclasses use it to decide whether pause and
     * resume touch the timer.
     */
    public boolean timerStarted = false;
    /**
     * Limits the HTML prefetch to one run per view. It is set before the fetch starts, so a failed
     * fetch is not retried.
     */
    public boolean htmlCardPrefetched = false;
    public abstract void onTimerTick(long millisUntilFinished);

    public abstract void onTimerFinished();

    public BaseAdView(Context context, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        this.context = context;
        this.adCampaign = adCampaign;
        this.adNetworkInfo = adNetworkInfo;
        this.adConfig = adConfig;
        viewConfig = AdSdk.getInstance().getAdViewConfig();
        helper = new ShareHelper(context);
    }

    public void attachPlayer(MediaPlayer mediaPlayer) {
        if (emotionView != null) {
            emotionView.setPlayer(mediaPlayer);
        }
    }

    /**
     * Picks an action by URL scheme, where the first match wins and anything unmatched goes to the
     * browser. Only when the helper reports success does it count as a click and stop the
     * countdown, so a failed launch leaves the card timing out normally. Any exception is logged
     * rather than thrown.
     */
    public void handleClickUrl(String clickUrl) {
        Logger.debug("Handle click url:" + clickUrl);
        if (SdkUtils.isValidString(clickUrl)) {
            try {
                clickUrl = clickUrl.trim();
                boolean success = false;
                Uri uri = Uri.parse(clickUrl);

                if ("tel".equalsIgnoreCase(uri.getScheme())) {
                    success = helper.dialNumber(clickUrl);
                } else if (clickUrl.startsWith("sms") || clickUrl.startsWith("smsto")) {
                    success = helper.sendSms(clickUrl);
                } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                    success = helper.sendMail(clickUrl);
                } else if ("intent".equalsIgnoreCase(uri.getScheme())) {
                    success = helper.openHtmlCardAction(clickUrl, "");
                } else if ("whatsapp".equalsIgnoreCase(uri.getScheme())) {
                    success = helper.openWhatsApp(clickUrl);
                } else if ("share".equalsIgnoreCase(uri.getScheme())) {
                    success = helper.openShareChooser(clickUrl);
                } else {
                    success = helper.openBrowser(clickUrl);
                }

                if (success) {
                    onAdClicked();
                    stopTimer();
                }
            } catch (Throwable t) {
                Logger.error("Ad Click Failed", t);
            }
        }

    }

    /**
     * Hook called after a successful click; it is empty here so subclasses can override it.
     */
    public void onAdClicked() {

    }


    public AdCampaign getAdCampaign() {
        return adCampaign;
    }


    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public ViewListener getViewListener() {
        return viewListener;
    }

    /**
     * True only when the campaign has an emotion id, the timer runs in mode 3 and the app holds
     * the VIBRATE permission. The card views in this package always start the timer in mode 1.
     */
    public final boolean canVibrate() {
        return SdkUtils.isValidString(adCampaign.getEmotionId()) && mode == 3 && Clock.hasPermission(context, Manifest.permission.VIBRATE);
    }

    /**
     * Reads the campaign-wide event map rather than eventUrls, and unlike fireEvent it is not
     * suppressed by isReplay.
     */
    public void fireReplayEvents() {
        List<TrackingUrl> urls = (List) adCampaign.getEventUrlMap().get(VideoEvent.VIDEO_EVENT_REPLAY.getEventName());
        if (urls != null && !urls.isEmpty()) {
            fireTrackingUrls(urls);
        }
    }

    /**
     * The icon is hidden when no advertising id is available. Otherwise the stored status decides:
     * 0 defers to the SDK view config, 1 forces the icon on, and any other value hides it.
     */
    public boolean shouldShowFeedback() {
        if ((Settings.getInstance(context).getAdvertisingId()).length() == 0) {
            Logger.info("Unable to get advertisingId,will not show submitFeedback icon");

            return false;
        }
        int feedbackStatus = Settings.getInstance(context.getApplicationContext()).getFeedbackStatus();
        switch (feedbackStatus) {
            case 0: {
                return AdSdk.getInstance().getAdViewConfig().getShouldCollectFeedback();

            }
            case 1: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Stops the emotion view and cancels the countdown but keeps remainingMillis, so a later
     * startTimer with that value continues where it stopped. With no timer running it only stops
     * the emotion view.
     */
    public void stopTimer() {
        Logger.debug("stop timer");
        if (emotionView != null) emotionView.stop();
        if (timer != null) {
            timer.cancel();
            timer = null;
            countdownTicks = 10;
        }
    }

    /**
     * Leaves the timer alone if one is already running, so repeated calls never stack countdowns.
     * The emotion view is created once, only when canVibrate holds, and is started right after the
     * countdown so both run together.
     */
    public void startTimer(long remainingMillis, final int mode) {
        try {
            this.mode = mode;
            Logger.info("Start timer at " + this.remainingMillis);
            if ((canVibrate()) && (emotionView == null)) {
                this.emotionView = new EmotionView("TELLALINEmotion", context, adCampaign.getEmotionId());
                emotionView.init(context);
            }
            if (timer == null) {
                // Ticks every 100 ms, counting down from the given start value.
                timer = new CountDownTimer(remainingMillis, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            timerStarted = true;
                            BaseAdView.this.remainingMillis = millisUntilFinished;
                            if (countdownTicks == 10)
                                Logger.debug("Timer ticked " + millisUntilFinished);
                            countdownTicks--;
                            if (countdownTicks == 0) {
                                countdownTicks = 10;
                            }
                            onTimerTick(millisUntilFinished);
                            if (progressListener != null) {
                                // Reports elapsed time as the start value minus what is left; a
                                // 5000 ms countdown at 3200 ms left reports 1800.
                                progressListener.onTrigger(
                                        (remainingMillis - BaseAdView.this.remainingMillis));
                            }
                        } catch (Throwable t) {
                            Logger.logException(t);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            Logger.info("Timer Finished");
                            // Cleared before the subclass callback, so that its close path, which
                            // calls stopTimer, finds no timer to cancel, and so a new startTimer
                            // can create one.
                            timer = null;
                            onTimerFinished();
                            if (emotionView != null) {
                                emotionView.destroy();
                                emotionView = null;
                            }
                        } catch (Throwable t) {
                            Logger.logException(t);
                        }
                    }
                }.start();


                if (emotionView != null) {
                    emotionView.start();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }


    /**
     * Fetches the end card's HTML ahead of time once playback progress reaches the card's
     * threshold. For example, threshold 75 with progress 80 starts the fetch, while progress 60
     * does not. A threshold of 100 or more turns prefetching off, and only an HTML card type (2)
     * in slot 2 qualifies.
     */
    public void prefetchHtmlCard(final Context context, final int playerProgress) {
        try {
            //Prefetching only works if there is an end card available
            if (CardBuilder.isSlotFilled(adCampaign, 2)) {
                final AdCard card = adCampaign.getCard(2);
                final int fetchThreshold = card.getPrefetchThreshold();

                // Prefetch only if end card is html and is configured to be prefetched
                if (2 == card.getCardType() && fetchThreshold < 100) {
                    if (playerProgress >= fetchThreshold) {
                        Logger.info("Start HTML card Pre Fetching");

                        if (!htmlCardPrefetched) {
                            htmlCardPrefetched = true;

                            if (SdkUtils.isValidString(card.getUrl())) {
                                HtmlTask task = new HtmlTask(context.getApplicationContext(), card.getUrl(), new HtmlTask.HtmlDelegate() {
                                    @Override
                                    public void onSuccess(final Object html) {
                                        cacheHtml((String) html);
                                    }

                                    @Override
                                    public void onFailure(final Object error) {
                                        logFailure((String) error);
                                    }

                                    public void cacheHtml(String html) {
                                        // Stores the fetched markup on the campaign's card object.
                                        card.setHtml(html);
                                    }

                                    public void logFailure(final String error) {
                                        Logger.info(error);
                                    }
                                });
                                task.execute();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Expands the supported macros in each URL and sends one tracker request per URL, skipping
     * null entries and blank URLs. Each value is URL-encoded before substitution, and the
     * AdResponse placeholders are applied last, after the built-in macros.
     */
    public void fireTrackingUrls(List<TrackingUrl> urls) {
        if (urls != null && !urls.isEmpty()) {
            for (TrackingUrl trackingUrl : urls) {
                if (trackingUrl != null && SdkUtils.isValidString(trackingUrl.getUrl())) {
                    String url = trackingUrl.getUrl().trim();
                    if (url.contains("[ASSETURI]")) {
                        url = url.replace("[ASSETURI]", HttpUtils.urlEncode(adCampaign.getAssetUri()));
                    }

                    if (url.contains("[ADPLAYHEAD]")) {
                        // The playhead is the duration in seconds times 1000, minus
                        // remainingMillis. A 30 s ad with 12000 ms left gives 18000 ms elapsed,
                        // which TimeUtils then formats.
                        long duration = adCampaign.getDuration() * 1000L;
                        String progress = TimeUtils.formatDuration(duration - remainingMillis);
                        url = url.replace("[ADPLAYHEAD]", HttpUtils.urlEncode(progress));
                    }

                    if (this instanceof VideoAdPresenter && url.contains("[PLAYERSIZE]")) {
                        VideoAdPresenter presenter = (VideoAdPresenter) this;
                        // The macro stays unreplaced while the video view has not been laid out
                        // yet, that is, while its width is 0.
                        if (presenter.videoLayout.getTellalinVideoView().getWidth() > 0) {
                            String dimension = presenter.videoLayout.getTellalinVideoView().getWidth() + "," +
                                    presenter.videoLayout.getTellalinVideoView().getHeight();
                            url = url.replace("[PLAYERSIZE]", HttpUtils.urlEncode(dimension));
                        }
                    }

                    if (this instanceof VideoAdPresenter && url.contains("[PLAYERSTATE]")) {
                        // Yields "muted", "fullscreen", "muted,fullscreen" or an empty string.
                        // Fullscreen means there is no overlay view, or the overlay is GONE.
                        StringBuilder builder = new StringBuilder();
                        VideoAdPresenter presenter = (VideoAdPresenter) this;
                        if (presenter.videoLayout.getScreenLayout().getTellalinAudioStateButton().isChecked())
                            builder.append("muted");
                        if (presenter.videoLayout.getOverlayView() == null || presenter.videoLayout.getOverlayView().getVisibility() == View.GONE) {
                            if (builder.length() > 0) builder.append(",");
                            builder.append("fullscreen");
                        }
                        url = url.replace("[PLAYERSTATE]", HttpUtils.urlEncode(builder.toString()));
                    }

                    if (adCampaign instanceof AdResponse) {
                        url = TimeUtils.applyMacros(url, context, ((AdResponse) adCampaign).getPlaceholders());
                    }
                    new SendTrackerTask(context.getApplicationContext(), url, adCampaign.getAppId()).execute();
                }

            }
        }

    }

    /**
     * Start cards read slot 1 and end cards read slot 2; any other type adds nothing. Failures are
     * logged, not thrown.
     */
    public void addToCalendar(AdType adType) {
        AdCard card = null;
        try {
            if (adType == AdType.AD_TYPE_START_CARD) {
                card = adCampaign.getCard(1);
            } else if (adType == AdType.AD_TYPE_END_CARD) {
                card = adCampaign.getCard(2);
            }
            if (card != null) {
                CalendarHelper.addEvent(context, card.getCalendarEvent());
            }
        } catch (Exception e) {
            Logger.error("Add Calendar Failed", e);
        }
    }

    public abstract View createView();

    public abstract void onDismissed();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onViewClicked(View view);

    public abstract void show();

    /**
     * Sends the current card's URLs for the event, but sends nothing at all while the campaign is
     * marked as a replay, so replays do not repeat view, click or close tracking.
     */
    public void fireEvent(VideoEvent event) {
        if (!adCampaign.isReplay) {
            if (eventUrls != null) {
                List<TrackingUrl> urls = (List) eventUrls.get(event.getEventName());
                if (urls != null && !urls.isEmpty()) {
                    fireTrackingUrls(urls);
                }
            }
        }
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
