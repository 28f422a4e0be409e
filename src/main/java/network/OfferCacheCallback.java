/*
 * Turns a fetched campaign into locally cached files. When TellalinNetwork.prepareAd reports
 * success, prepareDownload reads the offer stored for this config in network.offers. It starts
 * background downloads for any start or end card files that are missing, then downloads the main
 * media unless verifyCampaignForAdConfig says the campaign is already usable. If the main download
 * starts, OfferDownloadCallback reports the outcome to the outer callback later. Otherwise the
 * outer callback is told here, with a time of 0. Fetch failures are passed on unchanged.
 */
package network;

import app.http.FileDownloadTask;
import app.net.CardBuilder;
import app.net.FileNames;

import com.tellalin.sdk.AdConfig;

import logging.Logger;
import types.ErrorCode;
import callbacks.AdCacheCallback;
import model.AdCampaign;
import model.AdCard;

/**
 * this class implements callback method for offer caching
 */
public class OfferCacheCallback implements AdCacheCallback<AdCampaign, String> {

    public final TellalinNetwork network;
    public final AdConfig config;
    /**
     * This is the outer caller's callback. On success it receives a Double giving download
     * seconds, and on failure a message string.
     */
    public final AdCacheCallback callback;

    public OfferCacheCallback(TellalinNetwork network, AdConfig config, AdCacheCallback callback) {
        this.network = network;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AdCampaign campaign) {
        // The campaign argument is not used; prepareDownload reads the offer from the network map
        // instead.
        prepareDownload(campaign);
    }

    @Override
    public void onFailure(String error) {
        callback.onFailure(error);
    }

    public void prepareDownload(AdCampaign campaign) {
        try {
            // The offer can be gone by now, for example after notifyCachingTimeout or adClosed
            // removed it. A null value is reported as ERROR_NO_CAMPAIGN.
            AdCampaign offer = (AdCampaign) network.offers.get(config);

            if (offer == null) {
                callback.onFailure(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                return;
            }
            // IMA offers skip every download and report success with 0 straight away.
            if (offer.isIma()) {
                Logger.info("offerId: " + offer.getOfferId() + " will play via IMA");
            } else {
                if (CardBuilder.isSlotFilled(offer, 1)) {
                    AdCard startSlotAdCard = offer.getCard(1);
                    // Only cards whose content type is 1 are fetched.
                    if (1 == startSlotAdCard.getContentType()) {
                        String videoBaseFileName = FileNames.getFileName(startSlotAdCard.getUrl(), network.networkInfo.getName());
                        // The card download is started only if the file is not already in the card
                        // folder. Its listener is null, so its outcome never reaches the callback.
                        if (!FileNames.isFileAvailable(network.context, startSlotAdCard.getUrl(), network.networkInfo.getName(), FileNames.getCardFolder()))
                            new FileDownloadTask(network.context, startSlotAdCard.getUrl(), videoBaseFileName, FileNames.getCardFolder(), null).start();
                    }
                }
                if (CardBuilder.isSlotFilled(offer, 2)) {
                    AdCard endSlotAdCard = offer.getCard(2);
                    if (1 == endSlotAdCard.getContentType()) {
                        String videoBaseFileName = FileNames.getFileName(endSlotAdCard.getUrl(), network.networkInfo.getName());
                        if (!FileNames.isFileAvailable(network.context, endSlotAdCard.getUrl(), network.networkInfo.getName(), FileNames.getCardFolder()))
                            new FileDownloadTask(network.context, endSlotAdCard.getUrl(), videoBaseFileName, FileNames.getCardFolder(), null).start();
                    }
                }
                String filename = FileNames.getFileName(offer.getMediaUrl(), network.networkInfo.getName());
                // The "ar" ad type uses the AR folder, and any other type, null included, uses the
                // video folder. This matches the folders verifyCampaignForAdConfig checks.
                String folderName = "ar".equals(offer.getAdType()) ? FileNames.getArFolder() : FileNames.getVideoFolder();
                // With fileCheck set to true, a non-streaming campaign passes only if a non-AR
                // campaign has a local path, or if a readable file exists in the folder chosen
                // above.
                if (!network.verifyCampaignForAdConfig(config, true)) {
                    FileDownloadTask downloadTask = new FileDownloadTask(network.context, offer.getMediaUrl(), filename, folderName, new OfferDownloadCallback(this, offer));
                    downloadTask.start();
                    // Returning here leaves the success or failure report to
                    // OfferDownloadCallback.
                    return;
                } else {
                    // file already exists
                    Logger.info("offerId: " + offer.getOfferId() + " file is already available at: " + filename);
                }
            }
            // A time of 0 means nothing was downloaded: the offer is IMA or its file was already
            // present.
            callback.onSuccess((double) 0);
        } catch (Exception ex) {
            Logger.error("failed to start download: ", ex);
            // Any exception, including a failed cast of a map value, is reported with this generic
            // message.
            callback.onFailure("error starting download!");
        }
    }
}
