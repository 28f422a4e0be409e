/*
 * Combines concurrent requests for the ad-network list into one HTTP request, shared by every
 * caller that asks while it is running. enqueue starts a task only when the static instance is
 * null and adds each distinct delegate to the static pendingDelegates list; both are guarded by
 * LOCK. The request is built from getUrl, getMethod and getBody. parseResponse turns the reply
 * into a processed network list, or null with errorMessage set. onPostExecute passes its result to
 * notifyDelegates, which empties the list, resets instance and gives the same outcome to every
 * waiting delegate.
 */
package app.http;

import android.content.Context;

import app.net.Endpoints;
import app.net.TimeUtils;
import constants.ErrorCode;
import exceptions.HttpException;
import logging.Logger;
import parser.AdNetworkParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AdNetworksTask extends BaseTask {

    /**
     * Guards instance and pendingDelegates together in both enqueue and notifyDelegates.
     */
    public static final Object LOCK = new Object();
    /**
     * Non-null from the moment a request starts until notifyDelegates resets it, so at most one
     * request runs at a time through enqueue.
     */
    public static AdNetworksTask instance = null;
    public String appId;
    public String appKey;
    /**
     * Stays empty unless parseResponse catches an exception; it is appended to the failure text
     * for every delegate.
     */
    public String errorMessage = "";
    public static List pendingDelegates = new ArrayList<>();

    public AdNetworksTask(Context context, String appId, String appKey) {
        super(context);
        this.appId = appId;
        this.appKey = appKey;
        Logger.info("GetAdNetworksTask is ready to execute!");
    }

    public synchronized static void enqueue(Context context, String appId, String appKey, AdNetworksDelegate delegate) {
        // instance is checked under LOCK, so a task that finishes meanwhile cannot clear the list
        // between the check and the add.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AdNetworksTask(context, appId, appKey);
                instance.start();
            }

            // contains uses equals, so a delegate enqueued twice during one request is notified
            // only once.
            if (!pendingDelegates.contains(delegate)) {
                pendingDelegates.add(delegate);
            }
        }
    }

    @Override
    public String getBody() {
        return TimeUtils.getAdNetworksParams(context, appId, appKey);
    }

    @Override
    public String getUrl() {
        return Endpoints.adNetworksUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public List parseResponse(String response) {
        List networks = null;
        try {
            networks = AdNetworkParser.parseNetworks(context, response);
            // An empty or null list counts as failure without touching errorMessage, so delegates
            // then get just "failed to get ad-networks " plus whatever message was set before.
            if (networks == null || networks.isEmpty()) {
                return null;
            }
            return AdNetworkParser.processNetworks(context, networks);
        } catch (HttpException e) {
            errorMessage = e.getMessage();
            Logger.error(errorMessage);
        } catch (Exception e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.exception("Ad Network request failed ", e);
        }
        return null;
    }

    /**
     * The list is copied and cleared and instance reset under LOCK, and the copy is notified
     * outside it, so the next enqueue, even one from a delegate, starts a fresh request.
     */
    public final void notifyDelegates(List networks) {
        List delegates;
        synchronized (LOCK) {
            if (pendingDelegates == null) {
                Logger.info("no subscribing resultDelegates for GetAdNetworksTask, cannot notify result!");
                return;
            }

            delegates = new ArrayList(pendingDelegates);
            pendingDelegates.clear();
            instance = null;
        }

        Iterator it = delegates.iterator();
        while (it.hasNext()) {
            AdNetworksDelegate delegate = (AdNetworksDelegate) it.next();
            // Null entries in the list are skipped rather than failing the whole notification.
            if (delegate != null) {
                if (networks != null) {
                    delegate.onSuccess(networks);
                } else {
                    delegate.onFailure("failed to get ad-networks " + errorMessage);
                }
            }
        }
    }

    public void notifyResult(List networks) {
        notifyDelegates(networks);
    }

    @Override
    public void onPostExecute(Object result) {
        notifyResult((List) result);
    }

    public interface AdNetworksDelegate extends ResultCallback {
    }
}
