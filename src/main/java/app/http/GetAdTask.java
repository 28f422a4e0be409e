/*
 * Requests one ad from an ad network for a given AdConfig, parses the reply into an AdCampaign,
 * and passes it, or a failure message, to a single delegate. The URL is built by TimeUtils from
 * the network's ad request path and the config, and the fixed prefix is swapped for baseUrl when
 * the host marker is present. parseResponse extracts the ad payload, checks that the network
 * supports the config, then parses and validates the campaign. An invalid campaign fires its
 * CPI_FILTER trackers and gives a null result, which the delegate receives as onFailure with
 * errorMessage.
 */
package app.http;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;

import ads.vast.TrackingUrl;
import app.net.Endpoints;
import app.net.TimeUtils;
import constants.ErrorCode;
import constants.VideoEvent;
import exceptions.HttpException;
import logging.Logger;
import model.AdCampaign;
import model.AdCampaignParser;
import parser.AdResponseParser;
import validation.CampaignValidator;

import java.util.Iterator;
import java.util.List;

public final class GetAdTask extends BaseTask {
    public AdNetwork adNetwork;
    public AdConfig adConfig;
    public GetAdDelegate delegate;
    public String errorMessage = "";

    public GetAdTask(Context context, AdNetwork adNetwork, AdConfig adConfig, GetAdDelegate delegate) {
        super(context);
        this.adNetwork = adNetwork;
        this.adConfig = adConfig;
        this.delegate = delegate;
    }

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public String getUrl() {
        String url = TimeUtils.getAdRequestUrl(context, adNetwork.getAdNetworkInfo().getAdRequestPath(), adConfig);
        // Unlike CategoryTask, the replacement does not check first that the prefix is present;
        // replace leaves the URL unchanged when it is absent.
        if (Endpoints.baseUrl.contains(Endpoints.hostMarker)) {
            String prefix = "https://vdo.example/api/";
            return url.replace(prefix, Endpoints.baseUrl);
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public AdCampaign parseResponse(String response) {
        AdCampaign ad = null;
        String adResponse = null;
        try {
            // The payload is extracted before the support check, so an HttpException here is
            // reported even when the network cannot serve this config.
            adResponse = AdResponseParser.parse(response, adConfig);
            if (!adNetwork.getAdNetworkInfo().isSupported(adConfig)) {
                errorMessage = "AdUnit Not Supported";
                return null;
            }
            ad = AdCampaignParser.parse(adResponse, context, adNetwork.getAdNetworkInfo(), adConfig);
            if (CampaignValidator.isInvalid(ad, context)) {
                errorMessage = "Invalid Campaign";
                Logger.error("Invalid Campaign");
                // Each CPI_FILTER tracking URL is sent with the campaign's tracking params; the
                // result is null whether or not any are sent.
                if (ad.getTrackingEvents() != null) {
                    List<TrackingUrl> events = ad.getTrackingEvents().get(VideoEvent.CPI_FILTER.getKey());
                    if (events == null || events.isEmpty()) {
                        return null;
                    }
                    Iterator itr = events.iterator();
                    while (itr.hasNext()) {
                        TrackingUrl trackerInfo = (TrackingUrl) itr.next();
                        new SendTrackerTask(context, trackerInfo.getUrl(), ad.getTrackingParams()).send();
                    }
                }

                return null;
            }

            // The raw payload is attached to the campaign only when the campaign asks for it.
            if (ad.shouldKeepResponse()) {
                ad.setResponse(adResponse);
            }
            return ad;
        } catch (HttpException e) {
            errorMessage = e.getMessage();
            Logger.error(errorMessage);
        } catch (Throwable e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.exception("Ad request failed ", e);
        }

        return null;
    }

    public void notifyResult(AdCampaign ad) {
        if (delegate == null) {
            Logger.info("resultDelegate for GetAdTask not present, cannot notify result!");
            return;
        }

        if (ad != null) {
            delegate.onSuccess(ad);
        } else {
            // The failure text combines the config's log form with errorMessage, which is empty
            // when no specific cause was recorded.
            delegate.onFailure("failed to get ad with " + adConfig.toStringForLog() + "! " + errorMessage);
        }
    }

    @Override
    public void onPostExecute(Object result) {
        notifyResult((AdCampaign) result);
    }

    public interface GetAdDelegate extends ResultCallback {
    }
}
