package microsoft.aspnet.signalr.client;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's Logger.
 */
public interface Logger {
    void log(String message, LogLevel level);
}
