package microsoft.aspnet.signalr.client.transport;

import microsoft.aspnet.signalr.client.Logger;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's ServerSentEventsTransport. This client has
 * one way to receive, the long poll described in hubs.HubConnection, so the transport only names
 * the caller's choice.
 */
public class ServerSentEventsTransport {
    public ServerSentEventsTransport(Logger logger) {
    }
}
