package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.wso2.iot.agent.utils.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A small stand-in for the device-management server, which commands devices and cannot run here.
 * It listens on loopback only and keeps its state in memory: users and their passwords, the tokens
 * it issued (401 for any other), the licence text, the registered devices, a queue of pending
 * operations per device (each handed out once), chat requests, and what devices send on the
 * WebSocket. The test plays the administrator through the Java calls below.
 */
public class StandInServer {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentLinkedQueue<JsonObject>> operations = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> chatRequests = new CopyOnWriteArrayList<>();
    private final List<String> socketMessages = new CopyOnWriteArrayList<>();
    private volatile String licenseText = "By enrolling you let the organisation manage this device.";
    private volatile boolean customNameRequired;

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** An enrollment token, accepted as a Bearer token like the ones users get. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public void setLicense(String text, boolean customNameRequired) {
        this.licenseText = text;
        this.customNameRequired = customNameRequired;
    }

    public List<String> deviceIds() {
        return new ArrayList<>(devices.keySet());
    }

    public void queueOperation(String deviceId, int id, String code, Object payload) {
        JsonObject operation = new JsonObject();
        operation.addProperty("id", id);
        operation.addProperty("code", code);
        operation.addProperty("status", "PENDING");
        if (payload != null) {
            operation.add("payLoad", new com.google.gson.Gson().toJsonTree(payload));
        }
        operations.computeIfAbsent(deviceId, k -> new ConcurrentLinkedQueue<>()).add(operation);
    }

    public List<String> chatRequests() {
        return new ArrayList<>(chatRequests);
    }

    public List<String> socketMessages() {
        return new ArrayList<>(socketMessages);
    }

    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (files.containsKey(path) && "GET".equals(method)) {
            return new MockResponse().setBody(new Buffer().write(files.get(path)));
        }
        if (Constants.TOKEN_ENDPOINT.equals(path) && "POST".equals(method)) {
            JsonObject credentials = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            String password = users.get(credentials.get("username").getAsString());
            if (password == null || !password.equals(credentials.get("password").getAsString())) {
                return new MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid credentials\"}");
            }
            JsonObject token = new JsonObject();
            token.addProperty("access_token", issueToken());
            return new MockResponse().setBody(token.toString());
        }
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":\"unknown token\"}");
        }
        if (Constants.LICENSE_ENDPOINT.equals(path) && "GET".equals(method)) {
            JsonObject license = new JsonObject();
            license.addProperty("text", licenseText);
            license.addProperty("isCustomDeviceNameRequired", customNameRequired);
            return new MockResponse().setBody(license.toString());
        }
        if (!path.startsWith(Constants.DEVICE_ENDPOINT)) {
            return new MockResponse().setResponseCode(404);
        }
        String rest = path.substring(Constants.DEVICE_ENDPOINT.length());
        if (rest.isEmpty() && "POST".equals(method)) {
            JsonObject device = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            devices.put(device.get("id").getAsString(), device);
            return new MockResponse().setResponseCode(201).setBody(device.toString());
        }
        int slash = rest.indexOf('/');
        final String id = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash);
        if (!devices.containsKey(id)) {
            return new MockResponse().setResponseCode(404).setBody("{\"error\":\"unknown device\"}");
        }
        if (sub.isEmpty() && "DELETE".equals(method)) {
            devices.remove(id);
            operations.remove(id);
            return new MockResponse();
        }
        if (Constants.PENDING_OPERATIONS.equals(sub) && "GET".equals(method)) {
            JsonArray pending = new JsonArray();
            ConcurrentLinkedQueue<JsonObject> queue = operations.get(id);
            JsonObject operation;
            while (queue != null && (operation = queue.poll()) != null) {
                pending.add(operation);
            }
            return new MockResponse().setBody(pending.toString());
        }
        if ("/request-chat".equals(sub) && "POST".equals(method)) {
            chatRequests.add(id);
            return new MockResponse();
        }
        if (Constants.WEBSOCKET.equals(sub)) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    socketMessages.add(text);
                }
            });
        }
        return new MockResponse().setResponseCode(404);
    }
}
