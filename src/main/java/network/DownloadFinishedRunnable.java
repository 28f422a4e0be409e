/*
 * Runs once a main video download has finished. It saves the offer, then updates the offer's
 * stored record with its id, the config version as a string, the media URL, the local file path
 * and the VIDEO_DOWNLOAD type. OfferDownloadCallback schedules it through Utils.runAsync, but only
 * for Tellalin networks.
 */
package network;

import android.content.Context;

import app.net.OfferDao;
import app.net.Utils;

import logging.Logger;
import types.DownloadType;
import settings.Settings;

/**
 * Saves the offer and records the finished video download
 */
public class DownloadFinishedRunnable implements Runnable {

    public final OfferDownloadCallback downloadCallback;
    public final String downloadedPath;

    public DownloadFinishedRunnable(OfferDownloadCallback downloadCallback, String downloadedPath) {
        this.downloadCallback = downloadCallback;
        this.downloadedPath = downloadedPath;
    }

    @Override
    public void run() {
        // The context comes from the network through the callback chain. It is set by
        // TellalinNetwork.initNetwork, so that must have run first.
        Context context = downloadCallback.cacheCallback.network.context;
        // This call is outside the try block, so an exception here escapes run() and the record
        // update is skipped.
        Utils.saveOffer(context, downloadCallback.offer, downloadCallback.cacheCallback.network.networkInfo);
        try {
            OfferDao.updateOffer(
                    downloadCallback.cacheCallback.network.context,
                    downloadCallback.offer.getOfferId(),
                    Integer.toString(
                            Settings.getInstance(downloadCallback.cacheCallback.network.context).getConfigVersion()),
                    downloadCallback.offer.getMediaUrl(),
                    downloadedPath,
                    DownloadType.VIDEO_DOWNLOAD);
        } catch (Exception x) {
            // A failed record update is only logged, and the offer saved above stays saved.
            Logger.printStackTrace(x);
        }
    }
}
