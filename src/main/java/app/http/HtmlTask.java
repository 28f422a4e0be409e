/*
 * Fetches a URL with GET and passes the response body, unchanged, to a single delegate; content
 * that SdkUtils does not accept as a valid string is reported as a fixed failure message.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import logging.Logger;

public final class HtmlTask extends BaseTask {
    public String url;
    public HtmlDelegate delegate;

    public HtmlTask(Context context, String url, HtmlDelegate delegate) {
        super(context);
        this.context = context;
        this.url = url;
        this.delegate = delegate;
    }

    @Override
    public String getBody() {
        return "";
    }

    public void onResponseReceived(String response) {
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    public void notifyResult(String content) {
        if (delegate == null) {
            Logger.info("resultDelegate for GetHTMLTask not present, cannot notify result!");
            return;
        }

        // A null or invalid body has no error detail here, so every such failure gives the
        // delegate the same text.
        if (SdkUtils.isValidString(content)) {
            Logger.info("Got response of :" + url);
            delegate.onSuccess(content);
        } else {
            delegate.onFailure("failed to load html content!");
        }
    }

    @Override
    public void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public interface HtmlDelegate extends ResultCallback {

    }
}
