/*
 * Shows an HTML or MRAID card inside an HtmlViewer and reports its lifecycle. createView builds
 * the viewer and its layout, and show loads either the cached URL or the card URL. The viewer's
 * callbacks (onCardShown, onCardClick, onCardClosed) then drive showCard, the click event and
 * closeHtmlCard. A close from the timer, dismissal, the viewer or page script fires the close
 * events, tears the viewer down and tells the AdEventListener. createView must run before show,
 * since show uses htmlViewer.
 */
package ad.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.net.Clock;
import app.net.SdkUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;
import ads.HtmlCardListener;
import core.AdSdk;
import log.Logger;
import model.AdCampaign;
import model.AdCard;
import network.AdNetworkInfo;
import type.VideoEvent;

public class HtmlCardView extends BaseAdView implements HtmlCardListener {

    /**
     * Static, so every instance shares it; the constructor without an index reuses whatever value
     * another instance last set.
     */
    public static int cardIndex;
    public AdEventListener listener;
    public HtmlViewer htmlViewer;
    public TellalinMRAIDViewLayout mraidLayout;
    public AdCard htmlCard;

    public HtmlCardView(Context context, AdEventListener listener, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        super(context, adCampaign, adNetworkInfo, adConfig);
        this.listener=listener;
    }



    public HtmlCardView(Context context, int cardIndex, AdEventListener listener, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        super(context, adCampaign, adNetworkInfo, adConfig);
        this.listener = listener;
        HtmlCardView.cardIndex = cardIndex;
        initCard();
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {

    }

    @Override
    public void onTimerFinished() {
        closeHtmlCard();
    }

    @Override
    public void onDismissed() {
        closeHtmlCard();
    }

    /**
     * Only a countdown that has ticked at least once is stopped here, and onResume restarts it
     * from remainingMillis in mode 1.
     */
    @Override
    public void onPause() {
        if (timerStarted) {
            stopTimer();
        }
    }

    @Override
    public void onResume() {
        if (timerStarted) {
            startTimer(remainingMillis, 1);
        }
    }

    @Override
    public View createView() {
        // With cached views, the viewer gets an id made of the app id and the card index; app "a1"
        // with index 2 gives "a1_2".
        if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).useCachedViews) {
            String id = adCampaign.getAppId() + "_" + cardIndex;
            htmlViewer = new HtmlViewer(context, true, true, id, 1);
        }
        else {
            htmlViewer = new HtmlViewer(context,true,1);

        }
        htmlViewer.setCardListener(this);
        mraidLayout= (TellalinMRAIDViewLayout) htmlViewer.getMraidLayout();
        return mraidLayout;
    }


    public final void fireClickEvent() {
        fireEvent(1 == htmlCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CLICK :
                VideoEvent.VIDEO_EVENT_END_CARD_CLICK);

    }




    /**
     * Starts the card's own countdown when it sets one, converting seconds to milliseconds (5
     * gives 5000). It then fires the start or end card view event by position, and for end cards
     * it shows the replay icon when the campaign replays from the end card.
     */
    public final void showCard() {

        if (htmlCard.getTimerDuration() > 0L) {
            remainingMillis = htmlCard.getTimerDuration() * 1000;
            startTimer(remainingMillis, 1);
        }
        if (1 == htmlCard.getPosition()) {
            fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            if (adCampaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD)
                mraidLayout.replayImageView.setVisibility(View.VISIBLE);
            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_VIEW);
        }

        listener.onCardShown();

    }

    /**
     * A null card is treated like an end card, so both the end-card close and close-linear events
     * fire. The viewer is stopped and destroyed before the listener hears of the close.
     */
    public void closeHtmlCard() {
        stopTimer();
        if (htmlCard != null && 1 == htmlCard.getPosition()) {
            fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_CLOSE);
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);
            fireEvent(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR);
        }
        htmlViewer.stopViewer();
        htmlViewer.destroyViewer();

        listener.onCardClose(false, true);

    }

    /**
     * Reads the card at the static cardIndex and points eventUrls at its event map. With no card,
     * eventUrls keeps its previous value.
     */
    public final void initCard() {
        htmlCard = adCampaign.getCard(cardIndex);
        if (htmlCard != null) {
            eventUrls = htmlCard.getEventUrls();
        }
    }

    @Override
    public void onViewClicked(View v) {
        String tag=(String)v.getTag();
        switch (tag){
            case "tellalin_tag_replay_image_view": {
                try {
                    // The replay URLs fire before the campaign is marked as replaying; after that,
                    // every fireEvent on this campaign is suppressed. The ad activity is then
                    // relaunched with the campaign, config and network info.
                    fireReplayEvents();
                    adCampaign.isReplay = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", adCampaign);
                    intent.putExtra("AD_CONFIG", getAdConfig());
                    intent.putExtra("AD_NETWORK_INFO", getAdNetworkInfo());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } catch (Exception e) {

                    // A failed launch is reported to the SDK error log as well as logged locally.
                    AdSdk.getInstance().logAdError(getAdConfig(), "error showing ad: " + getAdConfig().toStringForLog() + ", message: " + e.getMessage(), getAdNetworkInfo());


                    Logger.logException(e);
                }
            }
            break;
        }


    }

    @Override
    public AdActionListener getActionListener() {
        // Returns a new bridge on each call; page script reaches closeHtmlCard through it.
        return new CardJsBridge(context);
    }

    @Override
    public void onCardShown() {
        showCard();
    }

    @Override
    public void onCardClick() {
        fireClickEvent();

    }

    @Override
    public void onCardClosed() {
        closeHtmlCard();
    }

    @Override
    public void onCardError() {

    }

    /**
     * Exposed to page script. closeVideoActivity() closes the card on the main thread, the same
     * way the close button does.
     */
    public class CardJsBridge implements AdActionListener {

        public CardJsBridge(Context context) {
        }

        @JavascriptInterface
        public void closeVideoActivity() {
            Logger.debug("ImageCardViewer Closed");
            // JavascriptInterface calls arrive on a background thread, so the close is posted to
            // the main looper before it touches the views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeHtmlCard();
                }
            });

        }
    }

    /**
     * Loads the card lazily when no constructor did. A cached URL is loaded directly and also
     * fires the end card fetch event. Otherwise, with cached views and no connection, an empty URL
     * is passed instead of the card URL, and in every other case the card URL goes to loadHtml.
     * Any failure, including a null card, closes the card.
     */
    @Override
    public void show() {
        if (htmlCard == null) {
            initCard();
        }
        try {
          String cachedUrl = htmlCard.getCachedUrl();
            if (SdkUtils.isValidString(cachedUrl)) {
                htmlViewer.loadUrl(cachedUrl, adCampaign.getAdId(), this);
                fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_FETCH);
            } else {
                if (((TellalinAdActivity) context).useCachedViews) {
                    if (!Clock.isConnected(context)) {
                        htmlViewer.loadUrl("", adCampaign.getAdId(), this);
                    } else {
                        htmlViewer.loadHtml(htmlCard.getUrl(), adCampaign.getAdId(), this);

                    }

                } else {
                    htmlViewer.loadHtml(htmlCard.getUrl(), adCampaign.getAdId(), this);

                }
            }
        } catch (Throwable t) {
            Logger.error("Show HTML card failed", t);
            closeHtmlCard();
        }
    }
}
