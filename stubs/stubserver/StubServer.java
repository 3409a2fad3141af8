// Stand-in for the app's back end, which can't be had here: the ERP's SOAP services behind an API
// gateway, its document store IDM and its OAuth server. One HTTPS server on localhost answers what
// the app sends, from one in-memory store seeded from seed.json (see Store, Soap, Idm).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Paths (B = gateway base, T = tenant; any base and tenant are accepted):
 * POST /as/token; B/T/api/user/details; POST B/T/LN/c4ws/services/QualityInspection_WT and .../Company;
 * POST B/T/IDM/api/items/search; POST B/T/IDM/api/bc; GET B/T/IDM/api/items/{pid}/resource/stream.
 * Everything but the token endpoint needs "Authorization: Bearer" with a token issued here, else 401.
 */
public class StubServer {

    public static final String CLIENT_ID = "qi";
    public static final String CLIENT_SECRET = "secret";

    private final HttpsServer server;
    private final Store store = new Store();
    private final Soap soap = new Soap(store);
    private final Idm idm = new Idm(store);
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();

    private StubServer(int port, String keystorePath, String keystorePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, keystorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, String keystorePath, String keystorePassword) {
        try {
            StubServer stub = new StubServer(port, keystorePath, keystorePassword);
            stub.server.start();
            System.out.println("stub: listening on https://localhost:" + stub.getPort());
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The body of the last request of an operation: a SOAP operation's name ("Show", "Change",
     * "ResetResult", "Complete", "Process", "ReInspection", "List"), or "token", "userDetails",
     * "search", "upload"; null when none came.
     */
    public String lastRequest(String operation) {
        return lastRequests.get(operation);
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8443"));
        String keystore = args.length > 1 ? args[1] : System.getProperty("stub.keystore", "target/tls/server.p12");
        String password = args.length > 2 ? args[2] : "changeit";
        start(port, keystore, password);
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String op = "";
        int status;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/as/token")) {
                op = "token";
                lastRequests.put(op, body);
                status = token(ex, body);
            } else if (!authorized(ex)) {
                status = send(ex, 401, "application/json", "{\"error\":\"invalid_token\",\"error_description\":\"Bearer token missing or not issued by this server\"}");
            } else if (path.endsWith("/api/user/details")) {
                op = "userDetails";
                lastRequests.put(op, body);
                JsonObject user = new JsonObject();
                user.addProperty("UserName", store.data.user.userName);
                user.addProperty("UserGUID", store.data.user.userGuid);
                JsonObject answer = new JsonObject();
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                list.add(user);
                answer.add("UserDetailList", list);
                status = send(ex, 200, "application/json", answer.toString());
            } else if (path.endsWith("/LN/c4ws/services/QualityInspection_WT") || path.endsWith("/LN/c4ws/services/Company")) {
                Document doc;
                Element element;
                try {
                    doc = Soap.parse(body);
                    element = Soap.operation(doc);
                } catch (Exception e) {
                    doc = null;
                    element = null;
                }
                if (element == null) {
                    status = send(ex, 500, "text/xml", Soap.fault("The request is not a SOAP envelope with a body"));
                } else {
                    op = Soap.localName(element);
                    lastRequests.put(op, body);
                    try {
                        String answer = path.endsWith("/Company") ? soap.companyList(element) : soap.qualityInspection(doc, element);
                        status = send(ex, 200, "text/xml;charset=utf-8", answer);
                    } catch (Store.Fault f) {
                        status = send(ex, 500, "text/xml;charset=utf-8", Soap.fault(f.getMessage()));
                    }
                }
            } else if (path.endsWith("/IDM/api/items/search")) {
                op = "search";
                lastRequests.put(op, body);
                String base = "https://localhost:" + getPort() + path.substring(0, path.length() - "search".length());
                status = send(ex, 200, "application/json", idm.search(body, base));
            } else if (path.endsWith("/IDM/api/bc")) {
                op = "upload";
                lastRequests.put(op, body);
                status = send(ex, 200, "application/json", idm.upload(body));
            } else if (path.matches(".*/IDM/api/items/[^/]+/resource/stream")) {
                op = "stream";
                String pid = path.replaceFirst(".*/IDM/api/items/([^/]+)/resource/stream", "$1");
                Store.Document d = idm.document(pid);
                if (d == null) status = send(ex, 404, "application/json", "{\"error\":\"no document " + pid + "\"}");
                else status = send(ex, 200, d.mimetype, d.bytes);
            } else {
                status = send(ex, 404, "text/plain", "no such service: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/xml;charset=utf-8", Soap.fault("Stub server error: " + e));
        }
        System.out.println("stub: " + method + " " + path + (op.isEmpty() ? "" : " " + op) + " -> " + status);
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7).trim());
    }

    /** client_credentials (client qi/secret) or refresh_token grants; anything else is a 400. */
    private int token(HttpExchange ex, String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String grant = form.getOrDefault("grant_type", "");
        String error = null;
        if (!grant.equals("client_credentials") && !grant.equals("refresh_token")) error = "unsupported_grant_type";
        else if (form.containsKey("client_id") && (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))))
            error = "invalid_client";
        else if (grant.equals("client_credentials") && !form.containsKey("client_id")) error = "invalid_client";
        else if (grant.equals("refresh_token") && !refreshTokens.remove(form.getOrDefault("refresh_token", ""))) error = "invalid_grant";
        if (error != null) return send(ex, 400, "application/json", "{\"error\":\"" + error + "\"}");
        JsonObject answer = new JsonObject();
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        // The id_token here is an opaque random string; an OpenID Connect server returns a signed
        // JWT in this field, so nothing in this stub's id_token can be decoded or verified.
        answer.addProperty("id_token", "id-" + UUID.randomUUID());
        answer.addProperty("token_type", "Bearer");
        // The stub reports a lifetime of 3600 seconds but never expires anything: an issued access
        // token stays in accessTokens and is accepted until the server stops. Under OAuth 2.0, a
        // token stops being valid once expires_in seconds have passed.
        answer.addProperty("expires_in", 3600);
        return send(ex, 200, "application/json", answer.toString());
    }

    private static int send(HttpExchange ex, int status, String type, String body) {
        return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
        return status;
    }
}
