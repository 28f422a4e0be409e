package com.galbevel.studio.olotto.mysql;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.galbevel.studio.olotto.model.Lotto;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches Thai lottery results. Every request carries the MD5 of SECRET_KEY as the secret_key
 * parameter.
 */
public class LottoDAO {
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static String serverUrl = "https://lottery-server.example/api/mysql3/android/thai/";

    /**
     * Sends the push token, device id, notification settings and version code, and returns the
     * parsed array. Returns null if the request or parsing fails. Blocks on the network, so it
     * must run off the main thread.
     */
    public static JSONArray selectLottoWithConfig(Context mContext) {

        // Still empty when it is appended to the URL below, so it adds nothing there. It later
        // holds the response body.
        String data = "";
        JSONArray jArray = null;

        String token = FirebaseInstanceId.getInstance().getToken();
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // Each setting defaults to true if the user never changed it.
        boolean notifications_new_message = sharedPrefs.getBoolean(
                "notifications_new_message", true);

        boolean notifications_remind_message = sharedPrefs.getBoolean(
                "notifications_remind_message", true);

        boolean notifications_result_message = sharedPrefs.getBoolean(
                "notifications_result_message", true);

        // Stays 0 if the package lookup fails.
        int verCode = 0;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(serverUrl
                        + "merge_api_config.php"
                        + "?secret_key=" + md5(SECRET_KEY) + data
                        + "&regId=" + token
                        + "&device_id=" + deviceId
                        + "&noti_news=" + notifications_new_message
                        + "&noti_remind=" + notifications_remind_message
                        + "&noti_result=" + notifications_result_message
                        + "&appversion=" + verCode)
                .build();
        try {
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty body after a failed request makes JSONArray throw, so null is returned.
        try {
            jArray = new JSONArray(data);
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }

        return jArray;
    }

    /**
     * Returns the parsed array, or null on a failed request or an unparsable body.
     */
    public static JSONArray selectLottoAndDateList() {

        String data = "";
        JSONArray jArray = null;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(serverUrl
                        + "merge_api.php"
                        + "?secret_key=" + md5(SECRET_KEY))
                .build();

        try {
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            jArray = new JSONArray(data);
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }

        return jArray;

    }

    /**
     * Returns a Lotto built from the last array element. Returns null for an empty array, a failed
     * request or any missing field.
     */
    public static Lotto selectLotto(String id) {
        String data = "";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(serverUrl +
                        "apibyid.php"
                        + "?secret_key=" + md5(SECRET_KEY)
                        + "&id=" + id)
                .build();
        try {
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Lotto lotto = null;

        try {
            JSONArray jArray = new JSONArray(data);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jo = jArray.getJSONObject(i);
                // The map keys are the JSON field names, copied as they are.
                HashMap<String, String> result = new HashMap<String, String>();
                result.put("date", jo.getString("date"));
                result.put("first", jo.getString("first"));
                result.put("threeDigit", jo.getString("threeDigit"));
                result.put("threeDigitBack", jo
                        .getString("threeDigitBack"));
                result.put("twoDigit", jo.getString("twoDigit"));
                result.put("sameFirst", jo.getString("sameFirst"));
                result.put("second", jo.getString("second"));
                result.put("third", jo.getString("third"));
                result.put("forth", jo.getString("forth"));
                result.put("fifth", jo.getString("fifth"));
                lotto = new Lotto(result);
            }
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return lotto;

    }

    /**
     * Hex MD5 of s in the platform default charset, or "" if MD5 is unavailable. The 0xFF mask
     * makes a byte non-negative. Example: byte -1 becomes 255, which prints as "ff" rather than
     * "ffffffff".
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                hexString
                        .append(Integer.toHexString(0xFF & aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
