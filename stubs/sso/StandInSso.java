/*
 * A stand-in for the SSO server, not the real one: a plain KeyCloak-style sign-in service that
 * lets the library and its example applications run. It signs real RS256 tokens with a key pair
 * made at start and checks them at userinfo, with the users of users.properties beside it.
 *
 * Start it from the project root: java stubs/sso/StandInSso.java [port]   (port 8180 by default)
 * For any realm R, under http://localhost:PORT/auth/realms/R/protocol/openid-connect:
 *   /certs                the JWK set of its public key
 *   /token?username=U     a token for user U (401 for an unknown user)
 *   /userinfo             the userinfo of the bearer token's user, as JSON
 *   /userinfo/jwt         the same claims as a signed JWT (application/jwt)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSso {

    private static final String PREFIX = "/auth/realms/";
    private static final String PROTOCOL = "/protocol/openid-connect";
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private final Properties users = new Properties();
    private final KeyPair keyPair;
    private final String keyId = UUID.randomUUID().toString();
    private final int port;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        StandInSso sso = new StandInSso(port, Path.of("stubs/sso/users.properties"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PREFIX, sso::handle);
        server.start();
        System.out.println("SSO stand-in on http://localhost:" + port + PREFIX + "<realm>" + PROTOCOL);
    }

    StandInSso(int port, Path usersFile) throws Exception {
        this.port = port;
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            users.load(reader);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // Any realm name is served here, whereas Keycloak answers 404 for a realm that does
            // not exist.
            String realm = path.substring(PREFIX.length()).split("/")[0];
            String endpoint = path.substring(PREFIX.length() + realm.length());
            switch (endpoint) {
                case PROTOCOL + "/certs" -> send(exchange, 200, "application/json", json(Map.of("keys", List.of(jwk()))));
                case PROTOCOL + "/token" -> token(exchange, realm);
                case PROTOCOL + "/userinfo" -> userinfo(exchange, false);
                case PROTOCOL + "/userinfo/jwt" -> userinfo(exchange, true);
                default -> send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Map<String, Object> jwk() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kty", "RSA");
        jwk.put("kid", keyId);
        jwk.put("use", "sig");
        jwk.put("alg", "RS256");
        jwk.put("n", unsigned(key.getModulus()));
        jwk.put("e", unsigned(key.getPublicExponent()));
        return jwk;
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return BASE64URL.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private void token(HttpExchange exchange, String realm) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String user = query == null ? null : query.replaceFirst("^(.*&)?username=([^&]*).*$", "$2");
        if (user == null || users.getProperty(user + ".id") == null) {
            send(exchange, 401, "text/plain", "unknown user");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "http://localhost:" + port + PREFIX + realm);
        claims.put("sub", users.getProperty(user + ".id"));
        claims.put("session_state", UUID.randomUUID().toString());
        claims.put("iat", now);
        // Every token lives a fixed 300 seconds, whereas Keycloak sets the access token lifespan
        // per realm.
        claims.put("exp", now + 300);
        claims.put("realm_access", Map.of("roles", list(users.getProperty(user + ".realm-roles"))));
        Map<String, Object> resourceAccess = new LinkedHashMap<>();
        properties(user + ".client-roles.").forEach((client, roles) -> resourceAccess.put(client, Map.of("roles", list(roles))));
        claims.put("resource_access", resourceAccess);
        send(exchange, 200, "application/json", json(Map.of("access_token", sign(json(claims)), "token_type", "Bearer")));
    }

    private void userinfo(HttpExchange exchange, boolean asJwt) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String payload = authorization == null ? null : verify(authorization.replaceFirst("^Bearer ", ""));
        String sub = payload == null ? null : claim(payload, "\"sub\":\"([^\"]*)\"");
        String user = users.stringPropertyNames().stream()
                .filter(name -> name.endsWith(".id") && users.getProperty(name).equals(sub))
                .map(name -> name.substring(0, name.length() - ".id".length()))
                .findFirst().orElse(null);
        if (user == null || Long.parseLong(claim(payload, "\"exp\":(\\d+)")) <= System.currentTimeMillis() / 1000) {
            send(exchange, 401, "text/plain", "invalid token");
            return;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", sub);
        Map<String, Object> resourceAccess = new LinkedHashMap<>();
        // In userinfo each client maps straight to a list of roles, unlike the {"roles": [...]}
        // object that the token here and Keycloak use.
        properties(user + ".userinfo-roles.").forEach((client, roles) -> resourceAccess.put(client, list(roles)));
        claims.put("resource_access", resourceAccess);
        claims.putAll(properties(user + ".attribute."));
        if (asJwt) {
            send(exchange, 200, "application/jwt", sign(json(claims)));
        } else {
            send(exchange, 200, "application/json", json(claims));
        }
    }

    private String sign(String payloadJson) throws Exception {
        String header = json(Map.of("alg", "RS256", "typ", "JWT", "kid", keyId));
        String signingInput = base64url(header) + "." + base64url(payloadJson);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + BASE64URL.encodeToString(signature.sign());
    }

    /** The payload JSON of a token signed with this stand-in's key, or null. */
    private String verify(String token) {
        try {
            String[] parts = token.split("\\.");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keyPair.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String claim(String payload, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(payload);
        return matcher.find() ? matcher.group(1) : null;
    }

    private Map<String, String> properties(String prefix) {
        Map<String, String> found = new LinkedHashMap<>();
        users.stringPropertyNames().stream().filter(name -> name.startsWith(prefix)).sorted()
                .forEach(name -> found.put(name.substring(prefix.length()), users.getProperty(name)));
        return found;
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isBlank()
                ? List.of()
                : Arrays.stream(commaSeparated.split(",")).map(String::trim).toList();
    }

    private static String base64url(String text) {
        return BASE64URL.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON of maps, collections, strings and numbers: the only values this stand-in writes. */
    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder out = new StringBuilder("{");
            map.forEach((key, item) -> out.append(out.length() > 1 ? "," : "").append(json(key)).append(':').append(json(item)));
            return out.append('}').toString();
        }
        if (value instanceof Collection<?> items) {
            StringBuilder out = new StringBuilder("[");
            items.forEach(item -> out.append(out.length() > 1 ? "," : "").append(json(item)));
            return out.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
