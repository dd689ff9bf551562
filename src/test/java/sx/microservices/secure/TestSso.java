package sx.microservices.secure;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sx.microservices.secure.micronaut.SecureConfigurationProperties;
import sx.microservices.secure.micronaut.SecureConfigurationProperties.CacheProperties;
import sx.microservices.secure.micronaut.SecureConfigurationProperties.RestrictRealmsProperties;
import sx.microservices.secure.micronaut.SecureConfigurationProperties.TokenRolesProperties;
import sx.microservices.secure.micronaut.SecureConfigurationProperties.TokenValidationProperties;
import sx.microservices.secure.micronaut.SecureConfigurationProperties.UserinfoRolesProperties;

/**
 * The SSO for the tests, on 127.0.0.1: it serves the JWK set of key under any realm but "other",
 * whose JWK set holds otherKey, answers userinfo (JSON, or a signed JWT under .../userinfo/jwt)
 * with the claims stored for the bearer token's subject, and signs tokens.
 */
public class TestSso implements AutoCloseable {
  public static final String USERINFO_PATH = "/protocol/openid-connect/userinfo";

  public final RSAKey key;
  public final RSAKey otherKey;
  /** Userinfo claims by the "sub" of the bearer token. */
  public final Map<String, Map<String, Object>> userinfo = new ConcurrentHashMap<>();
  /** Every request this SSO was asked. */
  public final AtomicInteger requests = new AtomicInteger();
  private final HttpServer server;

  public TestSso() throws Exception {
    // Key ids are unique, so no test finds another test's key in the key provider's static cache.
    key = new RSAKeyGenerator(2048).keyIDFromThumbprint(true).generate();
    otherKey = new RSAKeyGenerator(2048).keyIDFromThumbprint(true).generate();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String issuer(String realm) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth/realms/" + realm;
  }

  /** A token of the "demo" realm, signed by the served key, expiring in five minutes. */
  public String token(String sub, Map<String, Object> claims) throws JOSEException {
    return sign(key, issuer("demo"), sub, new Date(System.currentTimeMillis() + 300_000), claims);
  }

  public String sign(RSAKey signer, String iss, String sub, Date exp, Map<String, Object> claims)
      throws JOSEException {
    JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(iss).subject(sub)
        .claim("session_state", "arm-" + sub).expirationTime(exp);
    claims.forEach(builder::claim);
    return sign(signer, builder.build());
  }

  private static String sign(RSAKey signer, JWTClaimsSet claims) throws JOSEException {
    SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signer.getKeyID()).build(), claims);
    jwt.sign(new RSASSASigner(signer));
    return jwt.serialize();
  }

  /**
   * Settings as a Micronaut application binds them: this SSO's "demo" realm trusted, client roles
   * of the "svc" scope, userinfo roles with the "email" claim.
   */
  public SecureConfigurationProperties config() {
    TokenValidationProperties tokenValidation = new TokenValidationProperties();
    tokenValidation.setTrustedIssuers("name=demo,uri=" + issuer("demo"));
    TokenRolesProperties tokenRoles = new TokenRolesProperties();
    tokenRoles.setClientRoles(true);
    UserinfoRolesProperties userinfoRoles = new UserinfoRolesProperties();
    userinfoRoles.setEnabled(true);
    userinfoRoles.setPath(USERINFO_PATH);
    userinfoRoles.setAdditionalClaims(List.of("email"));
    SecureConfigurationProperties config = new SecureConfigurationProperties(tokenValidation,
        new RestrictRealmsProperties(), tokenRoles, userinfoRoles, new CacheProperties());
    config.setScopes(List.of("svc"));
    return config;
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    String path = exchange.getRequestURI().getPath();
    String body;
    String type = "application/json";
    try {
      if (path.endsWith("/protocol/openid-connect/certs")) {
        body = new JWKSet((path.contains("/realms/other/") ? otherKey : key).toPublicJWK()).toString();
      } else {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
        Map<String, Object> claims = userinfo.get(SignedJWT.parse(bearer).getJWTClaimsSet().getSubject());
        if (path.endsWith("/jwt")) {
          body = sign(key, JWTClaimsSet.parse(claims));
          type = "application/jwt";
        } else {
          body = JSONObjectUtils.toJSONString(claims);
        }
      }
    } catch (Exception ex) {
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
      return;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
