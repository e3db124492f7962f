package example.service.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the app's server ("api.service.example" in DeviceApi): a small HTTP server on this
 * machine that stores the device records it is sent and returns them. Run it with
 * {@code java example.service.api.ApiServer [port]} and point the app at it with
 * {@code -Dserver.api.service.example=http://127.0.0.1:<port>}.
 * Records are kept in memory, keyed by the four identity numbers of the device.
 */
public class ApiServer {

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<String, Map<String, Object>>();
    private final AtomicLong nextId = new AtomicLong(1);

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bm-kernel/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The record stored for the given identity, or null. */
    public Map<String, Object> getDevice(int... identity) {
        return devices.get(key(identity));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            switch (path) {
                case "/bm-kernel/services/sign/in": {
                    Map<String, Object> reply = new LinkedHashMap<String, Object>();
                    reply.put("timestamp", System.currentTimeMillis());
                    reply.put("extras", new LinkedHashMap<String, Object>());
                    send(exchange, 200, reply);
                    break;
                }
                case "/bm-kernel/service/devices/put": {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> record = mapper.readValue(body, LinkedHashMap.class);
                    String key = key(record.get("identity"));
                    Map<String, Object> stored = devices.get(key);
                    long id = stored != null ? ((Number) stored.get("id")).longValue() : nextId.getAndIncrement();
                    record.put("id", id);
                    devices.put(key, record);
                    Map<String, Object> reply = new LinkedHashMap<String, Object>();
                    reply.put("value", id);
                    send(exchange, 200, reply);
                    break;
                }
                case "/bm-kernel/service/devices/get": {
                    Map<String, Object> stored = devices.get(key(identityOf(query)));
                    if (stored == null) {
                        exchange.sendResponseHeaders(204, -1);
                    } else {
                        send(exchange, 200, stored);
                    }
                    break;
                }
                case "/bm-kernel/service/devices/register": {
                    int[] identity = identityOf(query);
                    String key = key(identity);
                    Map<String, Object> stored = devices.get(key);
                    if (stored == null) {
                        stored = new LinkedHashMap<String, Object>();
                        stored.put("id", nextId.getAndIncrement());
                        stored.put("identity", identity);
                        devices.put(key, stored);
                    }
                    send(exchange, 200, stored);
                    break;
                }
                default:
                    exchange.sendResponseHeaders(404, -1);
                    break;
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static int[] identityOf(Map<String, String> query) {
        int[] identity = new int[4];
        for (int i = 0; i < identity.length; i++) {
            identity[i] = Integer.parseInt(query.get("identity" + i));
        }
        return identity;
    }

    private static String key(Object identity) {
        if (identity instanceof int[]) {
            return Arrays.toString((int[]) identity);
        }
        List<?> list = (List<?>) identity;
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Number) list.get(i)).intValue();
        }
        return Arrays.toString(values);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("api.service.example stand-in on http://127.0.0.1:" + server.getPort());
    }
}
