package microsoft.aspnet.signalr.client;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's StateChangedCallback: told of each change
 * of a connection's state.
 */
public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
