// Stand-in for the site and sign-in server the app talks to, which can't be had here: HTTPS on a
// loopback port with the build's test certificate (target/stand-in.p12, or -Dstandin.keystore).
// Users, sessions, tokens and inboxes live in memory; whoever starts it sets the users and the
// surveys they are offered. See the README for running it by itself.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every path from one handler over loopback HTTPS: sessions from /login, an OpenID Connect
 * authorize and token flow, bearer-checked /api echoes, and a per-user survey inbox where a POST
 * removes the named survey. Its ID tokens are HS256-signed with a random per-run key. OpenID
 * Connect instead uses the client secret as the key for that algorithm, so no client can check
 * these signatures.
 */
public class SiteServer {
    private final HttpsServer server;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> offered = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final byte[] signingKey = new byte[32];

    public SiteServer(int port) throws Exception {
        new SecureRandom().nextBytes(signingKey);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void addUser(String username, String password) {
        users.put(username, new String[]{password, UUID.randomUUID().toString()});
        offered.put(username, new LinkedHashMap<>());
    }

    public void offerSurvey(String username, String surveyId, String name) {
        offered.get(username).put(surveyId, name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(body));
            String user = sessions.get(cookie(exchange));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            String base = getUrl();

            if (path.equals("/login")) {
                String[] account = users.get(String.valueOf(params.get("username")));
                if (account != null && account[0].equals(params.get("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, params.get("username"));
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                    send(exchange, 200, "OK");
                } else {
                    send(exchange, 200, "<Error>Authentication Failure</Error>");
                }
            } else if (path.endsWith("/.well-known/openid-configuration")) {
                JsonObject discovery = new JsonObject();
                discovery.addProperty("issuer", base + "/OAuth/");
                discovery.addProperty("authorization_endpoint", base + "/OAuth/connect/authorize");
                discovery.addProperty("token_endpoint", base + "/OAuth/connect/token");
                // No handler serves the jwks_uri path, so it gets the generic echo reply instead
                // of a key set.
                discovery.addProperty("jwks_uri", base + "/OAuth/jwks");
                discovery.add("response_types_supported", new Gson().toJsonTree(new String[]{"code", "token"}));
                discovery.add("subject_types_supported", new Gson().toJsonTree(new String[]{"public"}));
                discovery.add("id_token_signing_alg_values_supported", new Gson().toJsonTree(new String[]{"HS256"}));
                send(exchange, 200, discovery.toString());
            } else if (path.equals("/OAuth/connect/authorize")) {
                boolean implicit = "token".equals(params.get("response_type"));
                String answer;
                if (user == null) {
                    // With no session, every authorize request is answered with login_required.
                    // OpenID Connect gives that error only for prompt=none, and a real provider
                    // would show its sign-in page instead.
                    answer = (implicit ? "#" : "?") + "error=login_required";
                } else if (implicit) {
                    answer = "#access_token=" + issueToken(user) + "&token_type=Bearer&expires_in=3600";
                } else {
                    String code = UUID.randomUUID().toString();
                    codes.put(code, new String[]{user, params.get("nonce"), params.get("client_id")});
                    answer = "?code=" + code;
                }
                if (params.containsKey("state")) {
                    answer += "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + answer);
                send(exchange, 302, "");
            } else if (path.equals("/OAuth/connect/token")) {
                // Only the code's existence and single use are checked. Unlike OpenID Connect, the
                // client is not authenticated and redirect_uri is never compared with the one sent
                // to authorize.
                String[] grant = params.containsKey("code") ? codes.remove(params.get("code")) : null;
                if (grant == null) {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                JsonObject token = new JsonObject();
                token.addProperty("access_token", issueToken(grant[0]));
                token.addProperty("token_type", "Bearer");
                token.addProperty("expires_in", 3600);
                token.addProperty("id_token", idToken(base + "/OAuth/", grant));
                send(exchange, 200, token.toString());
            } else if (path.startsWith("/api/v1/") || path.startsWith("/api/v2/")) {
                send(exchange, bearer == null ? 401 : 200, echo(exchange, body));
            } else if (path.equals("/open/data.asp")) {
                String who = user != null ? user : bearer;
                if (who == null) {
                    send(exchange, 200, "{}");
                } else if (exchange.getRequestMethod().equals("POST")) {
                    boolean received = offered.get(who).remove(params.get("submit").trim()) != null;
                    send(exchange, received ? 200 : 409, received ? "OK" : "");
                } else {
                    send(exchange, 200, inbox(who));
                }
            } else {
                send(exchange, 200, echo(exchange, body));
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private String issueToken(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private String idToken(String issuer, String[] grant) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer);
        claims.addProperty("sub", users.get(grant[0])[1]);
        claims.addProperty("aud", grant[2]);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        claims.addProperty("nonce", grant[1]);
        claims.addProperty("preferred_username", grant[0]);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private String inbox(String user) {
        JsonObject details = new JsonObject();
        details.addProperty("fName", user);
        details.addProperty("login", user);
        details.addProperty("email", user + "@localhost");
        details.addProperty("language", "en");
        JsonArray surveys = new JsonArray();
        for (Map.Entry<String, String> offer : offered.get(user).entrySet()) {
            JsonObject survey = new JsonObject();
            survey.addProperty("surveyId", offer.getKey());
            survey.addProperty("name", offer.getValue());
            survey.addProperty("acceptanceRequired", "1");
            surveys.add(survey);
        }
        JsonObject inbox = new JsonObject();
        inbox.add("inboxDetails", details);
        inbox.add("surveys", surveys);
        return inbox.toString();
    }

    private static String echo(HttpExchange exchange, String body) {
        JsonObject echo = new JsonObject();
        echo.addProperty("method", exchange.getRequestMethod());
        echo.addProperty("path", exchange.getRequestURI().getPath());
        echo.add("headers", new Gson().toJsonTree(exchange.getRequestHeaders()));
        echo.addProperty("body", body);
        echo.addProperty("cookies", exchange.getRequestHeaders().getFirst("Cookie"));
        return echo.toString();
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith("SESSION=")) {
                    return cookie.substring("SESSION=".length());
                }
            }
        }
        return "";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.startsWith("{")) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, bytes.length == 0 || head ? -1 : bytes.length);
            if (!head) {
                exchange.getResponseBody().write(bytes);
            }
        } catch (Exception ignored) {
            // the client has gone
        } finally {
            exchange.close();
        }
    }

    /**
     * Arguments: a port, then users as name:password[:surveyId=name,...].
     */
    public static void main(String[] args) throws Exception {
        SiteServer server = new SiteServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 3);
            server.addUser(user[0], user[1]);
            if (user.length == 3) {
                for (String survey : user[2].split(",")) {
                    String[] offer = survey.split("=", 2);
                    server.offerSurvey(user[0], offer[0], offer[1]);
                }
            }
        }
        System.out.println("Stand-in site at " + server.getUrl());
    }
}
