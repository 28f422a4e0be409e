/*
 * Registers this install's push token with the server's merge_api_config.php, sending along the
 * device id, the three notification settings and the app's version code. send() gathers these
 * values, makes one blocking GET request and parses the body as a JSON array. A failed request or
 * an unreadable answer is logged and yields null instead of throwing.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

import app.api.LotteryApiClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers this install's push token with the app's server.
 */
public class TokenSender {
    private final Context mContext;
    private final String token;

    public TokenSender(Context mContext, String token) {
        this.mContext = mContext;
        this.token = token;
    }

    public JSONArray send() {

        // Empty here, so it adds nothing to the URL; afterwards it holds the response body, and
        // stays empty if the request fails.
        String data = "";
        JSONArray jArray = null;

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // Each setting defaults to true when the user never set it, and goes into the URL as
        // "true" or "false".
        boolean notifications_new_message = sharedPrefs.getBoolean(
                "notifications_new_message", true);

        boolean notifications_remind_message = sharedPrefs.getBoolean(
                "notifications_remind_message", true);

        boolean notifications_result_message = sharedPrefs.getBoolean(
                "notifications_result_message", true);

        // Stays 0 if the package lookup fails, so the server then gets appversion=0.
        int verCode = 0;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(LotteryApiClient.serverUrl()
                        + "merge_api_config.php"
                        + "?secret_key=" + LotteryApiClient.md5(LotteryApiClient.SECRET_KEY) + data
                        + "&regId=" + token
                        + "&device_id=" + deviceId
                        + "&noti_news=" + notifications_new_message
                        + "&noti_remind=" + notifications_remind_message
                        + "&noti_result=" + notifications_result_message
                        + "&appversion=" + verCode)
                .build();
        try {
            // execute() blocks the calling thread until the server answers.
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty body, as after a failed request, does not parse, so jArray stays null.
        try {
            jArray = new JSONArray(data);
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }

        return jArray;
    }
}
