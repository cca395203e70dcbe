// Stand-in for the app's backend, for tests and the start example.
package com.obbetix.messenger.android.backend;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, for tests and the start example: one HTTPS server on port 443
 * of the address in stubs/backend/hosts (127.0.0.1) that answers the chat API, the auth service,
 * the QR parser, the avatar images,
 * Cognito's GetCredentialsForIdentity and S3 put/get, for every host name in stubs/backend/hosts.
 * Seeded from stubs/backend/data.json; all state is in memory.
 */
public final class BackendServer {
    private static final Pattern CHAT_PATH = Pattern.compile("/v1/chat/([^/]+)/(.+)");
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/,\\s]+)/");
    /** Passwords and user names stay in the data file: they are never answered. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getName().equals("username") || f.getName().equals("password");
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();
    private static final Random RANDOM = new Random();

    private static HttpsServer server;
    private static Data data;
    private static final Map<String, String> smsInbox = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> awsTokens = new HashMap<>();
    private static final Set<String> accessKeys = new HashSet<>();
    private static final Map<String, byte[]> objects = new HashMap<>();
    private static final Map<String, String> objectTypes = new HashMap<>();
    private static boolean uploadsDenied;

    private BackendServer() { }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        reset();
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("target/backend.jks")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            // It listens on the address that the hosts file gives the app's host names.
            String address = Files.readAllLines(Paths.get("stubs/backend/hosts")).stream()
                    .filter(line -> !line.startsWith("#") && !line.isBlank()).findFirst().get().split("\\s+")[0];
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", BackendServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so a
            // daemon thread starts it and the server never keeps the JVM alive.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in cannot start", e);
        }
    }

    /** Restores the seed data and forgets codes, sessions, AWS credentials and stored objects. */
    public static synchronized void reset() {
        try (Reader in = new FileReader("stubs/backend/data.json", StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/backend/data.json", e);
        }
        for (Dealer dealer : data.dealers) {
            for (Team team : dealer.teams) {
                for (User user : team.dealerUsers) {
                    user.teamId = team.id;
                }
            }
        }
        smsInbox.clear();
        sessions.clear();
        awsTokens.clear();
        accessKeys.clear();
        objects.clear();
        objectTypes.clear();
        uploadsDenied = false;
    }

    /** The last verification code sent to this E.164 number, or null. */
    public static synchronized String lastSmsCode(String phoneNumber) {
        return smsInbox.get(phoneNumber);
    }

    /** While set, S3 refuses every PUT with 403 AccessDenied, as a bucket policy that denies writes. */
    public static synchronized void denyUploads(boolean denied) {
        uploadsDenied = denied;
    }

    /** Versions below this one are invalid; with mustFail the app is told to ask again. */
    public static synchronized void setMinimumVersion(String version, boolean mustFail) {
        data.minimumVersion = version;
        data.versionMustFail = mustFail;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange, exchange.getRequestBody().readAllBytes());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, map("success", false, "errorMessage", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.etag != null) {
            exchange.getResponseHeaders().set("ETag", reply.etag);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static synchronized Reply answer(HttpExchange exchange, byte[] body) {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        if (host.startsWith("cognito-identity.")) {
            return cognito(exchange, body);
        }
        if (host.endsWith(".amazonaws.com")) {
            return s3(exchange, host, path, body);
        }
        if (path.equals("/v1/auth/login")) {
            return authLogin(form(new String(body, StandardCharsets.UTF_8)));
        }
        Matcher matcher = CHAT_PATH.matcher(path);
        if (!matcher.matches()) {
            return json(404, map("success", false, "errorMessage", "no such endpoint " + path));
        }
        String op = matcher.group(2);
        if (op.startsWith("avatar_from_initials/")) {
            return avatar(op.substring("avatar_from_initials/".length()));
        }
        JsonElement parsed = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        JsonObject request = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        switch (op) {
            case "resend_phone_verification_code":
                return sendCode(str(request, "phoneNumber"));
            case "login":
                return matcher.group(1).equals("dealer_app") ? dealerLogin(exchange) : customerLogin(request);
            case "register":
                return register(request);
            case "verify":
                return verify(session(exchange), query.get("version"));
            case "parse_qr":
                Qr qr = data.qrCodes.get(str(request, "url"));
                return qr == null ? json(404, map("errorMessage", "unknown QR code")) : json(200, qr);
            default:
                break;
        }
        Session session = session(exchange);
        if (session == null) {
            return json(401, map("success", false, "errorMessage", "unknown access token"));
        }
        switch (op) {
            case "convert_to_dealer_twilio":
                return convert(session, str(request, "dealerUserIdmId"));
            case "save_details":
                return saveDetails(session, request);
            case "dealers":
                return dealers(session, str(request, "searchTerm"), str(request, "dealerId"));
            case "dealerusersformessagerequest":
                return dealerUsers(session, query.get("dealerId"), query.get("teamId"));
            case "linkdealer":
                return linkDealer(session, str(request, "dealerId"));
            case "twilio_auth_challenge":
                return chatToken(session, str(request, "userId"));
            case "get_aws_token":
                String identityId = "us-west-2:" + UUID.nameUUIDFromBytes(session.identity().getBytes(StandardCharsets.UTF_8));
                String token = UUID.randomUUID().toString();
                awsTokens.put(identityId, token);
                return json(200, map("identityId", identityId, "identityToken", token));
            default:
                return json(404, map("success", false, "errorMessage", "no such endpoint " + path));
        }
    }

    // Customers

    private static Reply sendCode(String phone) {
        if (phone == null || !phone.matches("\\+\\d{6,15}")) {
            return json(400, map("success", false, "errorMessage", "invalid phone number"));
        }
        smsInbox.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
        return json(200, map("success", true));
    }

    private static boolean codeMatches(JsonObject request) {
        String code = str(request, "verificationCode");
        return code != null && code.equals(smsInbox.get(str(request, "mobilePhone")));
    }

    private static Reply customerLogin(JsonObject request) {
        if (!codeMatches(request)) {
            return json(200, map("success", false, "errorMessage", "invalid verification code"));
        }
        Customer customer = customerByPhone(str(request, "mobilePhone"));
        // A verified number without a customer answers success without a user id: the app then
        // registers it with the same code.
        return customer == null ? json(200, map("success", true)) : json(200, signIn(customer));
    }

    private static Reply register(JsonObject request) {
        String phone = str(request, "mobilePhone");
        if (!codeMatches(request)) {
            return json(200, map("success", false, "errorMessage", "invalid verification code"));
        }
        if (customerByPhone(phone) != null) {
            return json(200, map("success", false, "errorMessage", "this number is already registered"));
        }
        Customer customer = new Customer();
        customer.userId = UUID.randomUUID().toString();
        customer.mobilePhone = phone;
        customer.firstName = str(request, "firstName");
        customer.lastName = str(request, "lastName");
        customer.shopName = str(request, "shopName");
        customer.type = str(request, "userType") != null ? str(request, "userType") : "MECHANICAL";
        customer.countryCode = str(request, "countryCode");
        if (isEmpty(customer.firstName) || isEmpty(customer.lastName) || isEmpty(customer.shopName)) {
            return json(200, map("success", false, "errorMessage", "first name, last name and shop name are required"));
        }
        data.customers.add(customer);
        Map<String, Object> result = signIn(customer);
        result.put("newCustomerId", customer.userId);
        return json(200, result);
    }

    private static Map<String, Object> signIn(Customer customer) {
        smsInbox.remove(customer.mobilePhone);
        Session session = new Session();
        session.customer = customer;
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, session);
        return map("success", true, "userId", customer.userId, "accessToken", accessToken,
                "refreshToken", UUID.randomUUID().toString(), "firstName", customer.firstName,
                "lastName", customer.lastName, "shopName", customer.shopName, "type", customer.type);
    }

    private static Reply saveDetails(Session session, JsonObject request) {
        Customer customer = session.customer;
        if (customer == null) {
            return json(403, map("success", false, "errorMessage", "not a customer session"));
        }
        customer.firstName = str(request, "firstName") != null ? str(request, "firstName") : customer.firstName;
        customer.lastName = str(request, "lastName") != null ? str(request, "lastName") : customer.lastName;
        customer.shopName = str(request, "shopName") != null ? str(request, "shopName") : customer.shopName;
        customer.type = str(request, "userType") != null ? str(request, "userType") : customer.type;
        return json(200, map("firstName", customer.firstName, "lastName", customer.lastName,
                "shopName", customer.shopName, "userType", customer.type));
    }

    private static Reply convert(Session session, String dealerUserIdmId) {
        Customer customer = session.customer;
        if (customer == null || userByIdm(dealerUserIdmId) == null) {
            return json(400, map("success", false, "errorMessage", "cannot convert this account"));
        }
        // The customer account becomes the dealer user's: it and its sessions and links go.
        data.customers.remove(customer);
        sessions.values().removeIf(s -> s.customer == customer);
        data.links.remove(customer.userId);
        return json(200, map("success", true, "dealerUserIdmId", dealerUserIdmId));
    }

    // Sessions and dealer users

    private static Reply verify(Session session, String version) {
        boolean versionValid = version != null && compareVersions(version, data.minimumVersion) >= 0;
        Map<String, Object> versionStatus = map("versionValid", versionValid,
                "versionShouldFail", !versionValid && data.versionMustFail);
        return json(200, map("valid", session != null, "versionStatus", versionStatus,
                "dealerUser", session != null ? session.user : null));
    }

    private static Reply authLogin(Map<String, String> form) {
        // A login the data file answers otherwise (e.g. a password that must be changed) gets no tokens.
        if (data.authAnswers.containsKey(form.get("username"))) {
            return json(200, data.authAnswers.get(form.get("username")));
        }
        for (User user : users(null)) {
            if (user.username.equals(form.get("username")) && user.password.equals(form.get("password"))) {
                Session session = new Session();
                session.user = user;
                String accessToken = UUID.randomUUID().toString();
                sessions.put(accessToken, session);
                return json(200, map("accessToken", accessToken, "refreshToken", UUID.randomUUID().toString()));
            }
        }
        return json(417, map("error", "invalid username or password"));
    }

    private static Reply dealerLogin(HttpExchange exchange) {
        Session session = session(exchange);
        if (session == null || session.user == null
                || !session.user.username.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-IFM-UID"))) {
            return json(401, map("success", false, "errorMessage", "unknown access token or user"));
        }
        return json(200, map("dealerUser", session.user, "dealer", dealerOf(session.user)));
    }

    private static Reply chatToken(Session session, String userId) {
        if (userId != null && !userId.equals(session.identity())) {
            return json(403, map("success", false, "errorMessage", "user id does not match the session"));
        }
        long expires = System.currentTimeMillis() + 3600 * 1000L;
        return json(200, map("token", "chat-token;identity=" + session.identity() + ";expires=" + expires));
    }

    // Dealers

    private static Reply dealers(Session session, String term, String dealerId) {
        Dealer own = session.user != null ? dealerOf(session.user) : null;
        Set<String> linked = data.links.getOrDefault(session.identity(), new HashSet<>());
        List<Dealer> dealers = new ArrayList<>();
        for (Dealer dealer : data.dealers) {
            if (dealerId != null ? dealer.id.equals(dealerId)
                    : term != null ? !dealer.isImt() && matches(term, dealer.name)
                    : dealer == own || linked.contains(dealer.id)) {
                dealers.add(dealer);
            }
        }
        Map<String, Object> result = map("success", true, "dealers", dealers);
        // A dealer's own session also finds workshops: IMT dealers and the customers linked to it.
        if (own != null && !own.isImt()) {
            List<Dealer> imtDealers = new ArrayList<>();
            for (Dealer dealer : data.dealers) {
                if (dealer.isImt() && (term != null ? matches(term, dealer.name) : linkedTo(dealer, own))) {
                    imtDealers.add(dealer);
                }
            }
            List<Map<String, Object>> customers = new ArrayList<>();
            for (Customer customer : data.customers) {
                if (data.links.getOrDefault(customer.userId, new HashSet<>()).contains(own.id)
                        && (term == null || matches(term, customer.firstName + " " + customer.lastName + " " + customer.shopName))) {
                    customers.add(map("userID", customer.userId, "firstName", customer.firstName, "lastName", customer.lastName,
                            "displayName", customer.firstName + " " + customer.lastName, "shopName", customer.shopName));
                }
            }
            result.put("imtDealers", imtDealers);
            result.put("customers", customers);
        }
        return json(200, result);
    }

    private static boolean linkedTo(Dealer imtDealer, Dealer dealer) {
        for (User user : users(imtDealer)) {
            if (data.links.getOrDefault(user.idmId, new HashSet<>()).contains(dealer.id)) {
                return true;
            }
        }
        return false;
    }

    /** The dealer's users (of one team when teamId is given) who hold a messenger licence. */
    private static Reply dealerUsers(Session session, String dealerId, String teamId) {
        Dealer dealer = dealerById(dealerId);
        if (dealer == null) {
            return json(404, map("success", false, "errorMessage", "unknown dealer"));
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (Team team : dealer.teams) {
            for (User user : team.dealerUsers) {
                if ((teamId == null || team.id.equals(teamId)) && !user.idmId.equals(session.identity())
                        && (Boolean.TRUE.equals(user.chatEnabled) || Boolean.TRUE.equals(user.superserviceEnabled))) {
                    users.add(map("userID", user.idmId, "firstName", user.firstName, "lastName", user.lastName,
                            "displayName", user.firstName + " " + user.lastName, "shopName", dealer.name));
                }
            }
        }
        return json(200, map("success", true, "dealerUserResults", users, "shopUserResults", new ArrayList<>()));
    }

    private static Reply linkDealer(Session session, String dealerId) {
        if (dealerById(dealerId) == null) {
            return json(404, map("success", false, "errorMessage", "unknown dealer"));
        }
        data.links.computeIfAbsent(session.identity(), k -> new HashSet<>()).add(dealerId);
        return json(200, map("success", true));
    }

    /** A plain square PNG whose colour follows the initials. */
    private static Reply avatar(String initials) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((initials.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    // AWS

    private static Reply cognito(HttpExchange exchange, byte[] body) {
        String type = "application/x-amz-json-1.1";
        // Other Cognito Identity actions, such as GetId, get UnknownOperationException here,
        // though the real service answers them.
        if (!"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            return new Reply(400, type, GSON.toJson(map("__type", "UnknownOperationException")).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String identityId = str(request, "IdentityId");
        String token = awsTokens.get(identityId);
        boolean known = false;
        if (token != null && request.has("Logins")) {
            // The provider names in Logins are ignored: any entry whose value equals the token
            // issued for this identity passes. Cognito, unlike this, checks each token against the
            // provider it is named under.
            for (Map.Entry<String, JsonElement> login : request.getAsJsonObject("Logins").entrySet()) {
                known |= token.equals(login.getValue().getAsString());
            }
        }
        if (!known) {
            return new Reply(400, type, GSON.toJson(map("__type", "NotAuthorizedException",
                    "message", "Invalid login token.")).getBytes(StandardCharsets.UTF_8));
        }
        String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        accessKeys.add(accessKey);
        Map<String, Object> credentials = map("AccessKeyId", accessKey, "SecretKey", UUID.randomUUID().toString(),
                "SessionToken", UUID.randomUUID().toString(), "Expiration", System.currentTimeMillis() / 1000 + 3600);
        return new Reply(200, type, GSON.toJson(map("IdentityId", identityId, "Credentials", credentials)).getBytes(StandardCharsets.UTF_8));
    }

    /** Path style (s3-us-west-2.amazonaws.com/bucket/key) and virtual-host style (bucket.s3...). */
    private static Reply s3(HttpExchange exchange, String host, String path, byte[] body) {
        String object = host.startsWith("s3.") || host.startsWith("s3-") ? path.substring(1)
                : host.substring(0, host.indexOf(".s3")) + path;
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            // Only the access key id is checked, and only against keys this server has issued. The
            // signature, the session token and the expiry given in the Cognito answer are never
            // checked. S3, unlike this, rejects a request whose signature does not match with 403
            // SignatureDoesNotMatch, and one made with expired temporary credentials with
            // ExpiredToken.
            Matcher key = ACCESS_KEY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if (!key.find() || !accessKeys.contains(key.group(1))) {
                return xml(403, "InvalidAccessKeyId");
            }
            if (uploadsDenied) {
                return xml(403, "AccessDenied");
            }
            // The payload is stored as sent. A Content-MD5 header is not compared here, and
            // neither is a non-streaming x-amz-content-sha256 value. S3 refuses a mismatch with
            // BadDigest or XAmzContentSHA256Mismatch.
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            byte[] content = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            objects.put(object, content);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            objectTypes.put(object, type != null ? type : "application/octet-stream");
            Reply reply = new Reply(200, "application/xml", new byte[0]);
            reply.etag = "\"" + md5(content) + "\"";
            return reply;
        }
        // A GET always returns the whole object with 200, whatever Range header it carries. S3
        // answers a valid Range with 206 and just those bytes. This GET also asks for no
        // credentials at all.
        if (method.equals("GET") && objects.containsKey(object)) {
            Reply reply = new Reply(200, objectTypes.get(object), objects.get(object));
            reply.etag = "\"" + md5(objects.get(object)) + "\"";
            return reply;
        }
        // Every method other than GET and PUT, HEAD and DELETE included, gets 405 here. S3 answers
        // HEAD with the object's headers and DELETE by removing the object.
        return method.equals("GET") ? xml(404, "NoSuchKey") : xml(405, "MethodNotAllowed");
    }

    /** Decodes an aws-chunked body: "size-in-hex;chunk-signature=...\r\n" data "\r\n", to size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int end = pos;
            while (body[end] != '\r' || body[end + 1] != '\n') {
                end++;
            }
            int size = Integer.parseInt(new String(body, pos, end - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, end + 2, size);
            pos = end + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply xml(int status, String code) {
        return new Reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    // Helpers

    private static Session session(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        return token == null ? null : sessions.get(token.replaceFirst("^Bearer ", ""));
    }

    private static Customer customerByPhone(String phone) {
        for (Customer customer : data.customers) {
            if (customer.mobilePhone.equals(phone)) {
                return customer;
            }
        }
        return null;
    }

    private static Dealer dealerById(String id) {
        for (Dealer dealer : data.dealers) {
            if (dealer.id.equals(id)) {
                return dealer;
            }
        }
        return null;
    }

    private static Dealer dealerOf(User user) {
        for (Dealer dealer : data.dealers) {
            if (users(dealer).contains(user)) {
                return dealer;
            }
        }
        return null;
    }

    private static User userByIdm(String idmId) {
        for (User user : users(null)) {
            if (user.idmId.equals(idmId)) {
                return user;
            }
        }
        return null;
    }

    /** The users of one dealer, or of every dealer when dealer is null. */
    private static List<User> users(Dealer dealer) {
        List<User> users = new ArrayList<>();
        for (Dealer each : data.dealers) {
            for (Team team : each.teams) {
                if (dealer == null || dealer == each) {
                    users.addAll(team.dealerUsers);
                }
            }
        }
        return users;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int left = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
            int right = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    private static boolean matches(String term, String text) {
        return text != null && text.toLowerCase().contains(term.toLowerCase());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String etag;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    // The data file's shapes; dealers, teams and users answer in the app's model shapes.

    private static final class Data {
        String minimumVersion;
        boolean versionMustFail;
        List<Dealer> dealers;
        List<Customer> customers;
        Map<String, Set<String>> links;
        Map<String, Qr> qrCodes;
        Map<String, JsonObject> authAnswers;
    }

    private static final class Dealer {
        String id, idmId, name, companyType;
        List<Team> teams;

        boolean isImt() {
            return "IMT".equals(companyType);
        }
    }

    private static final class Team {
        String id, name;
        boolean isIMT, usersVisibleToShops;
        List<User> dealerUsers;
    }

    private static final class User {
        String id, idmId, firstName, lastName, userType, teamId;
        Boolean superserviceEnabled, chatEnabled, contactsSuperserviceCustomers;
        String username, password;
    }

    private static final class Customer {
        String userId, mobilePhone, firstName, lastName, shopName, type, countryCode;
    }

    private static final class Qr {
        String dealerId, message;
    }

    /** An access token's owner: a customer, or a dealer user. */
    private static final class Session {
        Customer customer;
        User user;

        String identity() {
            return customer != null ? customer.userId : user.idmId;
        }
    }
}
