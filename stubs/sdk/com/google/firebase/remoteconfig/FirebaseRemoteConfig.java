// Stand-in for Firebase Remote Config (not served here). Defaults come from the app's XML defaults
// resource; a fetch reads the "server" values from the properties file named by the system property
// firebase.remoteconfig.source (a run or a test names it; without it the fetch fails, as offline);
// activate makes the fetched values the ones read. Like Firebase, which keeps the values activated
// at an earlier launch, a new app process starts with the server's values active (an install that
// has fetched before).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    public static final String SOURCE_PROPERTY = "firebase.remoteconfig.source";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final Context context;
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
        try {
            active.putAll(serverValues());
        } catch (Exception e) {
            // nothing activated before
        }
    }

    /** One instance per app process. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.context != FirebaseInitProvider.context()) {
            instance = new FirebaseRemoteConfig(FirebaseInitProvider.context());
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(int xmlResourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    defaults.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                    tag = null;
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public synchronized Task<Void> fetch() {
        try {
            fetched = serverValues();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Map<String, String> serverValues() throws IOException {
        String source = System.getProperty(SOURCE_PROPERTY);
        if (source == null) {
            throw new IOException("no remote config server");
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
            Properties values = new Properties();
            values.load(reader);
            Map<String, String> map = new HashMap<>();
            for (String key : values.stringPropertyNames()) {
                map.put(key, values.getProperty(key));
            }
            return map;
        }
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }
}
