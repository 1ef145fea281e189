/*
 * Local replacement of the app's HTTPS service, for runs and tests on this machine only. It serves
 * the paths the app calls from the small data files in stubs/server/data, over HTTPS on loopback
 * with a self-signed certificate made at start. It is also the licence authority and always
 * refuses: every account's licence has already ended, trial proofs and signed launches are
 * refused, and the update catalog it signs with its own key made at start, which the app does not
 * trust. Notices and withdraw commands it signs with the project's notice key, whose private half
 * is data/notice-key.pem and whose public half the app pins in SignatureVerifier.
 */
package neonhub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplacementServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 86_400L;

    /** Sessions by token: the account's lowercase user name and the session's end, in seconds. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final Map<String, String> trialChallenges = new HashMap<>();
    private final File data;
    private final KeyPair ownKey;

    private ReplacementServer(File data) throws Exception {
        this.data = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        ownKey = generator.generateKeyPair();
    }

    /** Starts the server once per JVM and returns its origin, also set as neonhub.service.origin. */
    public static synchronized String start() throws Exception {
        String running = System.getProperty("neonhub.service.origin");
        if (running != null) return running;
        File dir = dataDir();
        File keys = File.createTempFile("replacement-server", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "replacement")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        char[] pass = "replacement".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate certificate = store.getCertificate("server");
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientTrust = SSLContext.getInstance("TLS");
        clientTrust.init(null, tmf.getTrustManagers(), null);
        // Kept beside the origin, so each test sandbox that loads this class again finds both.
        System.getProperties().put("neonhub.server.trust", clientTrust);

        ReplacementServer service = new ReplacementServer(dir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "replacement-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", service::handle);
        server.start();
        String origin = "https://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("neonhub.service.origin", origin);
        return origin;
    }

    /** Trusts only this server's certificate; runs and tests install it, the app never does. */
    public static SSLContext clientTrust() {
        return (SSLContext) System.getProperties().get("neonhub.server.trust");
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject request = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (path.matches("/v3/app/[0-9a-f]{64}\\.apk")) {
                body = download(path.substring(8, 72));
                type = "application/vnd.android.package-archive";
            } else {
                body = route(path, request, exchange).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = ("{\"error\":\"" + refusal.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 400;
            body = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(String path, JSONObject request, HttpExchange exchange) throws Exception {
        switch (path) {
            case "/v3/account/login": return login(request);
            case "/v3/account/status": return accountState(session(exchange), false);
            case "/v3/account/logout":
                synchronized (sessions) {
                    sessions.remove(token(exchange));
                }
                return new JSONObject().put("ok", true);
            case "/v3/app/storefront": return read("storefront.json");
            case "/v3/app/update": return update();
            case "/v3/app/trial-proof": return trial(request);
            case "/v3/device/state": return new JSONObject().put("blocked", blockedDevices().contains(hardware(exchange)));
            case "/v3/device/violation":
            case "/v3/device/report":
                blockDevice(hardware(exchange));
                return new JSONObject().put("ok", true);
            case "/v3/device/diagnostic":
                return new JSONObject().put("ok", true);
            case "/v3/host/challenge":
                session(exchange);
                return new JSONObject().put("existing", request.getString("public_key").length() > 0)
                        .put("expires_at", now() + 300).put("nonce", base64Url(randomBytes(32)));
            case "/v3/host/complete":
                session(exchange);
                // No attestation root is held here, so no host key is ever accepted.
                throw new Refusal(403, "existing_host_required");
            case "/v3/host/confirmation": return confirmation(session(exchange), request);
            case "/v3/notices": return notices(session(exchange));
            case "/v3/notices/ack":
                session(exchange);
                // An acknowledgement must name the notice and the event; it is answered, not kept.
                return new JSONObject().put("ok", true).put("id", request.getString("id")).put("event", request.getString("event"));
            case "/v3/notices/image": return image(session(exchange), request);
            case "/v3/store/v4/launch/begin":
                session(exchange);
                // The licence authority signs no launch: every licence here has ended.
                throw new Refusal(403, "license_expired");
            default:
                if (path.matches("/v3/store/v4/launch/[0-9a-f]{32}/(complete|module|start|close)")) {
                    session(exchange);
                    throw new Refusal(404, "launch_not_found");
                }
                throw new Refusal(404, "not_found");
        }
    }

    private JSONObject login(JSONObject request) throws Exception {
        String user = request.getString("username").trim().toLowerCase();
        JSONObject account = read("accounts.json").optJSONObject(user);
        if (account == null || !account.getString("password").equals(request.getString("password"))) {
            throw new Refusal(401, "LOGIN_DENIED");
        }
        byte[] tokenBytes = randomBytes(48);
        String token = base64Url(tokenBytes);
        long expires = now() + DAY;
        synchronized (sessions) {
            sessions.put(token, new Object[] {user, expires});
        }
        return accountState(new Object[] {user, expires}, true).put("accessToken", token)
                .put("issued", now()).put("username", user)
                .put("identityOnly", true).put("runtimeReady", false);
    }

    /** The account's fields as login and status answer them; the licence is the account's, ended. */
    private JSONObject accountState(Object[] session, boolean login) throws Exception {
        JSONObject account = read("accounts.json").getJSONObject((String) session[0]);
        JSONObject answer = new JSONObject()
                .put("expires", (long) session[1])
                .put("serverTime", now())
                .put("licenseExpires", account.getLong("licenseEnded"))
                .put("deviceBlocked", false);
        for (String name : new String[] {"activator", "price", "category", "hostActivationVersion"}) {
            if (account.has(name)) answer.put(name, account.get(name));
        }
        return answer;
    }

    private Object[] session(HttpExchange exchange) throws Refusal {
        String token = token(exchange);
        Object[] session;
        synchronized (sessions) {
            session = sessions.get(token);
        }
        if (session == null) throw new Refusal(401, "unauthorized");
        if ((long) session[1] <= now()) throw new Refusal(401, "identity_session_expired");
        return session;
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String hardware(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-CBX-Hardware");
        return id == null ? "" : id;
    }

    private JSONObject trial(JSONObject request) throws Exception {
        if (request.getString("stage").equals("challenge")) {
            String id = hex(randomBytes(16));
            String nonce = base64Url(randomBytes(32));
            synchronized (trialChallenges) {
                trialChallenges.put(id, nonce);
            }
            return new JSONObject().put("id", id).put("nonce", nonce);
        }
        synchronized (trialChallenges) {
            if (trialChallenges.remove(request.getString("id")) == null) throw new Refusal(404, "trial_rate_limited");
        }
        // The licence authority grants no trial.
        throw new Refusal(403, "trial_disabled");
    }

    private JSONObject confirmation(Object[] session, JSONObject request) throws Exception {
        JSONObject ticket = read("tickets.json").optJSONObject(request.getString("id"));
        if (ticket == null || !ticket.getString("account").equals(session[0])) {
            throw new Refusal(404, "phone_confirmation_not_found");
        }
        String status = ticket.getLong("expires") <= now() ? "expired" : ticket.getString("status");
        return new JSONObject().put("expires", ticket.getLong("expires")).put("status", status);
    }

    private JSONObject notices(Object[] session) throws Exception {
        JSONObject source = read("notices.json");
        JSONArray notices = new JSONArray();
        JSONArray items = source.getJSONArray("notices");
        for (int i = 0; i < items.length(); i++) {
            notices.put(signed(items.getJSONObject(i)));
        }
        JSONArray withdrawn = new JSONArray();
        JSONArray ids = source.getJSONArray("withdrawn");
        for (int i = 0; i < ids.length(); i++) {
            withdrawn.put(signed(new JSONObject().put("v", 1).put("op", "withdraw").put("id", ids.getString(i))));
        }
        return new JSONObject().put("notices", notices).put("withdrawn", withdrawn).put("topics", source.getJSONArray("topics"));
    }

    private JSONObject image(Object[] session, JSONObject request) throws Exception {
        String hash = request.getString("image");
        File file = new File(data, "images/" + hash + ".png");
        if (!hash.matches("[0-9a-f]{64}") || !file.isFile()) throw new Refusal(404, "not_found");
        return new JSONObject().put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
    }

    /** The catalog of data/update.json, with the served file's size and SHA-256, under this server's own signature. */
    private JSONObject update() throws Exception {
        JSONObject catalog = read("update.json");
        byte[] apk = Files.readAllBytes(new File(data, catalog.getString("file")).toPath());
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        catalog.remove("file");
        catalog.put("sha256", hash).put("sizeBytes", apk.length).put("issued", now())
                .put("expires", now() + DAY).put("downloadUrl", "/v3/app/" + hash + ".apk");
        byte[] payload = catalog.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("algorithm", "ES256-DER").put("keyId", "cbx-v3-catalog-1")
                .put("payload", base64Url(payload)).put("signature", base64Url(sign(ownKey.getPrivate(), "EXAMPLE.app-update.v3\0", payload)));
    }

    private byte[] download(String hash) throws Exception {
        byte[] apk = Files.readAllBytes(new File(data, read("update.json").getString("file")).toPath());
        if (!hex(MessageDigest.getInstance("SHA-256").digest(apk)).equals(hash)) throw new Refusal(404, "not_found");
        return apk;
    }

    private static File dataDir() {
        return new File(System.getProperty("neonhub.server.data", "stubs/server/data"));
    }

    /** A notice or notice command as the app takes it: base64url payload "p" and its signature "s" by the notice key. */
    public static JSONObject signed(JSONObject payload) throws Exception {
        String pem = new String(Files.readAllBytes(new File(dataDir(), "notice-key.pem").toPath()), StandardCharsets.US_ASCII);
        PrivateKey noticeKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("p", base64Url(bytes)).put("s", base64Url(sign(noticeKey, "ALTALIN.notice.v1\0", bytes)));
    }

    private static byte[] sign(PrivateKey key, String domain, byte[] payload) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(domain.getBytes(StandardCharsets.US_ASCII));
        signature.update(payload);
        return signature.sign();
    }

    private synchronized List<String> blockedDevices() throws Exception {
        JSONArray array = read("devices.json").getJSONArray("blocked");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        return ids;
    }

    /** Records the device as blocked; the list lives in memory for the server's run. */
    private synchronized void blockDevice(String id) throws Exception {
        if (id.isEmpty()) return;
        JSONObject devices = read("devices.json");
        devices.getJSONArray("blocked").put(id);
        overrides.put("devices.json", devices.toString());
    }

    private final Map<String, String> overrides = new HashMap<>();

    private synchronized JSONObject read(String name) throws Exception {
        String text = overrides.get(name);
        if (text == null) text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
