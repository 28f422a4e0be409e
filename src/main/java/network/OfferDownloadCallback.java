/*
 * Listens to the main media download started by OfferCacheCallback. When the file arrives, it
 * reports the elapsed seconds only if the config still has an offer. For Tellalin networks it then
 * schedules DownloadFinishedRunnable. On failure it drops the config's offer and forwards the
 * error.
 */
package network;

import app.http.FileDownloadTask;
import app.net.Utils;

import logging.Logger;
import model.AdCampaign;

/**
 * <p>
 * this class implements callback method for download task
 * </p>
 */
public class OfferDownloadCallback implements FileDownloadTask.DownloadListener<String, String> {

    public final OfferCacheCallback cacheCallback;
    public final AdCampaign offer;
    /**
     * The start time is taken at construction, just before the task is started.
     */
    public final double startTime;

    public OfferDownloadCallback(OfferCacheCallback cacheCallback, AdCampaign offer) {
        this.cacheCallback = cacheCallback;
        this.offer = offer;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onProgress(double progress) {
        // The progress value is treated as a fraction, and the int cast truncates it: 0.456 is
        // logged as 45%.
        Logger.info("offerId: " + offer.getOfferId() + " file download progress: " + ((int) (progress * 100)) + "%");
    }

    @Override
    public void onDownloaded(String path) {
        // If the offer was removed while downloading, for example by a timeout, no success is
        // reported.
        if (cacheCallback.network.offers.get(cacheCallback.config) != null) {
            Logger.info("offerId: " + offer.getOfferId() + " file downloaded at: " + path);
            // For example, 2500 ms elapsed gives 2.5 seconds.
            double timeTaken = (((double) (System.currentTimeMillis() - startTime)) / 1000.0D);
            cacheCallback.callback.onSuccess(timeTaken);
        }
        // Runs for Tellalin networks even when the success report was suppressed.
        if (cacheCallback.network.networkInfo.isTellalinNetwork())
            Utils.runAsync(new DownloadFinishedRunnable(this, path));
    }

    @Override
    public void onDownloadFailed(String error) {
        Logger.info("offerId: " + offer.getOfferId() + " file failed to download! error: " + error);
        // After this removal, isAdCached returns false for this config.
        cacheCallback.network.removeOffer(cacheCallback.config);
        cacheCallback.callback.onFailure(error);
    }
}
