/*
 * Declares a listener contract with no shared state and no default behavior. Its void callbacks
 * hand over call, route, exchange or connection objects. Its four queries (isCanceled,
 * isRetryEnabled, getSocket, getCallRecord) let a caller read state back from the implementation.
 */
package ad.events;

import A8.D_2;
import A8.I_2;
import A8.x_2;
import A8.z_2;
import F8.e_2;
import F8.o_2;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

public interface AdEventListener {

    void onCallStart(o_2 callRecord);

    void onCallEnd(o_2 callRecord);

    void onConnectFailed(I_2 call, D_2 failedRoute, IOException failure);

    /**
     * headers is a raw List, so each implementation must check the element type itself.
     */
    void onResponseHeaders(String cookie, List headers);

    void onRequestSent(e_2 exchange);

    void onConnectionAcquired(A8.k_2 connection);

    void onCallFailed(o_2 callRecord);

    void onDnsEnd(o_2 callRecord);

    void onResponseSent(e_2 exchange);

    boolean isCanceled();

    void onSecureConnect(z_2 route);

    void onCallRetry(o_2 userCall);

    void onProxySelected(z_2 route, List proxies);

    boolean isRetryEnabled();

    void onHostResolved(String host);

    void onCallCompleted();

    void onConnectionReleased(A8.k_2 connection);

    Socket getSocket();

    void onConnectionStarted(A8.k_2 connection, I_2 call);

    o_2 getCallRecord();

    void onResponseReceived(I_2 userCall, D_2 response);

    void onConnectionClosed(I_2 userCall);

    void onRequestDispatched(x_2 request);

    void onConnectionOpened(I_2 userCall);
}
