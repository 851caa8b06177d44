// Stand-in for the print service's API server (the real one cannot be had here): users, tokens,
// printers, networks, nearby locations, terms, plans, credits, encrypted document upload and the
// external object upload, kept in memory and seeded from seed.json beside this class.
package com.pelrinex.stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The print service's API as BreezyClient calls it, served under the path of the base URL
 * (e.g. http://localhost:18080/api). Each {@link #start(String)} begins with fresh state from the
 * seed and fresh RSA key pairs. The external upload target of the seeded printers (an S3-style
 * object store) is served by {@link ObjectStore} on the port after the API's.
 */
public class StubApiServer {

    private static final String PRINT_KEY_ID = "re-print-1";
    private static final String FAX_KEY_ID = "re-fax-1";

    private static final int AUTHENTICATION = 1;
    private static final int AUTHORIZATION = 2;
    private static final int VALIDATION = 3;
    private static final int UNKNOWN = 4;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Gson gson = new GsonBuilder().create();
    private final SecureRandom random = new SecureRandom();

    private final String basePath;
    private HttpServer httpServer;
    private ExecutorService executor;
    private ObjectStore objectStore;

    // Catalog (from the seed, not changed by calls).
    private final Set<String> clients = new HashSet<String>();
    private final Set<String> mdmAuthKeys = new HashSet<String>();
    private JsonObject newUserDefaults;
    private final Map<Integer, JsonObject> printers = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> partnerEndpoints = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> locations = new LinkedHashMap<Integer, JsonObject>();
    private final List<Integer> nearbyLocationIds = new ArrayList<Integer>();
    private final Map<Integer, JsonObject> networks = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, String> terms = new LinkedHashMap<Integer, String>();
    private final Map<Integer, JsonObject> paymentPlans = new LinkedHashMap<Integer, JsonObject>();
    private final List<JsonObject> pageCreditGoods = new ArrayList<JsonObject>();
    private int faxMinDigits;

    // State.
    private final List<User> users = new ArrayList<User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final List<Document> documents = new ArrayList<Document>();
    private final List<Mail> mails = new ArrayList<Mail>();
    private final Map<String, KeyPair> keys = new HashMap<String, KeyPair>();
    private int nextDocumentId = 1;

    private StubApiServer(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Starts a server with fresh seeded state, bound to the host and port of baseUrl and serving
     * under its path.
     */
    public static StubApiServer start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        StubApiServer server = new StubApiServer(path);
        server.loadSeed();
        server.generateKeys();

        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), port), 0);
        server.httpServer.createContext(path.isEmpty() ? "/" : path, server::handle);
        server.httpServer.setExecutor(server.executor);
        server.httpServer.start();

        // The external upload target listens on the port after the API's, on the same host.
        String storeUrl = uri.getScheme() + "://" + uri.getHost() + ":" + (port + 1) + "/s3";
        for (JsonObject printer : server.printers.values()) {
            JsonObject settings = printer.getAsJsonObject("upload_settings");
            if (settings != null && settings.has("external_base_url")) {
                settings.addProperty("external_base_url", storeUrl);
            }
        }
        try {
            server.objectStore = new ObjectStore(server, URI.create(storeUrl), server.executor);
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (objectStore != null) {
            objectStore.close();
            objectStore = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Accessors for tests.

    /** The documents received so far, oldest first. */
    public synchronized List<Document> getDocuments() {
        return new ArrayList<Document>(documents);
    }

    /** The user with this email (case-insensitive), or null. */
    public synchronized User getUser(String email) {
        return findUser(email);
    }

    /** Mails the server has sent (install instructions, password resets), oldest first. */
    public synchronized List<Mail> getMails() {
        return new ArrayList<Mail>(mails);
    }

    /** A document received by POST /document. */
    public static class Document {
        private final int id;
        final String userEmail;
        private final String friendlyName;
        private final int endpointId;
        private final String faxNumber;
        private final byte[] bytes;
        private final int copies;
        private final boolean useColor;
        private final boolean useDuplex;
        private final boolean useCoverSheet;
        private final boolean landscape;
        private final String releaseCode;
        final int pageCount;
        private final int acceptedTermsId;
        final String rawFriendlyName;
        final String state;
        final int stateId;
        final Instant createdAt;

        Document(int id, String userEmail, String rawFriendlyName, String friendlyName,
                 int endpointId, String faxNumber, byte[] bytes, int copies, boolean useColor, boolean useDuplex,
                 boolean useCoverSheet, boolean landscape, String releaseCode, int pageCount,
                 int acceptedTermsId, int stateId, String state, Instant createdAt) {
            this.id = id;
            this.userEmail = userEmail;
            this.rawFriendlyName = rawFriendlyName;
            this.friendlyName = friendlyName;
            this.endpointId = endpointId;
            this.faxNumber = faxNumber;
            this.bytes = bytes;
            this.copies = copies;
            this.useColor = useColor;
            this.useDuplex = useDuplex;
            this.useCoverSheet = useCoverSheet;
            this.landscape = landscape;
            this.releaseCode = releaseCode;
            this.pageCount = pageCount;
            this.acceptedTermsId = acceptedTermsId;
            this.stateId = stateId;
            this.state = state;
            this.createdAt = createdAt;
        }

        public int getId() { return id; }
        /** The friendly_name as the app meant it (URL-decoded). */
        public String getName() { return friendlyName; }
        /** The printer or partner endpoint id; 0 for a fax. */
        public int getEndpointId() { return endpointId; }
        /** The fax number's digits (with a leading + when given); null for a print. */
        public String getFaxNumber() { return faxNumber; }
        /** The decrypted document. */
        public byte[] getBytes() { return bytes.clone(); }
        public int getCopies() { return copies; }
        public boolean getUseColor() { return useColor; }
        public boolean getUseDuplex() { return useDuplex; }
        public boolean getUseCoverSheet() { return useCoverSheet; }
        public boolean getLandscape() { return landscape; }
        /** The release code given out for a printer that needs one, else null. */
        public String getReleaseCode() { return releaseCode; }
        public int getAcceptedTermsId() { return acceptedTermsId; }
    }

    /** A user account. Read it through the server's lock (getters are synchronized on it). */
    public class User {
        private String email;
        private String password;
        private String firstname;
        private String lastname;
        private int pageCredits;
        private int paymentPlanId;
        private JsonObject printMethodSettings;
        private final List<Integer> printerIds = new ArrayList<Integer>();
        private final Set<Integer> networkIds = new LinkedHashSet<Integer>();
        /** Terms of service the user accepted with "do not show again". */
        private final Set<Integer> termsNotShown = new HashSet<Integer>();

        public String getFirstname() { synchronized (StubApiServer.this) { return firstname; } }
        public boolean checkPassword(String value) { synchronized (StubApiServer.this) { return password.equals(value); } }
        public int getPageCredits() { synchronized (StubApiServer.this) { return pageCredits; } }
        public int getPaymentPlanId() { synchronized (StubApiServer.this) { return paymentPlanId; } }
    }

    /** A mail the server sent: kind is "install_now" or "reset_password". */
    public static class Mail {
        private final String to;
        private final String kind;

        Mail(String to, String kind) {
            this.to = to;
            this.kind = kind;
        }

        public String getTo() { return to; }
        public String getKind() { return kind; }
    }

    // ------------------------------------------------------------------------------------------
    // Seed and keys.

    private void loadSeed() throws IOException {
        InputStream in = StubApiServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json not found on the class path next to StubApiServer");
        }
        JsonObject seed;
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }

        for (JsonElement e : seed.getAsJsonArray("clients")) {
            JsonObject c = e.getAsJsonObject();
            clients.add(c.get("client_id").getAsString() + "\n" + c.get("client_secret").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("mdm_auth_keys")) {
            mdmAuthKeys.add(e.getAsString());
        }
        newUserDefaults = seed.getAsJsonObject("new_user");
        for (JsonElement e : seed.getAsJsonArray("printers")) {
            printers.put(e.getAsJsonObject().get("printer_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("partner_endpoints")) {
            partnerEndpoints.put(e.getAsJsonObject().get("partner_endpoint_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            locations.put(e.getAsJsonObject().get("location_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("nearby_location_ids")) {
            nearbyLocationIds.add(e.getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("networks")) {
            networks.put(e.getAsJsonObject().get("network_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("terms")) {
            JsonObject t = e.getAsJsonObject();
            terms.put(t.get("terms_of_service_id").getAsInt(), t.get("terms").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("payment_plans")) {
            paymentPlans.put(e.getAsJsonObject().get("payment_plan_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("page_credit_goods")) {
            pageCreditGoods.add(e.getAsJsonObject());
        }
        faxMinDigits = seed.getAsJsonObject("fax").get("min_digits").getAsInt();

        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.email = u.get("email").getAsString();
            user.password = u.get("password").getAsString();
            user.firstname = u.get("firstname").getAsString();
            user.lastname = u.get("lastname").getAsString();
            user.pageCredits = u.get("page_credits").getAsInt();
            user.paymentPlanId = u.get("payment_plan_id").getAsInt();
            user.printMethodSettings = u.getAsJsonObject("print_method_selection_settings").deepCopy();
            for (JsonElement p : u.getAsJsonArray("printer_ids")) {
                user.printerIds.add(p.getAsInt());
            }
            for (JsonElement n : u.getAsJsonArray("network_ids")) {
                user.networkIds.add(n.getAsInt());
            }
            users.add(user);
        }
    }

    private void generateKeys() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            keys.put(PRINT_KEY_ID, generator.generateKeyPair());
            keys.put(FAX_KEY_ID, generator.generateKeyPair());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP.

    /** An API error: answered with its status and {error_code, error_description, validation_errors}. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String parameter;

        ApiError(int status, int code, String description, String parameter) {
            super(description);
            this.status = status;
            this.code = code;
            this.parameter = parameter;
        }
    }

    private static ApiError invalid(String parameter, String description) {
        return new ApiError(400, VALIDATION, "Validation failed", parameter + "\n" + description);
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, UNKNOWN, what + " not found", null);
    }

    /** A request: method, path under the base path, decoded and raw query values, body. */
    private static class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<String, String>();
        final Map<String, String> rawQuery = new HashMap<String, String>();
        byte[] body;

        String param(String name) {
            return query.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() throws ApiError {
            try {
                JsonElement e = JsonParser.parseString(bodyText());
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException ex) {
                throw new ApiError(400, VALIDATION, "The request body is not JSON", null);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            request.path = path.substring(Math.min(basePath.length(), path.length()));
            parseQuery(exchange.getRequestURI().getRawQuery(), request);
            request.body = exchange.getRequestBody().readAllBytes();

            String response;
            try {
                response = route(request);
            } catch (ApiError error) {
                sendError(exchange, error);
                return;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                sendError(exchange, new ApiError(500, UNKNOWN, "Internal error: " + ex, null));
                return;
            }
            if (response == null) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendError(HttpExchange exchange, ApiError error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_code", error.code);
        body.addProperty("error_description", error.getMessage());
        if (error.parameter != null) {
            String[] parts = error.parameter.split("\n", 2);
            JsonObject v = new JsonObject();
            v.addProperty("parameter_name", parts[0]);
            v.addProperty("description", parts[1]);
            JsonArray list = new JsonArray();
            list.add(v);
            body.add("validation_errors", list);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(error.status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void parseQuery(String rawQuery, Request request) {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            request.rawQuery.put(name, value);
            try {
                request.query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                request.query.put(name, value);
            }
        }
    }

    private String route(Request r) throws ApiError {
        String p = r.path;
        String m = r.method;
        Matcher tos = Pattern.compile("^/terms_of_service/(-?\\d+)$").matcher(p);
        Matcher key = Pattern.compile("^/endpoint/(-?\\d+)/public_key$").matcher(p);

        if (p.equals("/user/auth")) {
            requireMethod(m, "POST");
            return authenticate(r);
        } else if (p.equals("/user/auth_sso")) {
            requireMethod(m, "POST");
            return authenticateSso(r);
        } else if (p.equals("/user")) {
            if (m.equals("POST")) {
                return createUser(r);
            } else if (m.equals("GET")) {
                return getUser(r);
            } else if (m.equals("PUT")) {
                return updateUser(r);
            }
            throw new ApiError(405, UNKNOWN, "Method not allowed", null);
        } else if (p.equals("/user/reset_password")) {
            requireMethod(m, "POST");
            return resetPassword(r);
        } else if (p.equals("/user/send_install_now_email")) {
            requireMethod(m, "GET");
            return sendInstallNowEmail(r);
        } else if (p.equals("/user/join_network")) {
            requireMethod(m, "GET");
            return joinNetwork(r);
        } else if (p.equals("/user/documents")) {
            requireMethod(m, "GET");
            return recentDocuments(r);
        } else if (p.equals("/printers")) {
            requireMethod(m, "GET");
            return userPrinters(r);
        } else if (p.equals("/search_endpoints")) {
            requireMethod(m, "GET");
            return searchEndpoints(r);
        } else if (p.equals("/search_locations")) {
            requireMethod(m, "GET");
            return searchLocations(r);
        } else if (tos.matches()) {
            requireMethod(m, "GET");
            return termsOfService(r, Integer.parseInt(tos.group(1)));
        } else if (p.equals("/payment_plan")) {
            requireMethod(m, "GET");
            return paymentPlans(r);
        } else if (p.equals("/page_credit_goods")) {
            requireMethod(m, "GET");
            return pageCreditGoods(r);
        } else if (p.equals("/user/add_page_credits")) {
            requireMethod(m, "GET");
            return addPageCredits(r);
        } else if (p.equals("/user/payment_plan/update")) {
            requireMethod(m, "GET");
            return updatePaymentPlan(r);
        } else if (key.matches()) {
            requireMethod(m, "GET");
            return endpointPublicKey(r, Integer.parseInt(key.group(1)));
        } else if (p.equals("/fax_public_key")) {
            requireMethod(m, "GET");
            return faxPublicKey(r);
        } else if (p.equals("/document")) {
            requireMethod(m, "POST");
            return createDocument(r);
        }
        throw notFound("Resource " + p);
    }

    private static void requireMethod(String method, String expected) throws ApiError {
        if (!method.equals(expected)) {
            throw new ApiError(405, UNKNOWN, "Method not allowed", null);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Users and tokens.

    private User findUser(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private User requireUser(Request r) throws ApiError {
        String token = r.param("oauth_token");
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new ApiError(401, AUTHORIZATION, "The access token is missing or not valid", null);
        }
        return user;
    }

    private void requireClient(JsonObject body) throws ApiError {
        if (!clients.contains(str(body, "client_id") + "\n" + str(body, "client_secret"))) {
            throw new ApiError(401, AUTHENTICATION, "Unknown client", null);
        }
    }

    private String issueToken(User user) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, user);
        return token;
    }

    private String tokenResponse(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        return gson.toJson(o);
    }

    private synchronized String authenticate(Request r) throws ApiError {
        JsonObject body = r.json();
        requireClient(body);
        if (!"password".equals(str(body, "grant_type"))) {
            throw invalid("grant_type", "must be password");
        }
        User user = findUser(str(body, "username"));
        if (user == null || !user.password.equals(str(body, "password"))) {
            throw new ApiError(401, AUTHENTICATION, "The email or password is not correct", null);
        }
        return tokenResponse(issueToken(user));
    }

    private synchronized String authenticateSso(Request r) throws ApiError {
        JsonObject body = r.json();
        requireClient(body);
        if (!"sso".equals(str(body, "grant_type"))) {
            throw invalid("grant_type", "must be sso");
        }
        String mdmKey = str(body, "mdmauthkey");
        if (mdmKey == null || !mdmAuthKeys.contains(mdmKey)) {
            throw new ApiError(401, AUTHENTICATION, "The MDM authorization key is not valid", null);
        }
        User user = findUser(str(body, "username"));
        if (user == null) {
            throw new ApiError(401, AUTHENTICATION, "No account for this email", null);
        }
        return tokenResponse(issueToken(user));
    }

    private synchronized String createUser(Request r) throws ApiError {
        JsonObject body = r.json();
        requireClient(body);
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw invalid("email", "is not a valid email address");
        }
        if (password == null || password.length() < 6) {
            throw invalid("password", "must be at least 6 characters");
        }
        if (findUser(email) != null) {
            throw invalid("email", "is already taken");
        }
        User user = new User();
        user.email = email.trim();
        user.password = password;
        user.firstname = "";
        user.lastname = "";
        user.pageCredits = newUserDefaults.get("page_credits").getAsInt();
        user.paymentPlanId = newUserDefaults.get("payment_plan_id").getAsInt();
        user.printMethodSettings = newUserDefaults.getAsJsonObject("print_method_selection_settings").deepCopy();
        users.add(user);
        return tokenResponse(issueToken(user));
    }

    private synchronized String getUser(Request r) throws ApiError {
        User user = requireUser(r);
        JsonObject o = new JsonObject();
        o.addProperty("firstname", user.firstname);
        o.addProperty("lastname", user.lastname);
        o.addProperty("email", user.email);
        o.addProperty("page_credits", user.pageCredits);
        o.add("payment_plan", paymentPlans.get(user.paymentPlanId).deepCopy());
        o.add("print_method_selection_settings", user.printMethodSettings.deepCopy());
        return gson.toJson(o);
    }

    private synchronized String updateUser(Request r) throws ApiError {
        User user = requireUser(r);
        JsonObject body = r.json();
        String email = str(body, "email");
        String password = str(body, "password");
        if (email != null) {
            if (!EMAIL.matcher(email.trim()).matches()) {
                throw invalid("email", "is not a valid email address");
            }
            User other = findUser(email);
            if (other != null && other != user) {
                throw invalid("email", "is already taken");
            }
        }
        if (password != null && password.length() < 6) {
            throw invalid("password", "must be at least 6 characters");
        }
        if (str(body, "firstname") != null) {
            user.firstname = str(body, "firstname");
        }
        if (str(body, "lastname") != null) {
            user.lastname = str(body, "lastname");
        }
        if (email != null) {
            user.email = email.trim();
        }
        if (password != null) {
            user.password = password;
        }
        return null;
    }

    private synchronized String resetPassword(Request r) throws ApiError {
        JsonObject body = r.json();
        requireClient(body);
        User user = findUser(str(body, "email"));
        if (user == null) {
            throw invalid("email", "has no account");
        }
        mails.add(new Mail(user.email, "reset_password"));
        return null;
    }

    private synchronized String sendInstallNowEmail(Request r) throws ApiError {
        User user = requireUser(r);
        mails.add(new Mail(user.email, "install_now"));
        return null;
    }

    private synchronized String joinNetwork(Request r) throws ApiError {
        User user = requireUser(r);
        String code = r.param("network_invitation_code");
        for (JsonObject network : networks.values()) {
            if (code != null && network.get("invitation_code").getAsString().equalsIgnoreCase(code.trim())) {
                user.networkIds.add(network.get("network_id").getAsInt());
                return null;
            }
        }
        throw invalid("network_invitation_code", "is not a valid invitation code");
    }

    // ------------------------------------------------------------------------------------------
    // Printers, networks, locations, terms.

    private static final Set<String> PRIVATE_FIELDS = new HashSet<String>(java.util.Arrays.asList(
            "upload_settings", "printer_ids", "partner_endpoint_ids", "location_ids", "invitation_code", "mdm_group"));

    private static JsonObject publicCopy(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!PRIVATE_FIELDS.contains(e.getKey())) {
                copy.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return copy;
    }

    /** A location as this user sees it: without terms the user asked not to be shown again. */
    private JsonObject locationJson(User user, JsonObject location) {
        JsonObject o = publicCopy(location);
        if (user.termsNotShown.contains(location.get("terms_of_service_id").getAsInt())) {
            o.addProperty("terms_of_service_id", 0);
        }
        JsonArray ps = new JsonArray();
        for (JsonElement id : location.getAsJsonArray("printer_ids")) {
            ps.add(publicCopy(printers.get(id.getAsInt())));
        }
        o.add("printers", ps);
        JsonArray pes = new JsonArray();
        for (JsonElement id : location.getAsJsonArray("partner_endpoint_ids")) {
            pes.add(publicCopy(partnerEndpoints.get(id.getAsInt())));
        }
        o.add("partner_endpoints", pes);
        return o;
    }

    private JsonArray ownPrinters(User user) {
        JsonArray list = new JsonArray();
        for (int id : user.printerIds) {
            list.add(publicCopy(printers.get(id)));
        }
        return list;
    }

    private synchronized String userPrinters(Request r) throws ApiError {
        return gson.toJson(ownPrinters(requireUser(r)));
    }

    /**
     * [own printers, networks]. Without mdmgroup the networks are those the user joined; with it,
     * the networks of that MDM group.
     */
    private synchronized String searchEndpoints(Request r) throws ApiError {
        User user = requireUser(r);
        String mdmGroup = r.param("mdmgroup");
        JsonArray list = new JsonArray();
        if (bool(r, "include_network_endpoints")) {
            for (JsonObject network : networks.values()) {
                boolean visible = mdmGroup != null && !mdmGroup.isEmpty()
                        ? mdmGroup.equalsIgnoreCase(network.get("mdm_group").getAsString())
                        : user.networkIds.contains(network.get("network_id").getAsInt());
                if (!visible) {
                    continue;
                }
                JsonObject o = publicCopy(network);
                JsonArray ls = new JsonArray();
                for (JsonElement id : network.getAsJsonArray("location_ids")) {
                    ls.add(locationJson(user, locations.get(id.getAsInt())));
                }
                o.add("locations", ls);
                list.add(o);
            }
        }
        JsonArray result = new JsonArray();
        result.add(ownPrinters(user));
        result.add(list);
        return gson.toJson(result);
    }

    private synchronized String searchLocations(Request r) throws ApiError {
        User user = requireUser(r);
        double latitude = doubleParam(r, "latitude");
        double longitude = doubleParam(r, "longitude");
        double radius = doubleParam(r, "radius_meters");
        List<Object[]> found = new ArrayList<Object[]>();
        for (int id : nearbyLocationIds) {
            JsonObject location = locations.get(id);
            double d = distanceMeters(latitude, longitude,
                    location.get("address_latitude").getAsDouble(), location.get("address_longitude").getAsDouble());
            if (d <= radius) {
                found.add(new Object[] { d, location });
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JsonArray list = new JsonArray();
        for (Object[] f : found) {
            JsonObject o = locationJson(user, (JsonObject) f[1]);
            o.addProperty("distance_meters", String.valueOf(Math.round((Double) f[0])));
            list.add(o);
        }
        return gson.toJson(list);
    }

    /** Great-circle distance (haversine). */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private synchronized String termsOfService(Request r, int id) throws ApiError {
        requireUser(r);
        String text = terms.get(id);
        if (text == null) {
            throw notFound("Terms of service " + id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("terms_of_service_id", id);
        o.addProperty("terms", text);
        return gson.toJson(o);
    }

    // ------------------------------------------------------------------------------------------
    // Plans and credits.

    private synchronized String paymentPlans(Request r) throws ApiError {
        requireUser(r);
        JsonArray list = new JsonArray();
        for (JsonObject plan : paymentPlans.values()) {
            list.add(plan.deepCopy());
        }
        return gson.toJson(list);
    }

    private synchronized String pageCreditGoods(Request r) throws ApiError {
        requireUser(r);
        JsonArray list = new JsonArray();
        for (JsonObject good : pageCreditGoods) {
            list.add(good.deepCopy());
        }
        return gson.toJson(list);
    }

    /** The product id of the store receipt given with a purchase; refused when there is none. */
    private static String purchasedProduct(Request r) throws ApiError {
        String name = "google_play_receipt_data";
        try {
            String productId = str(JsonParser.parseString(r.param(name)).getAsJsonObject(), "productId");
            if (productId != null) {
                return productId;
            }
        } catch (RuntimeException e) {
            // no receipt, or not one
        }
        throw invalid(name, "is not a store receipt");
    }

    private synchronized String addPageCredits(Request r) throws ApiError {
        User user = requireUser(r);
        int credits = intParam(r, "add_page_credits");
        String productId = purchasedProduct(r);
        JsonObject good = null;
        for (JsonObject g : pageCreditGoods) {
            if (g.get("android_digital_good_id").getAsString().equals(productId)) {
                good = g;
            }
        }
        if (good == null) {
            throw invalid("google_play_receipt_data", "is not for a page credit product");
        }
        if (good.get("quantity").getAsInt() != credits) {
            throw invalid("add_page_credits", "does not match the purchased product");
        }
        user.pageCredits += credits;
        return null;
    }

    private synchronized String updatePaymentPlan(Request r) throws ApiError {
        User user = requireUser(r);
        int planId = intParam(r, "payment_plan_id");
        JsonObject plan = paymentPlans.get(planId);
        if (plan == null) {
            throw invalid("payment_plan_id", "is not a payment plan");
        }
        if (!plan.get("android_digital_good_id").getAsString().equals(purchasedProduct(r))) {
            throw invalid("google_play_receipt_data", "is not for this payment plan");
        }
        user.paymentPlanId = planId;
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Keys and documents.

    /** Where the endpoint is offered: the location holding it, or null for a user's own printer. */
    private JsonObject locationOf(int endpointId) {
        for (JsonObject location : locations.values()) {
            for (JsonElement id : location.getAsJsonArray("printer_ids")) {
                if (id.getAsInt() == endpointId) {
                    return location;
                }
            }
            for (JsonElement id : location.getAsJsonArray("partner_endpoint_ids")) {
                if (id.getAsInt() == endpointId) {
                    return location;
                }
            }
        }
        return null;
    }

    private JsonObject networkOf(JsonObject location) {
        int locationId = location.get("location_id").getAsInt();
        for (JsonObject network : networks.values()) {
            for (JsonElement id : network.getAsJsonArray("location_ids")) {
                if (id.getAsInt() == locationId) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * The endpoint (printer or partner endpoint) if this user may send to it: own printers, the
     * printers of public locations, and of networks the user joined or that an MDM group opens.
     */
    private JsonObject endpointFor(User user, int endpointId) throws ApiError {
        JsonObject endpoint = printers.containsKey(endpointId) ? printers.get(endpointId) : partnerEndpoints.get(endpointId);
        if (endpoint != null) {
            if (user.printerIds.contains(endpointId)) {
                return endpoint;
            }
            JsonObject location = locationOf(endpointId);
            if (location != null) {
                JsonObject network = networkOf(location);
                if (network == null || user.networkIds.contains(network.get("network_id").getAsInt())
                        || !network.get("mdm_group").getAsString().isEmpty()) {
                    return endpoint;
                }
            }
        }
        throw notFound("Endpoint " + endpointId);
    }

    private JsonObject uploadSettings(JsonObject endpoint, String keyId) {
        JsonObject settings = endpoint == null || endpoint.getAsJsonObject("upload_settings") == null
                ? new JsonObject() : endpoint.getAsJsonObject("upload_settings").deepCopy();
        for (String flag : new String[] { "obfuscatedocnameonmobile", "external_upload" }) {
            if (!settings.has(flag)) {
                settings.addProperty(flag, false);
            }
        }
        RSAPublicKey publicKey = (RSAPublicKey) keys.get(keyId).getPublic();
        settings.addProperty("public_key_modulus", Base64.getEncoder().encodeToString(unsigned(publicKey.getModulus())));
        settings.addProperty("public_key_exponent", Base64.getEncoder().encodeToString(unsigned(publicKey.getPublicExponent())));
        settings.addProperty("public_key_re_id", keyId);
        return settings;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private synchronized String endpointPublicKey(Request r, int endpointId) throws ApiError {
        User user = requireUser(r);
        return gson.toJson(uploadSettings(endpointFor(user, endpointId), PRINT_KEY_ID));
    }

    private synchronized String faxPublicKey(Request r) throws ApiError {
        User user = requireUser(r);
        if (!user.printMethodSettings.get("allow_fax").getAsBoolean()) {
            throw new ApiError(403, AUTHORIZATION, "Fax is not allowed for this account", null);
        }
        return gson.toJson(uploadSettings(null, FAX_KEY_ID));
    }

    private byte[] decryptDocument(Request r, byte[] encrypted) throws ApiError {
        KeyPair pair = keys.get(r.param("public_key_re_id"));
        if (pair == null) {
            throw invalid("public_key_re_id", "is not a known key");
        }
        byte[] key = rsaDecrypt(pair.getPrivate(), r.param("symmetric_key"), "symmetric_key");
        byte[] iv = rsaDecrypt(pair.getPrivate(), r.param("symmetric_iv"), "symmetric_iv");
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw invalid("symmetric_key", "is not an AES key");
        }
        if (iv.length != 16) {
            throw invalid("symmetric_iv", "is not a 16-byte IV");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw invalid("document", "does not decrypt with the given key and IV");
        }
    }

    private static byte[] rsaDecrypt(PrivateKey privateKey, String urlSafeBase64, String name) throws ApiError {
        if (urlSafeBase64 == null || urlSafeBase64.isEmpty()) {
            throw invalid(name, "is missing");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(Base64.getUrlDecoder().decode(urlSafeBase64));
        } catch (Exception e) {
            throw invalid(name, "does not decrypt with the server's private key");
        }
    }

    /** Pages of a PDF (its /Type /Page objects); 1 for anything else. */
    static int countPages(byte[] document) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(document, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (m.find()) {
            pages++;
        }
        return Math.max(1, pages);
    }

    private synchronized String createDocument(Request r) throws ApiError {
        User user = requireUser(r);
        String rawFax = r.rawQuery.get("adhoc_fax_number");
        boolean fax = rawFax != null && !rawFax.isEmpty();
        JsonObject endpoint = null;
        int endpointId = 0;
        String faxNumber = null;
        JsonObject plan = paymentPlans.get(user.paymentPlanId);

        if (fax) {
            if (!user.printMethodSettings.get("allow_fax").getAsBoolean()) {
                throw new ApiError(403, AUTHORIZATION, "Fax is not allowed for this account", null);
            }
            String digits = r.param("adhoc_fax_number").replaceAll("[^0-9]", "");
            boolean plus = rawFax.startsWith("+") || rawFax.startsWith("%2B");
            if (digits.length() < faxMinDigits) {
                throw invalid("adhoc_fax_number", "must have at least " + faxMinDigits + " digits");
            }
            faxNumber = (plus ? "+" : "") + digits;
        } else {
            endpointId = intParam(r, "endpoint_id");
            endpoint = endpointFor(user, endpointId);
        }

        // The location decides the charge; accepted terms are recorded with the document.
        JsonObject location = fax ? null : locationOf(endpointId);
        int acceptedTos = intParam(r, "accepted_terms_of_service_id", 0);

        // The encrypted document: the object uploaded to the external store for an endpoint whose
        // settings ask for that, else the request body.
        JsonObject settings = endpoint == null ? null : endpoint.getAsJsonObject("upload_settings");
        byte[] payload = r.body;
        if (settings != null && settings.has("external_upload_bucket_name")) {
            String s3Filename = r.param("s3_filename");
            payload = s3Filename == null ? null : objectStore.get(settings.get("external_upload_bucket_name").getAsString(), s3Filename);
            if (payload == null) {
                throw invalid("s3_filename", "no uploaded object with this name");
            }
        }
        boolean encrypted = bool(r, "encrypted");
        byte[] document = encrypted ? decryptDocument(r, payload) : payload;
        if (document.length == 0) {
            throw invalid("document", "is empty");
        }

        int pages = countPages(document);
        int charge;
        if (fax) {
            charge = plan.get("fax_credits_per_page").getAsInt() * pages;
        } else {
            charge = location != null && location.get("requires_payment").getAsBoolean()
                    ? plan.get("credits_per_document").getAsInt() : 0;
        }
        if (charge > user.pageCredits) {
            throw invalid("page_credits", "not enough page credits: " + charge + " needed, " + user.pageCredits + " left");
        }
        user.pageCredits -= charge;
        if (acceptedTos > 0 && bool(r, "do_not_show_terms_of_service_again")) {
            user.termsNotShown.add(acceptedTos);
        }

        boolean needsRelease = endpoint != null && endpoint.get("requires_release_code").getAsBoolean();
        String releaseCode = needsRelease ? String.format("%06d", random.nextInt(1000000)) : null;
        String rawName = r.rawQuery.containsKey("friendly_name") ? r.rawQuery.get("friendly_name") : "";
        Document d = new Document(nextDocumentId++, user.email, rawName,
                r.param("friendly_name") == null ? "" : r.param("friendly_name"),
                endpointId, faxNumber, document,
                intParam(r, "number_of_copies", 1),
                bool(r, "use_color"), bool(r, "use_duplex"), bool(r, "use_coversheet"), bool(r, "landscape"),
                releaseCode, pages, acceptedTos,
                needsRelease ? 2 : 1, needsRelease ? "Waiting for release" : "Queued",
                Instant.now().truncatedTo(ChronoUnit.SECONDS));
        documents.add(d);
        return null;
    }

    private synchronized String recentDocuments(Request r) throws ApiError {
        User user = requireUser(r);
        int skip = intParam(r, "skip", 0);
        int max = intParam(r, "max", 10);
        List<Document> mine = new ArrayList<Document>();
        for (Document d : documents) {
            if (d.userEmail.equalsIgnoreCase(user.email)) {
                mine.add(d);
            }
        }
        Collections.reverse(mine);
        JsonArray list = new JsonArray();
        for (int i = skip; i < mine.size() && i < skip + max; i++) {
            Document d = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("document_id", d.id);
            o.addProperty("page_count", d.pageCount);
            JsonObject state = new JsonObject();
            state.addProperty("id", d.stateId);
            state.addProperty("name", d.state);
            o.add("document_state", state);
            if (d.releaseCode != null) {
                o.addProperty("release_code", d.releaseCode);
            }
            // As given (URL-encoded): the app decodes it when it shows it.
            o.addProperty("friendly_name", d.rawFriendlyName);
            if (d.faxNumber != null) {
                o.addProperty("adhoc_fax_number", d.faxNumber);
            }
            o.addProperty("watermarked", false);
            o.addProperty("use_color", d.useColor);
            o.addProperty("use_duplex", d.useDuplex);
            o.addProperty("created_at", d.createdAt.toString());
            o.addProperty("endpoint_id", d.endpointId);
            list.add(o);
        }
        return gson.toJson(list);
    }

    /** Called by the object store: whether this access key may write to this bucket. */
    synchronized boolean mayUpload(String bucket, String accessKey) {
        for (JsonObject printer : printers.values()) {
            JsonObject s = printer.getAsJsonObject("upload_settings");
            if (s != null && s.has("external_upload_bucket_name")
                    && s.get("external_upload_bucket_name").getAsString().equals(bucket)
                    && s.get("external_upload_client_id").getAsString().equals(accessKey)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers.

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intParam(Request r, String name) throws ApiError {
        try {
            return Integer.parseInt(r.param(name).trim());
        } catch (RuntimeException e) {
            throw invalid(name, "must be a whole number");
        }
    }

    private static int intParam(Request r, String name, int absent) throws ApiError {
        return r.param(name) == null ? absent : intParam(r, name);
    }

    private static double doubleParam(Request r, String name) throws ApiError {
        try {
            double value = Double.parseDouble(r.param(name).trim());
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (RuntimeException e) {
            throw invalid(name, "must be a number");
        }
    }

    private static boolean bool(Request r, String name) {
        return "true".equalsIgnoreCase(r.param(name));
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static String md5Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
