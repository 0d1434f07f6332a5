/*
 * Stand-in for the MDM server (a server that commands devices, not rebuilt here). It answers the agent's
 * HTTPS API (POST <base>/Api/<Endpoint>, JSON in, "OK" or JSON out, with Content-Length unless `unsized` is
 * set, which answers in chunks) and its reachability probe (GET /GetApiUrl, answered "OK") from its own
 * state: the networks it is given (id, name, settings JSON, app permissions), the devices that enroll into
 * them, and everything the devices report
 * (device info, task statuses, push tokens, locations, app lists, assigned apps, all-set). It listens on
 * 127.0.0.1 with the keystore the build makes with keytool (target/stub-server.p12), which the test JVM
 * trusts. Networks are added with addNetwork(...).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdmStandInServer {
    private static final String KEYSTORE = "target/stub-server.p12";
    private static final String PASSWORD = "changeit";

    /** A network (enrollment code) that devices can join. */
    public static class Network {
        public final String id;
        public String name;
        public JSONObject settings = new JSONObject();
        public final Map<String, JSONObject> appPermissions = new LinkedHashMap<>();

        Network(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** What the server knows of one device. */
    public static class Device {
        public final String deviceId;
        public String networkId;
        public JSONObject deviceInfo;
        public String afwToken;
        public String pushToken;
        public String androidId;
        public JSONArray appsInfo;
        public final List<String> assignedApps = new ArrayList<>();
        public final List<double[]> locations = new ArrayList<>();

        Device(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    public final Map<String, Network> networks = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** TaskId -> last status body reported (TaskStatus, ErrorCode, DeviceId, NetworkId). */
    public final Map<String, JSONObject> taskStatuses = new LinkedHashMap<>();
    /** Endpoint names in the order requests arrived. */
    public final List<String> calls = new ArrayList<>();
    /** Set when the service has moved to this base URL: API calls are answered with a permanent redirect there. */
    public volatile String movedTo;
    /** Set to answer with chunked bodies of no announced length, as some servers and proxies do. */
    public volatile boolean unsized;

    private final HttpsServer http;

    public MdmStandInServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public MdmStandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The agent's server URL setting for this server. */
    public String baseUrl() {
        return "https://127.0.0.1:" + http.getAddress().getPort() + "/Api/";
    }

    public synchronized Network addNetwork(String id, String name, JSONObject settings) {
        Network network = networks.computeIfAbsent(id, k -> new Network(k, name));
        network.name = name;
        if (settings != null) network.settings = settings;
        return network;
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized int count(String endpoint) {
        int n = 0;
        for (String c : calls) if (c.equals(endpoint)) n++;
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if ("/GetApiUrl".equals(path) && "GET".equals(ex.getRequestMethod())) {
                reply = "OK";
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = "POST only";
            } else if (movedTo != null && path.startsWith("/Api/")) {
                ex.getResponseHeaders().set("Location", movedTo + path.substring(5));
                ex.sendResponseHeaders(301, -1);
                ex.close();
                return;
            } else if (path.startsWith("/Api/")) {
                reply = api(path.substring(5), new JSONObject(body));
            } else {
                code = 404;
                reply = "no such endpoint";
            }
        } catch (JSONException e) {
            code = 400;
            reply = "bad JSON: " + e.getMessage();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, unsized ? 0 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String result(String result, String message, String extra) throws JSONException {
        JSONObject o = new JSONObject().put("Result", result).put("Message", message);
        if (extra != null) o.put("ExtraData", extra);
        return o.toString();
    }

    private synchronized String api(String endpoint, JSONObject req) throws JSONException {
        calls.add(endpoint);
        String networkId = req.optString("NetworkId");
        Network network = networks.get(networkId);
        String deviceId = req.optString("DeviceId");
        Device device = devices.get(deviceId);
        if (network == null && !endpoint.equals("UpdateMDMTaskStatus")) {
            return result("Failed", "Unknown enrollment code " + networkId, null);
        }
        switch (endpoint) {
            case "EnrollDevice":
            case "UpdateDevice":
                if (deviceId.isEmpty()) return result("Failed", "No device id", null);
                if (device == null) {
                    if (endpoint.equals("UpdateDevice")) return result("Failed", "Device is not enrolled", null);
                    device = new Device(deviceId);
                    devices.put(deviceId, device);
                }
                device.networkId = networkId;
                device.deviceInfo = req.optJSONObject("DeviceInfo");
                return result("OK", endpoint.equals("EnrollDevice") ? "Device enrolled" : "Device updated", network.name);
            case "GetSettings":
                return new JSONObject(network.settings.toString()).put("TaskId", req.optString("TaskId")).toString();
            case "GetManagedApps":
                return new JSONObject().put("TaskId", req.optString("TaskId"))
                        .put("Apps", network.settings.optJSONArray("Apps") != null
                                ? network.settings.optJSONArray("Apps") : new JSONArray()).toString();
            case "GetAppPermissions": {
                String pkg = req.has("PackageName") ? req.getString("PackageName") : req.optString("AppId");
                JSONObject perms = network.appPermissions.get(pkg.replace("app:", ""));
                return perms != null ? perms.toString() : result("Failed", "No permissions for " + pkg, null);
            }
            case "GetAfwAuthToken":
                if (device == null) return result("Failed", "Device is not enrolled", null);
                if (device.afwToken == null) device.afwToken = UUID.randomUUID().toString();
                return result("OK", device.afwToken, null);
            case "UpdateMDMTaskStatus":
                taskStatuses.put(req.optString("TaskId"), req);
                return "OK";
            default:
                break;
        }
        if (device == null) return result("Failed", "Device is not enrolled", null);
        switch (endpoint) {
            case "UpdatePushToken":
                device.pushToken = req.optString("RegID");
                device.androidId = req.optString("AndroidId");
                return "OK";
            case "UpdateLocation":
                device.locations.add(new double[]{Double.parseDouble(req.getString("Lat")),
                        Double.parseDouble(req.getString("Lang"))});
                return "OK";
            case "UpdateAppsInfo":
                device.appsInfo = req.optJSONArray("AppsInfo");
                return "OK";
            case "UpdateAssignedApps": {
                JSONArray names = req.optJSONArray("PackageNames");
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    if ("0".equals(req.optString("ActionType"))) device.assignedApps.remove(name);
                    else if (!device.assignedApps.contains(name)) device.assignedApps.add(name);
                }
                return "OK";
            }
            case "AllSet":
                return "OK";
            default:
                return result("Failed", "Unknown endpoint " + endpoint, null);
        }
    }
}
