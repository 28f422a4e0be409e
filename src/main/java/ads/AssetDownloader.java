/*
 * Prefetches ad assets into process-wide static state so later ad code can read them without
 * waiting. Three fetchers download text bodies (IMA HTML, OM JS, VPAID HTML) through HtmlTask and
 * cache each one in a static string. Each fetcher is skipped while its previous task is pending or
 * running, and once its string is non-empty. The interstitial fetcher instead writes up to two
 * files to disk through FileDownloadTask, and the gesture fetcher passes a path to
 * GestureController once a configured interval has elapsed. Each method catches and logs its own
 * failures: the interstitial one catches Exception and the others Throwable.
 */
package ads;

import app.net.FileNames;
import app.net.SdkUtils;
import app.net.StringUtils;
import app.http.FileDownloadTask;
import app.http.HtmlTask;
import ads.omid.OmidManager;
import gesture.GestureController;
import log.Logger;
import config.Settings;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Holds only static members; the abstract modifier stops it from being instantiated directly.
 */
public abstract class AssetDownloader {
    /**
     * Cached bodies, where an empty string means not downloaded yet. The fetchers start a download
     * only while their string is still empty, so a successful result is kept for the life of the
     * process.
     */
    public static String imaHtml = "";
    public static String omJs = "";
    public static String vpaidHtml = "";
    public static String gestureData = "";
    /**
     * Last task started by each fetcher, kept so a later call can see whether it is still pending
     * or running; null until that fetcher first starts a download.
     */
    public static HtmlTask imaHtmlTask;
    public static HtmlTask vpaidHtmlTask;
    public static HtmlTask omJsTask;

    /**
     * Loads the gesture library at most once per configured interval, and an interval of zero or
     * less disables it. The stored last-fetch time is turned into elapsed whole seconds and
     * compared with the interval. Example: with an interval of 3600 and a last fetch 7,200,500 ms
     * ago, the elapsed time is 7200 s, which exceeds 3600, so the library is loaded if a path is
     * configured.
     */
    public static void fetchGesture(Context applicationContext) {
        String message;
        try {

            if (Settings.getSettings(applicationContext)
                    .getGestureInterval() > 0) {
                long diffMs = (System.currentTimeMillis() -
                        Settings.getSettings(applicationContext).getGestureLastFetched());

                // Integer division truncates, so 3,600,999 ms counts as 3600 s.
                long diffSec = diffMs / 1000;
                // The comparison is strictly greater, so elapsed time exactly equal to the
                // interval still waits.
                if (diffSec > Settings.getSettings(applicationContext).getGestureInterval()) {
                    String gesturePath = Settings.getPaths(applicationContext)
                            .getGesturePath();
                    if (StringUtils.isNotEmpty(gesturePath)) {
                        new GestureController().loadLibrary(applicationContext, gesturePath);
                        // The load path returns without logging; only the skip reasons reach the
                        // info log below.
                        return;
                    }

                    message = "Gesture path not found";
                } else {
                    message = "gesture last fetched at :" + diffSec;
                }
            } else {
                message = "gesture fetch not enabled";
            }
            Logger.info(message);
        } catch (Throwable e) {
            Logger.error("Gesture fetch failed ", e);
        }
    }

