package microsoft.aspnet.signalr.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's http.Request: the headers of one request,
 * filled in by Credentials.prepareRequest before the request is sent.
 */
public class Request {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
