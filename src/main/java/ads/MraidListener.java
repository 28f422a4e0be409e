/*
 * Callbacks through which an MRAID ad layout reports readiness, events, property and state
 * changes, size and visibility changes, volume and location to its host. Most hooks pass the
 * TellalinMRAIDViewLayout concerned. onResize is the only method that returns a result, and it
 * takes the edges in the order left, bottom, right, top.
 */
package ads;

import android.location.Location;
import android.view.View;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

public interface MraidListener {
    void onReady();

    void setVolume(float volume);

    void addView(View view);

    void onLayoutAttached(TellalinMRAIDViewLayout layout);

    void onEventWithCode(String event, int code);

    void onEvent(String event, String value);

    void onEventWithArgs(String event,String first,String second);

    void onPositionChanged(String name, float first, float second, float third);

    void onPropertyChanged(String name, String value);

    void onLayoutChanged(TellalinMRAIDViewLayout view);

    void onExpand(String first, String second);

    void onClose(TellalinMRAIDViewLayout layout);

    void onLocationChanged(Location location);

    void onShow(TellalinMRAIDViewLayout layout);

    void onHide(TellalinMRAIDViewLayout layout);

    boolean onResize(TellalinMRAIDViewLayout view, int left, int bottom, int right, int top);

    void onStateChanged(TellalinMRAIDViewLayout layout, String state);

    void onAudioVolume(float volume);
}
