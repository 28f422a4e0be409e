/*
 * Counts how many installed apps fall into each category of a server-supplied package-to-category
 * mapping, and reports the counts as a JSON string to a single delegate. The URL, method and
 * parameters come from the "get_categories" RequestConfig; if that config is missing, the URL and
 * body are empty and the method is GET. For example, with installed packages a and b and a
 * response array [{"a":"games","c":"news"},{"b":"games"}], the result is {"games":2}. A null
 * result reaches the delegate as onFailure with errorMessage.
 */
package app.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.net.Endpoints;
import app.net.SdkUtils;
import app.net.StringUtils;
import app.net.TimeUtils;
import config.ConfigManager;
import constants.ErrorCode;
import logging.Logger;
import request.RequestConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CategoryTask extends BaseTask {
    /**
     * Read once when the task is constructed; a null value is handled in getBody, getUrl and
     * getMethod.
     */
    public final RequestConfig categoriesRequest = ConfigManager.getInstance().getRequest("get_categories");
    public CategoryDelegate delegate;
    public String errorMessage = "";

    public CategoryTask(Context context, CategoryDelegate delegate) {
        super(context);
        this.delegate = delegate;
    }

    @Override
    public String getBody() {
        if ((categoriesRequest != null) && SdkUtils.isValidString(categoriesRequest.getParams())) {
            return TimeUtils.getRequestParams(context, categoriesRequest.getParams());
        }
        return "";
    }

    @Override
    public String getUrl() {
        if ((categoriesRequest != null) && SdkUtils.isValidString(categoriesRequest.getUrl())) {
            String url = categoriesRequest.getUrl();
            // Only when baseUrl contains the host marker is the fixed prefix swapped for baseUrl,
            // so prefix + "categories" becomes baseUrl + "categories"; URLs without the prefix
            // pass through unchanged.
            if (Endpoints.baseUrl.contains(Endpoints.hostMarker)) {
                String prefix = "https://vdo.example/api/";
                if (SdkUtils.isValidString(url) && url.contains(prefix)) {
                    return url.replace(prefix, Endpoints.baseUrl);
                }
            }
            return url;
        } else {
            return "";
        }
    }

    @Override
    public HttpMethod getMethod() {
        if (categoriesRequest != null) {
            return categoriesRequest.getMethod();
        } else {
            return HttpMethod.GET;
        }
    }

    @Override
    public String parseResponse(String response) {
        String categories = null;
        try {
            if (StringUtils.isNotEmpty(response)) {
                // The installed package names are collected first so that each key in the response
                // can be matched against them.
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> installedPackages =
                        pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<String> packageList = new ArrayList<>();
                for (ApplicationInfo packageInfo : installedPackages) {
                    packageList.add(packageInfo.packageName);
                }

                JSONObject responseJson = new JSONObject(response);
                // A missing "response" field gives "", which fails the validity check and ends in
                // a null result with errorMessage left unchanged.
                String responseJsonString = responseJson.optString("response").trim();
                if (SdkUtils.isValidString(responseJsonString)) {
                    JSONArray responseJsonArray = new JSONArray(responseJsonString);
                    JSONObject jsonObjectCategories = new JSONObject();
                    for (int i = 0; i < responseJsonArray.length(); i++) {
                        JSONObject jsonObject = responseJsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            Iterator<String> appNames = jsonObject.keys();
                            while (appNames.hasNext()) {
                                String appPackageName = appNames.next();
                                if (packageList.contains(appPackageName)) {
                                    // A category value that is not a String throws
                                    // ClassCastException here, which discards all counts and
                                    // reports ERROR_UNKNOWN.
                                    String category = (String) jsonObject.get(appPackageName);
                                    // A category seen for the first time starts from 0, so each
                                    // matching installed package adds exactly one to its category.
                                    int count = jsonObjectCategories.optInt(category, 0);
                                    jsonObjectCategories.put(category, count + 1);
                                }
                            }
                        }
                    }
                    Logger.debug("Category data :" + jsonObjectCategories.toString());
                    // Counts exist only for packages that are both in the response and installed,
                    // so no overlap means failure.
                    if (jsonObjectCategories.length() > 0) {
                        return jsonObjectCategories.toString();
                    } else {
                        errorMessage = "Failed to get matching category";
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.exception("Category request failed ", e);
        }

        // Reached when the response is empty or its "response" field is not valid, and also after
        // an exception; in each case the result is null.
        return categories;
    }

    public void notifyResult(String category) {
        if (delegate == null) {
            Logger.info("resultDelegate for GetCategoryTask not present, cannot notify result!");
            return;
        }
        if (category != null) {
            delegate.onSuccess(category);
        } else {
            delegate.onFailure(errorMessage);
        }
    }

    @Override
    public void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    public interface CategoryDelegate extends ResultCallback {

    }
}
