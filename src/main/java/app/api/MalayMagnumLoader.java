/*
 * Fetches Magnum draw results from two endpoints. The merged list is returned as a raw JSONArray,
 * and a single draw looked up by id is copied into a DrawResult keyed by the same Malaylotto_*
 * names the JSON uses. Both requests are blocking OkHttp calls that must run off the main thread.
 * Both authenticate with the digest of this class's own SECRET_KEY. Errors are logged and turn
 * into a null result.
 */
package app.api;

import android.util.Log;

import app.model.DrawResult;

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
 * Fetches Malaysian Magnum results from the same base URL as LotteryApiClient, with the same secret_key
 * scheme.
 */
public class MalayMagnumLoader {

    /**
     * Separate from LotteryApiClient.SECRET_KEY, so the two requests send the same digest only
     * while both constants hold the same text.
     */
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Gives back the parsed array unchanged, or null when the request fails or the body isn't a
     * JSON array.
     */
    public static JSONArray fetchMergedMalay() {
        String data = "";
        JSONArray jArray = null;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(LotteryApiClient.serverUrl()
                        + "merge_apimalaymagnum.php"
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
     * Builds a DrawResult from the last element. Returns null for an empty array, a failed request
     * or any missing field.
     */
    public static DrawResult loadMalayMagnum(String id) {
        String data = "";
        OkHttpClient client = new OkHttpClient();
        // id is appended as a second parameter after secret_key, e.g. base +
        // "apimalaymagnum.php?secret_key=<digest>&id=12".
        Request request = new Request.Builder()
                .url(LotteryApiClient.serverUrl() +
                        "apimalaymagnum.php"
                        + "?secret_key=" + md5(SECRET_KEY)
                        + "&id=" + id)
                .build();
        try {
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DrawResult lotto = null;

        try {
            JSONArray jArray = new JSONArray(data);
            // Later elements replace earlier ones in lotto, and all seven Malaylotto_* keys are
            // read with getString, which throws if one is absent.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jo = jArray.getJSONObject(i);
                HashMap<String, String> malay = new HashMap<String, String>();

                malay.put("Malaylotto_id", jo.getString("Malaylotto_id"));
                malay.put("Malaylotto_date", jo.getString("Malaylotto_date"));
                malay.put("Malaylotto_first", jo
                        .getString("Malaylotto_first"));
                malay.put("Malaylotto_second", jo
                        .getString("Malaylotto_second"));
                malay.put("Malaylotto_third", jo
                        .getString("Malaylotto_third"));
                malay.put("Malaylotto_special", jo
                        .getString("Malaylotto_special"));
                malay.put("Malaylotto_consolation", jo
                        .getString("Malaylotto_consolation"));

                lotto = new DrawResult(malay);
            }
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return lotto;

    }

    /**
     * Same algorithm as LotteryApiClient.md5, so equal key text yields the same 32-character
     * lowercase hex digest.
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
                        .append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
