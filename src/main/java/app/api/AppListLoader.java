/*
 * Downloads the app list from api_app.php under the second API base path and turns each JSON
 * object into an AppInfo. Only entries whose app_show_android field contains "TH" are kept. Name
 * and detail come from the _th keys when the device locale country is TH, and from the plain keys
 * otherwise; the URL and icon are shared. The OkHttp call blocks, so callers must stay off the
 * main thread. A failed request or malformed JSON yields an empty or partial list rather than
 * null.
 */
package app.api;

import android.util.Log;

import app.model.AppInfo;
import com.galbevel.studio.olotto.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListLoader {

    public static ArrayList<AppInfo> loadApps() {

        // Kept as is when the request fails; the parse below then throws and is caught, so the
        // method returns an empty list.
        String js_result = "";
        ArrayList<AppInfo> app = new ArrayList<AppInfo>();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(MyApplication.Companion.getApiPath2() + "api_app.php")
                .build();
        try {
            Response response = client.newCall(request).execute();
            js_result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jArray = new JSONArray(js_result);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jo = jArray.getJSONObject(i);
                AppInfo result;
                // Fallback used only if reading the locale throws; any country other than TH
                // selects the non-Thai text fields.
                String country = "MA";
                try {
                    country = Locale.getDefault().getCountry();
                } catch (Exception e) {

                }
                if (!country.equals("TH")) {
                    result = new AppInfo(jo.getString("app_url"),
                            jo.getString("app_name"),
                            jo.getString("app_detail"),
                            jo.getString("app_icon"));
                } else {
                    result = new AppInfo(jo.getString("app_url"),
                            jo.getString("app_name_th"),
                            jo.getString("app_detail_th"),
                            jo.getString("app_icon"));
                }
                // Matches anywhere in the raw string, so a value like "TH,MA" passes; an element
                // without this key throws and ends the loop.
                if (jo.getString("app_show_android").contains("TH")) {
                    app.add(result);
                }
            }
        } catch (JSONException e) {
            // Items added before the failing element stay in the returned list.
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return app;
    }
}
