// A small working stand-in for the device cloud, written from the app's calls (CDeviceUtil's three
// URLs, addNewDeviceThread, SendDataThread, UserLoginActivity). Plain JDK HTTP server, state kept in
// memory. Requests are form posts whose "data" field holds a flat JSON object; every answer is
// HTTP 200 with {"error": n}, 0 meaning success.
// Run: java -cp target/classes cloudstub.DeviceCloudServer 8080 [bind address, default 127.0.0.1]
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceCloudServer implements HttpHandler {

    public static final String BASE = "/api/index.php";
    public static final int OK = 0, BAD_REQUEST = 1, ACCOUNT_EXISTS = 2, WRONG_LOGIN = 3,
            NOT_LOGGED_IN = 4, NO_SUCH_DEVICE = 5, DEVICE_EXISTS = 14, NOT_FOUND = 404;
    private static final String COOKIE = "session";

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    // account -> device id -> its readings
    private final Map<String, Map<String, List<Map<String, String>>>> devices = new HashMap<>();
    private int requests;

    public DeviceCloudServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        DeviceCloudServer cloud = new DeviceCloudServer(new InetSocketAddress(host, port));
        cloud.start();
        System.out.println("device cloud on http://" + host + ":" + cloud.getPort()
                + " (app: -Dredwoods.cloud.url=http://" + host + ":" + cloud.getPort() + ")");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    public synchronized int requestCount() { return requests; }

    public synchronized Map<String, List<Map<String, String>>> devicesOf(String account) {
        Map<String, List<Map<String, String>>> owned = devices.get(account);
        return owned == null ? new HashMap<String, List<Map<String, String>>>() : new HashMap<>(owned);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int error;
        String cookie = null;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> data = "POST".equals(exchange.getRequestMethod()) ? readData(exchange) : null;
            String account = sessionAccount(exchange);
            synchronized (this) {
                requests++;
                if (data == null) {
                    error = path.startsWith(BASE + "/") ? BAD_REQUEST : NOT_FOUND;
                } else if (path.equals(BASE + "/Register/doReg_mobile")) {
                    error = register(data.get("cAccount"), data.get("cPassword"));
                } else if (path.equals(BASE + "/Login/doLogin")) {
                    String user = data.get("cAccount");
                    String password = passwords.get(user);
                    error = password != null && password.equals(data.get("cPassword")) ? OK : WRONG_LOGIN;
                    if (error == OK) {
                        cookie = UUID.randomUUID().toString();
                        sessions.put(cookie, user);
                    }
                } else if (path.equals(BASE + "/device")) {
                    error = addDevice(account, data.get("cDeviceID"));
                } else if (path.startsWith(BASE + "/device/")) {
                    error = addReading(account, path.substring((BASE + "/device/").length()), data);
                } else {
                    error = NOT_FOUND;
                }
            }
        } catch (RuntimeException e) {
            error = BAD_REQUEST;
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
        }
        byte[] body = ("{\"error\":" + error + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private int register(String account, String password) {
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) return BAD_REQUEST;
        if (passwords.containsKey(account)) return ACCOUNT_EXISTS;
        passwords.put(account, password);
        return OK;
    }

    private int addDevice(String account, String deviceId) {
        if (account == null) return NOT_LOGGED_IN;
        if (deviceId == null || deviceId.isEmpty()) return BAD_REQUEST;
        Map<String, List<Map<String, String>>> owned = devices.get(account);
        if (owned == null) devices.put(account, owned = new LinkedHashMap<>());
        if (owned.containsKey(deviceId)) return DEVICE_EXISTS;
        owned.put(deviceId, new ArrayList<Map<String, String>>());
        return OK;
    }

    private int addReading(String account, String deviceId, Map<String, String> reading) {
        if (account == null) return NOT_LOGGED_IN;
        Map<String, List<Map<String, String>>> owned = devices.get(account);
        if (owned == null || !owned.containsKey(deviceId)) return NO_SUCH_DEVICE;
        if (!reading.containsKey("value") || !reading.containsKey("measureTime")) return BAD_REQUEST;
        owned.get(deviceId).add(reading);
        return OK;
    }

    private synchronized String sessionAccount(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    // the "data" form field as a flat JSON object, or null when there is none
    private static Map<String, String> readData(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        for (String field : bytes.toString("UTF-8").split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], "UTF-8").equals("data")) {
                return new FlatJson(URLDecoder.decode(pair[1], "UTF-8")).object();
            }
        }
        return null;
    }

    // parses {"key": value, ...} with string, number, true/false/null values (kept as text)
    private static final class FlatJson {
        private final String s;
        private int i;

        FlatJson(String s) { this.s = s; }

        Map<String, String> object() {
            Map<String, String> map = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') { i++; return map; }
            do {
                String key = string();
                expect(':');
                map.put(key, peek() == '"' ? string() : bare());
            } while (next() == ',');
            i--;
            expect('}');
            return map;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if (c == 'n') c = '\n';
                    else if (c == 't') c = '\t';
                    else if (c == 'r') c = '\r';
                    else if (c == 'b') c = '\b';
                    else if (c == 'f') c = '\f';
                }
                b.append(c);
            }
            return b.toString();
        }

        private String bare() {
            int start = i;
            while (i < s.length() && ",}".indexOf(s.charAt(i)) < 0) i++;
            String value = s.substring(start, i).trim();
            if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) {
                throw new IllegalArgumentException("not a flat value at " + start);
            }
            return value;
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }
    }
}
