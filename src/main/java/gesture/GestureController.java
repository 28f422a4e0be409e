/*
 * Runs timed gesture challenges over playing video. loadLibrary downloads and unpacks a zip into
 * the app cache, and init loads the gesture library from there and parses a JSON set of entries
 * keyed by start time. onTrigger, fed with the video time, claims a matching entry, makes it
 * active, starts its countdown and lays a web view showing a hint GIF and a gesture overlay over
 * the parent, with background sound. recognize scores each drawn gesture, showFeedback records one
 * result per entry, fires a tracker and callback, and after a second deactivate tears the views,
 * timer and player down. The callback must be set before init, and the parent before onTrigger,
 * for the overlay to appear.
 */
package gesture;

import app.http.FileDownloadTask;
import app.http.SendTrackerTask;
import app.net.FileNames;
import app.net.SdkUtils;
import net.Utils;
import app.net.ZipExtractor;
import logging.Logger;
import settings.Settings;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class GestureController {

    public GestureCallback callback;
    public ViewGroup parent;
    public RelativeLayout layout;

    public GestureLibrary library;
    /**
     * Maps a Long start time, compared against the video time, to its GestureEntry; findEntry
     * removes an entry once it fires.
     */
    public Hashtable entries;
    /**
     * Holds entries that have ended, keyed by id; filled by deactivate and reset by each
     * successful parse in init.
     */
    public Hashtable usedEntries;
    /**
     * Non-null while a challenge is running; recognize and showFeedback do nothing without it.
     */
    public GestureEntry activeEntry;
    public CountDownTimer timer;
    public WebView webView;
    public String tag;
    public MediaPlayer player;
    /**
     * Set by destroyWebView and cleared when attachOverlay creates a new web view, so teardown
     * runs once for each web view.
     */
    public boolean destroyed;

    /**
     * id is the start time; timeout is the countdown length in milliseconds; result stays -1 until
     * showFeedback stores 0 or 1.
     */
    public class GestureEntry {
        public long id;
        public long timeout;
        public String actionToken;
        public int result = -1;
        public String successTracker;
        public String failureTracker;
    }

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    public void init(Context context, String gestures, String tag) {
        // A library that already exists and loads is reused; otherwise it is rebuilt from the path
        // loadLibrary extracts to.
        if(library == null || !library.load()) {
            try {
                String cachePath = context.getCacheDir() + "/pkt_gestures";
                library = GestureLibraries.fromFile(cachePath + "/gestures_data/gestures");
                if(!library.load()) {
                    callback.onWarning("gesture library in not loaded, failed to init gestures!");
                    return;
                }
            } catch (Exception e) {
                Logger.error("failed to load gesture library!", e);
                callback.onWarning("Failed to init gestures!");
                return;
            }
        }
        // An invalid gestures string returns without onInitialized, after the library has loaded.
        if (!SdkUtils.isValidString(gestures)) {
            return;
        }
        try {
            // Only the "gt" object is parsed. If it is absent, the previous entries are kept, but
            // the tag is still set and onInitialized still fires.
            JSONObject entries = new JSONObject(gestures).optJSONObject("gt");
            if (entries != null) {
                this.entries = parseEntries(entries);
                this.usedEntries = new Hashtable();
            }
            this.tag = tag;
            this.callback.onInitialized();
        } catch (Throwable t) {
            Logger.error(t);
            callback.onWarning("failed to initialize gestures!");
        }

    }

    /**
     * Downloads the zip into the cache; only a successful extraction records the last init time,
     * and the zip is removed whether extraction worked or not.
     */
    public void loadLibrary(final Context context, final String url) {
        final String cachePath = context.getCacheDir() + "/pkt_gestures";
        FileDownloadTask downloadTask = new FileDownloadTask(context, url,
                "pkt_gestures_data.zip", "", new FileDownloadTask.DownloadListener<String>() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onSuccess(String filePath) {
                ZipExtractor extractor = new ZipExtractor(filePath, cachePath);
                try {
                    extractor.extract();
                    Settings.getInstance(context).setLastInitTime(System.currentTimeMillis());
                }
                catch (Exception e) {
                    Logger.error("failed to load gesture library!", e);
                }
                FileNames.remove(filePath);
            }

            @Override
            public void onFailure(String error) {
                Logger.warn("failed to initialize library!");
            }
        });
        downloadTask.execute();
    }

    public boolean isActive() {return activeEntry != null;}

    public final void recognize(Gesture gesture) {
        if(activeEntry == null) {
            Logger.warn("no active gesture, failed to process!");
            return;
        }

        // Only the top prediction counts, and only when its score is above 1.0; weaker guesses are
        // ignored and the countdown keeps running.
        ArrayList<Prediction> predictions = library.recognize(gesture);
        if (predictions.size() > 0) {
            Prediction prediction = predictions.get(0);
            if (prediction.score > 1.0) {
                String name = prediction.name;
                int result = -1;
                // Names are compared without case, so a token "Circle" matches a prediction
                // "circle".
                if(activeEntry.actionToken.equalsIgnoreCase(name))
                    result = 1;
                else
                    result = 0;

                showFeedback(result);
            }
        }
    }

    public void onTrigger(long videoTime) {
        GestureEntry entry = findEntry(videoTime);
        if(entry != null) {
            if(callback != null) {
                Logger.debug("IMMERSIONlistening for gesture: " + entry.actionToken);
                callback.onGestureStarted();
            }

            activeEntry = entry;
            startTimer(activeEntry);
            attachOverlay(activeEntry);
        }
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    /**
     * Builds a full-size layer on the parent: the web view is added first, so the gesture overlay
     * added after it sits on top and receives the touches.
     */
    public final void attachOverlay(GestureEntry item) {
        if (layout != null) {
            Logger.debug("attachGestureListenerWithItem: listener is already added!");
            return;
        }
        if (parent == null || parent.getContext() == null) {
            Logger.warn("attachGestureListenerWithItem: parent or context not available!");
            return;
        }
        layout = new RelativeLayout(parent.getContext());
        parent.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        if(webView == null) {
            webView = createWebView(parent.getContext());
            destroyed = false;
            layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        String cachePath = webView.getContext().getCacheDir() + "/pkt_gestures";
        // The hint image is the GIF named after the entry's action token in the extracted folder.
        loadImage(webView, cachePath + "/gestures_data/" + item.actionToken + ".gif");

        GestureOverlayView overlay = createOverlay(parent.getContext(), new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                recognize(gesture);
            }
        });
        layout.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Any earlier player is released before a new one starts; an IOException is only logged,
        // so a missing sound file does not stop the challenge.
        try {
            if(player != null) {
                player.stop();
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setDataSource(cachePath + "/gestures_data/bg_humm.mp3");
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            Logger.error(e);
        }
    }

    public final GestureOverlayView createOverlay(Context context, GestureOverlayView.OnGesturePerformedListener listener) {
        GestureOverlayView overlay = new GestureOverlayView(context);
        // The overlay takes over the touch events once they form a gesture, and accepts gestures
        // made of several strokes.
        overlay.setEventsInterceptionEnabled(true);
        overlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        overlay.setOrientation(GestureOverlayView.ORIENTATION_VERTICAL);
        overlay.addOnGesturePerformedListener(listener);
        return overlay;
    }

    public final WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        return webView;
    }

    public final void destroyWebView(WebView webView) {
        // The destroyed flag makes this run at most once for each web view attachOverlay creates.
        // The page is blanked and paused before destroy.
        if (webView != null && !destroyed) {
            webView.clearHistory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            this.webView = null;
            destroyed = true;
        }
    }

    /**
     * Nothing is attached when layout is null; removing the layout also takes the overlay with it.
     */
    public final void detachOverlay() {
        if (layout == null) {
            Logger.debug("removeGestureListener: listener is not added!");
            return;
        }
        if(parent == null) {
            Logger.debug("removeGestureListener: parent is not available!");
            return;
        }
        layout.removeView(webView);
        destroyWebView(webView);
        webView = null;
        parent.removeView(layout);
        layout = null;
    }

    public final void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void startTimer(GestureEntry entry) {
        // Ticks every 100 ms. With a 5000 ms entry widened to 7000 by findEntry, the first tick
        // with at most 1000 ms left records a failure, and showFeedback then swaps in its own
        // one-second timer; if no web view exists the failure is skipped and onFinish deactivates.
        timer = new CountDownTimer(entry.timeout, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(millisUntilFinished <= 1000) {
                    showFeedback(0);
                }
            }

            @Override
            public void onFinish() {
                deactivate();
            }
        };
        timer.start();
    }

    /**
     * onGestureEnded fires even when no entry was active; the player is released only if it is
     * still playing, otherwise it stays until attachOverlay replaces it.
     */
    public final void deactivate() {
        if(activeEntry != null) {
            usedEntries.put(activeEntry.id, activeEntry);
            activeEntry = null;
        }
        callback.onGestureEnded();
        cancelTimer();
        detachOverlay();

        if(player != null) {
            if(player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }
        }
    }

    /**
     * Scans every entry; a hit needs start <= time < start + timeout + 2000. For id 10000 and
     * timeout 5000, times 10000 to 16999 match and the timeout becomes 7000. Hashtable order is
     * unspecified, so with overlapping windows any one of them may win.
     */
    public final GestureEntry findEntry(long time) {
        if(entries != null && entries.size() >= 1) {
            Enumeration keys = entries.keys();
            while(keys.hasMoreElements()) {
                Long id = (Long)keys.nextElement();
                long startTime = id.longValue();
                GestureEntry entry = (GestureEntry)entries.get(id);
                long widenedTimeout = 2000 + entry.timeout;
                if (time >= startTime && time < (startTime + widenedTimeout)) {
                    //start gesture
                    entry.timeout = widenedTimeout;
                    // Removing the entry makes each one fire at most once; returning at once keeps
                    // the enumeration from going on after the change.
                    entries.remove(id);
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Each key must be a numeric string, or Long.parseLong throws and init reports a warning;
     * values that are not objects are skipped. Missing strings become empty and a missing "tmot"
     * becomes 5000.
     */
    public final Hashtable parseEntries(JSONObject dict) {
        Hashtable entries = new Hashtable();
        Iterator keys = dict.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            JSONObject item = dict.optJSONObject(key);
            if (item != null) {
                GestureEntry entry = new GestureEntry();
                entry.id = Long.parseLong(key);
                entry.actionToken = item.optString("atp");
                item.optString("msg");
                entry.timeout = item.optLong("tmot", 5000);
                entry.successTracker = item.optString("success_tracker");
                entry.failureTracker = item.optString("failure_tracker");
                entries.put(entry.id, entry);
            }
        }
        return entries;
    }

    /**
     * Result 0 shows wrong.gif, sends the failure tracker and calls onGestureFailed. Result 1
     * shows banana.gif, sends the success tracker and calls onGestureMatched. Any other value
     * changes neither the image nor the trackers. Runs once per entry, and only while the web view
     * exists.
     */
    public final void showFeedback(int result) {
        if(activeEntry == null || activeEntry.result != -1 || webView == null)
            return;

        String cachePath = webView.getContext().getCacheDir() + "/pkt_gestures";
        String trackerUrl = null;
        // The result is stored before branching, so later calls for the same entry, such as timer
        // ticks in the last second, return early.
        activeEntry.result = result;
        if (activeEntry.result == 0) {
            loadImage(webView, cachePath + "/gestures_data/" + "wrong.gif");
            trackerUrl = activeEntry.failureTracker;
            callback.onGestureFailed(activeEntry.actionToken);
        } else if (activeEntry.result == 1) {
            loadImage(webView, cachePath + "/gestures_data/" + "banana.gif");
            trackerUrl = activeEntry.successTracker;
            callback.onGestureMatched(activeEntry.actionToken);
        }

        // An empty tracker for the chosen result sends nothing.
        if (Utils.isNotEmpty(trackerUrl)) {
            new SendTrackerTask(webView.getContext(), trackerUrl, this.tag).execute();
        }

        // The countdown is replaced by a one-second timer so the feedback image stays visible
        // before deactivate removes everything.
        timer.cancel();
        timer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                deactivate();
            }
        };
        timer.start();
    }

    public final void loadImage(WebView webView, String fileName) {
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<body>");
        html.append("    <table width='100%' height='100%'>");
        html.append("        <tr>");
        html.append("            <td align='center' valign='center'>");
        html.append("                <img src='" + TextUtils.htmlEncode(fileName) + "'>");
        html.append("            </td>");
        html.append("        </tr>");
        html.append("    </table>");
        html.append("</body>");
        html.append("</html>");

        webView.loadDataWithBaseURL("file:///", html.toString(), "text/html", null, null);
    }

    /**
     * onGestureStarted comes from onTrigger, then at most one of onGestureMatched or
     * onGestureFailed per entry, then onGestureEnded from deactivate; onInitialized and onWarning
     * report the outcome of init and library loading.
     */
    public interface GestureCallback {
        void onGestureEnded();
        void onGestureMatched(String actionToken);
        void onGestureFailed(String actionToken);
        void onInitialized();
        void onGestureStarted();
        void onWarning(String message);
    }
}
