package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's Credentials: called on every request the
 * connection makes, to add its headers.
 */
public interface Credentials {
    void prepareRequest(Request request);
}
