/*
 * Shows a start or end image card and handles taps on it. The constructor picks slot 1 or 2. show
 * either decodes a cached image file or downloads the image behind a progress bar, and both paths
 * end in showCard, which starts the optional countdown and fires the view event. A tap on the
 * image adds a calendar event or opens the click URL, the close button and the timeout end in
 * closeCard, and the replay icon relaunches the ad activity. createView must run before show,
 * since show and its helpers use cardView.
 */
package ad.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.http.ImageLoadTask;
import app.net.HttpUtils;
import app.net.StringUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import core.AdSdk;
import layout.ImageCardLayout;
import log.Logger;
import model.AdCampaign;
import model.AdCard;
import network.AdNetworkInfo;
import type.AdType;
import type.VideoEvent;

import java.io.File;

public class ImageCardView extends BaseAdView implements View.OnClickListener {
    public AdCard cardConfig;
    public AdEventListener listener;
    public ImageCardLayout cardView;
    /**
     * Set by the caller and kept even when the slot has no card, so closing still follows the
     * requested kind.
     */
    public boolean isStartCard;

    public ImageCardView(Context context, boolean isStartCard, AdEventListener listener, AdCampaign adCampaign, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        super(context, adCampaign, adNetworkInfo, adConfig);
        this.listener = listener;
        initCard(isStartCard);
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {

    }

    @Override
    public void onTimerFinished() {
        closeCard();
    }

    @Override
    public void onDismissed() {
        closeCard();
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
        cardView = new ImageCardLayout(context);
        return cardView;
    }

    /**
     * Hides the progress bar first, since this may follow a download. A timer duration in seconds
     * becomes milliseconds, so 5 gives 5000.
     */
    public void showCard() {
        setLoading(false);
        if (cardConfig.getTimerDuration() > 0) {
            remainingMillis = cardConfig.getTimerDuration() * 1000;
            startTimer(remainingMillis, 1);
        }

        if (1 == cardConfig.getPosition()) {
            fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            if (adCampaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD)
                cardView.getImgViewReplay().setVisibility(View.VISIBLE);

            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_VIEW);

        }
        listener.onCardShown();
    }