    /**
     * Downloads the IMA HTML once and caches it in imaHtml. A task that is missing or FINISHED
     * lets a new one start, so after a failure, with imaHtml still empty, the next call retries.
     */
    public static void fetchImaHtml(Context applicationContext) {
        try {
            // Both PENDING and RUNNING count as in progress, so a task that has been created but
            // is not yet executing also blocks a duplicate.
            if ((imaHtmlTask != null)
                    && ((imaHtmlTask.getStatus() == AsyncTask.Status.RUNNING) || (imaHtmlTask.getStatus() == AsyncTask.Status.PENDING))) {
                Logger.warn("Cancel Task : htmlWrapperTask Already Running");
                return;
            }
            String imaUrl = Settings.getPaths(applicationContext).getImaHtmlPath();
            // Skips the download when the URL is invalid or a body is already cached.
            if (SdkUtils.isValidString(imaUrl)
                    && !StringUtils.isNotEmpty(imaHtml)) {
                imaHtmlTask = new HtmlTask(applicationContext, imaUrl,
                        new HtmlTask.HtmlDelegate<String>() {
                            @Override
                            public void onSuccess(String html) {
                                // Only a success fills the cache; onFailure leaves imaHtml empty,
                                // so a later call tries again.
                                imaHtml = html;
                                Logger.debug("Successfully downloaded IMA HTML");
                            }

                            @Override
                            public void onFailure(String code) {
                                Logger.debug("Failed to  download IMA HTML : " + code);
                            }
                        });

                imaHtmlTask.onResponseReceived("html_wrapper_path");
                // The cache is filled only when the delegate's onSuccess runs, not by this call
                // itself.
                imaHtmlTask.start();
            }


        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Downloads up to two interstitial frame files into FileNames.getDirectory(), each under its
     * "TELLALIN" file name, and skips any file already present there. The second URL is read only
     * when the first URL is valid, so a configured second path is never fetched on its own. An
     * onFailure for the first download does not stop the second from starting.
     */
    public static void downloadInterstitialFrames(Context applicationContext) {
        try {
            String url = Settings.getSettings(applicationContext).getInterstitialFrameDataPath();
            if (SdkUtils.isValidString(url)) {
                String fileName = FileNames.getFileName(url, "TELLALIN");
                // Skipped when the file already exists in FileNames.getDirectory() under the
                // "TELLALIN" naming.
                if (!FileNames.isFileDownloaded(applicationContext, url, "TELLALIN",
                        FileNames.getDirectory())) {
                    new FileDownloadTask(applicationContext, url, fileName,
                            FileNames.getDirectory(),
                            new FileDownloadTask.DownloadListener<String>() {
                                @Override
                                public void onSuccess(String path) {
                                    Logger.debug("downloadInterstitialFrameData file downloaded at: " + path);
                                }

                                @Override
                                public void onProgress(double percent) {
                                    // The progress value is treated as a fraction; multiplying by
                                    // 100 and casting truncates, so 0.456 logs as 45%.
                                    Logger.debug("downloadInterstitialFrameData:  file download progress: " + (int) (100 * percent) + "%");
                                }

                                @Override
                                public void onFailure(String error) {
                                    Logger.debug("downloadInterstitialFrameData:  file failed to download! error: " + error);
                                }

                            })
                            .start();
                }
                String url2 = Settings.getSettings(applicationContext).getInterstitialFrameSecondPath();
                if (SdkUtils.isValidString(url2)) {
                    String fileName2 = FileNames.getFileName(url2, "TELLALIN");
                    if (!FileNames.isFileDownloaded(applicationContext, url2, "TELLALIN",
                            FileNames.getDirectory())) {
                        new FileDownloadTask(applicationContext, url2, fileName2,
                                FileNames.getDirectory(),
                                new FileDownloadTask.DownloadListener<String>() {
                                    @Override
                                    public void onSuccess(String path) {
                                        Logger.debug("downloadInterstitialFrameData file downloaded at: " + path);
                                    }

                                    @Override
                                    public void onProgress(double percent) {
                                        Logger.debug("downloadInterstitialFrameData:  file download progress: " + (int) (100 * percent) + "%");
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        Logger.debug("downloadInterstitialFrameData:  file failed to download! error: " + error);
                                    }

                                })
                                .start();
                    }
                }
            }

        } catch (Exception e) {
            // Only Exception is caught here, so an Error raised while starting the downloads
            // reaches the caller.
            Logger.error("failed to start download: ", e);
        }
    }

    /**
     * Same fetch-once pattern as fetchImaHtml, applied to the OM JS service script and cached in
     * omJs.
     */
    public static void fetchOmJs(Context context) {
        // When OM is unavailable the method does nothing and logs nothing, so omJs stays empty.
        if(OmidManager.isOmAvailable()) {
            try {
                if ((omJsTask != null)
                        && ((omJsTask.getStatus() == AsyncTask.Status.RUNNING) || (omJsTask.getStatus() == AsyncTask.Status.PENDING))) {
                    Logger.warn("Cancel Task : omServiceJSTask Already Running");
                    return;
                }
                String url = Settings.getPaths(context).getOmJsPath();
                if (SdkUtils.isValidString(url)
                        && !StringUtils.isNotEmpty(omJs)) {
                    omJsTask = new HtmlTask(
                            context, url,
                            new HtmlTask.HtmlDelegate<String>() {
                                @Override
                                public void onSuccess(String html) {
                                    omJs = html;
                                    Logger.debug("Successfully downloaded OM JS");
                                }

                                @Override
                                public void onFailure(String code) {
                                    Logger.debug("Failed to  download OM JS : " + code);
                                }
                            });

                    omJsTask.onResponseReceived("om_js_service_path");
                    omJsTask.start();
                }
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }

    /**
     * Same pattern for the VPAID HTML wrapper, cached in vpaidHtml; a finished task that failed
     * allows a retry on the next call.
     */
    public static void fetchVpaidHtml(Context context) {
        try {
            if ((vpaidHtmlTask != null)
                    && ((vpaidHtmlTask.getStatus() == AsyncTask.Status.RUNNING) || (vpaidHtmlTask.getStatus() == AsyncTask.Status.PENDING))) {
                Logger.warn("Cancel Task : vpaidHTMLTask Already Running");
                return;
            }
            String url = Settings.getPaths(context).getVpaidHtmlPath();
            if (SdkUtils.isValidString(url)
                    && !StringUtils.isNotEmpty(vpaidHtml)) {
                vpaidHtmlTask = new HtmlTask(
                        context, url,
                        new HtmlTask.HtmlDelegate<String>() {
                            @Override
                            public void onSuccess(String html) {
                                vpaidHtml = html;
                                Logger.debug("Successfully downloaded VPAID HTML");
                            }

                            @Override
                            public void onFailure(String code) {
                                Logger.debug("Failed to  download VPAID HTML : " + code);
                            }
                        });

                vpaidHtmlTask.onResponseReceived("vpaid_html_wrapper_path");
                vpaidHtmlTask.start();
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }
}
