package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's HubProxy: invokes hub methods over its
 * HubConnection, and hands the calls the hub sends to the subscribed handler object.
 */
public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    // Android's own types (such as a Location left null) are skipped: the JVM's modules bar Gson from them.
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return c.getName().startsWith("android.");
        }
    }).create();
    private volatile Object handler;

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    String getHubName() {
        return hubName;
    }

    /** Each argument is serialised with Gson now; the call goes out after those invoked before it. */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        SignalRFuture<Void> future = new SignalRFuture<>();
        JsonArray list = new JsonArray();
        for (Object arg : args) list.add(gson.toJsonTree(arg));
        connection.send(hubName, method, list, future);
        return future;
    }

    /**
     * Each call from the hub goes to the handler's public method of that name (case ignored) and
     * argument count, with each JSON argument converted to the parameter's type by Gson.
     */
    public void subscribe(Object handler) {
        this.handler = handler;
    }

    void dispatch(String method, JsonArray args) {
        Object target = handler;
        if (target == null) return;
        for (Method m : target.getClass().getMethods()) {
            if (m.getDeclaringClass() == Object.class || !m.getName().equalsIgnoreCase(method)
                    || m.getParameterTypes().length != args.size()) continue;
            try {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) values[i] = convert(args.get(i), types[i]);
                m.setAccessible(true);
                m.invoke(target, values);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    private Object convert(JsonElement value, Type type) {
        if (type == Object.class && (value.isJsonObject() || value.isJsonArray())) return new Payload(value);
        return gson.fromJson(value, type);
    }

    /**
     * What an Object parameter gets for a JSON object or array: the value as it came. Gson writes
     * it back as that same JSON, its nulls and number forms kept, so a handler can re-serialise
     * it with Gson and read it with org.json.
     */
    @JsonAdapter(Payload.Writer.class)
    public static final class Payload {
        private final JsonElement json;

        Payload(JsonElement json) {
            this.json = json;
        }

        @Override
        public String toString() {
            return json.toString();
        }

        public static final class Writer extends TypeAdapter<Payload> {
            private static final TypeAdapter<JsonElement> ELEMENTS = new Gson().getAdapter(JsonElement.class);

            @Override
            public void write(JsonWriter out, Payload value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                boolean nulls = out.getSerializeNulls();
                out.setSerializeNulls(true);
                try {
                    ELEMENTS.write(out, value.json);
                } finally {
                    out.setSerializeNulls(nulls);
                }
            }

            @Override
            public Payload read(JsonReader in) throws IOException {
                return new Payload(ELEMENTS.read(in));
            }
        }
    }
}