    /**
     * Adds the event, fires the calendar-added event for the card's position and then closes the
     * card. A failure is logged and leaves the card open.
     */
    public final void addCalendarEvent() {
        try {
            addToCalendar(getCardType());
            if (1 == cardConfig.getPosition()) {
                fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_CALENDAR_ADDED);
            } else {

                fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CALENDAR_ADDED);
            }
            closeCard();
        } catch (Exception e) {
            Logger.error("Image Card Add Event Calendar Failed", e);

        }
    }

    /**
     * Returns the cached file path only if the file exists. A missing file or any exception yields
     * an empty string, which show treats as not cached.
     */
    public final String getCachedImagePath() {
        try {
            String path = cardConfig.getCachedImagePath(getAdNetworkInfo());
            if (new File(path).exists()) {
                return path;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return "";
    }

    /**
     * The start card fires only its own close. The end card also fires close-linear. Only the end
     * card passes true as the listener's second argument. The requested slot decides, so this also
     * works when the slot is empty.
     */
    public void closeCard() {
        stopTimer();
        if (isStartCard) {
            fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_CLOSE);
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);

            fireEvent(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR);


        }
        if (isStartCard) {
            listener.onCardClose(false, false);
        } else {
            listener.onCardClose(false, true);
        }
    }

    /**
     * Position 1 means a start card; any other position is treated as an end card.
     */
    public AdType getCardType() {

        if (cardConfig.getPosition() == 1) {
            return AdType.AD_TYPE_START_CARD;
        } else {
            return AdType.AD_TYPE_END_CARD;
        }
    }

    public void setCardImage(Bitmap image) {
        cardView.getTellalinImgViewAd().setImageBitmap(image);
    }

    public final void initCard(boolean isStart) {
        isStartCard = isStart;
        if (isStart) {
            cardConfig = adCampaign.getCard(1);

        } else {
            cardConfig = adCampaign.getCard(2);

        }
        if (cardConfig != null) {
            eventUrls = cardConfig.getEventUrls();
        }
    }

    /**
     * Downloads the image. On success it hides the loader, sets the bitmap and runs showCard; on
     * failure it logs the error and closes the card.
     */
    public final void loadImage(String url) {
        new ImageLoadTask(context.getApplicationContext(), url, new ImageLoadTask.ImageResultCallback() {
            @Override
            public void onSuccess(Object image) {
                onImageLoaded((Bitmap) image);
            }

            @Override
            public void onFailure(Object error) {
                onImageFailed((String) error);
            }

            public void onImageLoaded(Bitmap image) {
                setLoading(false);
                setCardImage(image);
                showCard();
            }

            public void onImageFailed(String error) {
                Logger.warn(error);
                closeCard();
            }
        }).execute();
    }

    /**
     * Passing true hides the close button and shows the progress bar; passing false hides the bar
     * and shows the image and the close button.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            cardView.getTellalinImgBtnClose().setVisibility(View.GONE);
            cardView.getTellalinProgressBar().setVisibility(View.VISIBLE);
        } else {
            cardView.getTellalinProgressBar().setVisibility(View.GONE);
            cardView.getTellalinImgViewAd().setVisibility(View.VISIBLE);
            cardView.getTellalinImgBtnClose().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AdActionListener getActionListener() {
        // Image cards expose no action listener.
        return null;
    }


    @Override
    public void onViewClicked(View v) {
        switch ((String) v.getTag()) {
            case "tellalin_tag_img_view_ad": {
                try {
                    // A calendar tap closes the card inside addCalendarEvent, and the click event
                    // below still fires afterwards, because fireEvent does not check whether the
                    // card has closed.
                    if (cardConfig.getCalendarEvent() != null) {
                        addCalendarEvent();
                    } else {
                        handleClickUrl(cardConfig.getClickUrl());
                    }
                    if (1 == cardConfig.getPosition()) {
                        fireEvent(VideoEvent.VIDEO_EVENT_START_CARD_CLICK);
                    } else {
                        fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLICK);
                    }

                } catch (Throwable t) {
                    Logger.error("Image Card Click Failed", t);
                }
                break;
            }
            case "tellalin_tag_img_btn_close": {
                closeCard();
                break;
            }
            case "tellalin_tag_replay_image_view": {

                try {
                    fireReplayEvents();
                    adCampaign.isReplay = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", adCampaign);
                    intent.putExtra("AD_CONFIG", getAdConfig());
                    intent.putExtra("AD_NETWORK_INFO", getAdNetworkInfo());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    // After the replay launch, the click listeners are removed and the replay icon
                    // is hidden, so further taps on this card do nothing.
                    cardView.getTellalinImgViewAd().setOnClickListener(null);
                    cardView.getTellalinImgBtnClose().setOnClickListener(null);
                    cardView.getImgViewReplay().setOnClickListener(null);
                    cardView.getImgViewReplay().setVisibility(View.GONE);

                } catch (Exception e) {

                    AdSdk.getInstance().logAdError(getAdConfig(), "error showing ad: " + getAdConfig().toStringForLog() + ", message: " + e.getMessage(), getAdNetworkInfo());


                    Logger.logException(e);
                }
                break;
            }


        }

    }

    @Override
    public void onClick(View v) {
        onViewClicked(v);
    }


    /**
     * Only a URL that passes HttpUtils.isHttpUrl is shown; anything else closes the card at once.
     * A cached file is decoded and shown synchronously; otherwise the download starts and the
     * progress bar stays up until its callback. Click listeners are attached on every path that
     * does not throw, including the close path, and any exception closes the card.
     */
    @Override
    public void show() {
        try {
            String url = cardConfig.getUrl();
            if (StringUtils.isNotEmpty(url) && HttpUtils.isHttpUrl(url)) {
                String path = getCachedImagePath();
                if (StringUtils.isNotEmpty(path)) {
                    Bitmap image = BitmapFactory.decodeFile(path);
                    setCardImage(image);
                    showCard();
                } else {
                    loadImage(url);
                    setLoading(true);
                }
            } else {
                Logger.warn("no image card is available!");
                closeCard();
            }
            cardView.getTellalinImgViewAd().setOnClickListener(this);
            cardView.getTellalinImgBtnClose().setOnClickListener(this);
            cardView.getImgViewReplay().setOnClickListener(this);
        } catch (Throwable t) {
            Logger.error("Image Card Show Failed", t);
            closeCard();
        }
    }
}
