package microsoft.aspnet.signalr.client;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's ConnectionState (see hubs.HubConnection).
 */
public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
