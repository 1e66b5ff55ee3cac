package microsoft.aspnet.signalr.client;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's LogLevel.
 */
public enum LogLevel {
    Critical,
    Information,
    Verbose
}
