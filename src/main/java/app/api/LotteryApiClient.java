/*
 * Fetches lottery draw data from PHP endpoints under the api_path1 base URL, each request carrying
 * the MD5 hex digest of SECRET_KEY as the secret_key query parameter. fetchMergedDraws returns the
 * merged JSON array as parsed. fetchById and fetchByDrawNumber both go through draw, which appends
 * its own query suffix and copies ten named fields of the result into an ItemStore. Every call
 * runs a blocking OkHttp request, so callers must stay off the main thread; failures are logged
 * and come back as null instead of exceptions.
 */
package app.api;

import android.util.Log;

import com.galbevel.studio.olotto.MyApplication;

import model.ItemStore;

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

public class LotteryApiClient {
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * The server's base URL: the remote config value api_path1.
     */
    public static String serverUrl() {
        return MyApplication.Companion.getApiPath1();
    }

    /**
     * Returns null when the request fails or the body doesn't parse as a JSON array.
     */
    public static JSONArray fetchMergedDraws() {

        String data = "";
        JSONArray jArray = null;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(serverUrl()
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
     * Returns the draw with this history id, or null (see draw).
     */
    public static ItemStore fetchById(String id) {
        return draw("apibyid.php", "&id=" + id);
    }

    /**
     * Returns the draw with this draw key (as on a ticket code: "year-draw"), or null (see draw).
     */
    public static ItemStore fetchByDrawNumber(String draw) {
        return draw("apibydraw.php", "&draw=" + draw);
    }

    /**
     * Returns an ItemStore built from the last array element. Returns null for an empty array, a
     * failed request or any missing field.
     */
    private static ItemStore draw(String api, String query) {
        String data = "";

        OkHttpClient client = new OkHttpClient();
        // query must start with "&" because secret_key already opens the query string: api
        // "apibyid.php" with query "&id=5" gives base + "apibyid.php?secret_key=<digest>&id=5".
        Request request = new Request.Builder()
                .url(serverUrl() +
                        api
                        + "?secret_key=" + md5(SECRET_KEY)
                        + query)
                .build();
        try {
            Response response = client.newCall(request).execute();
            data = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ItemStore lotto = null;

        try {
            JSONArray jArray = new JSONArray(data);
            // Each pass overwrites lotto, so only the last element's fields are returned, and
            // getString needs every one of the ten keys.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jo = jArray.getJSONObject(i);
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
                lotto = new ItemStore(result);
            }
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return lotto;

    }

    /**
     * Hex-encodes the MD5 digest of the string's bytes in the platform default charset. Each byte
     * is masked with 0xFF so negative bytes still print as two digits, e.g. (byte)-1 becomes "ff",
     * giving 32 lowercase characters; an empty string comes back only if MD5 is unavailable.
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
