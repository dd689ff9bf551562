/*
 * Starts an embedded Micronaut server whose secure-configuration settings point at a test SSO, and
 * calls a /whoami endpoint secured with the "admin" role. The SSO, server and client are shared by
 * all tests, created once before them and closed after. Admin gained through the token's client
 * roles, or only through userinfo, gets 200. An authenticated caller without admin gets 403. A
 * token from the untrusted realm, a token signed with the wrong key, and no token at all each get
 * 401.
 */
package sx.microservices.secure.micronaut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micronaut.context.ApplicationContext;
import io.micronaut.http.HttpRequest;
import io.micronaut.http.HttpStatus;
import io.micronaut.http.MutableHttpRequest;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.client.BlockingHttpClient;
import io.micronaut.http.client.HttpClient;
import io.micronaut.http.client.exceptions.HttpClientResponseException;
import io.micronaut.runtime.server.EmbeddedServer;
import io.micronaut.security.annotation.Secured;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sx.microservices.secure.TestSso;

/**
 * The library in a Micronaut application: signature check, roles rule and settings, as Micronaut
 * joins them.
 */
class MicronautApplicationTest {

    private static TestSso sso;
    private static EmbeddedServer server;
    private static BlockingHttpClient client;

    @BeforeAll
    static void start() throws Exception {
        sso = new TestSso();
        // Only the "demo" realm is trusted and allowed. Client roles are read for the "svc" scope,
        // and userinfo roles are on with the "email" claim kept.
        server = ApplicationContext.run(EmbeddedServer.class, Map.of(
                "secure-configuration.token-validation.trusted-issuers", "name=demo, uri=" + sso.issuer("demo"),
                "secure-configuration.restrict-realms.enabled", true,
                "secure-configuration.restrict-realms.realms-allowed", "demo",
                "secure-configuration.scopes", List.of("svc"),
                "secure-configuration.token-roles.client-roles", true,
                "secure-configuration.userinfo-roles.enabled", true,
                "secure-configuration.userinfo-roles.path", TestSso.USERINFO_PATH,
                "secure-configuration.userinfo-roles.additional-claims", List.of("email")));
        // A blocking client lets each test read the answer directly.
        client = server.getApplicationContext().createBean(HttpClient.class, server.getURL()).toBlocking();
    }

    @AfterAll
    static void stop() {
        server.close();
        sso.close();
    }

    /**
     * Returns the status for success and failure alike. A non-2xx answer throws
     * HttpClientResponseException, whose status is read instead. A null token sends no
     * Authorization header.
     */
    private static HttpStatus status(String token) {
        MutableHttpRequest<Object> request = HttpRequest.GET("/whoami");
        try {
            return client.exchange(token == null ? request : request.bearerAuth(token)).getStatus();
        } catch (HttpClientResponseException ex) {
            return ex.getStatus();
        }
    }

    @Test
    void adminThroughClientRolesGetsTheRequestAttributes() throws Exception {
        // "admin" comes from the token's own client roles under "svc".
        String token = sso.token("u1", Map.of("resource_access", Map.of("svc", Map.of("roles", List.of("admin")))));
        sso.userinfo.put("u1", Map.of("sub", "u1", "email", "u1@example.org"));

        Map<?, ?> body = client.retrieve(HttpRequest.GET("/whoami").bearerAuth(token), Map.class);

        assertEquals("u1", body.get("userId"));
        assertEquals("arm-u1", body.get("armId"));
        // The role set arrives in the JSON as a list.
        assertEquals(List.of("admin"), body.get("ALL_ROLES_SET"));
        assertEquals(Map.of("email", "u1@example.org"), body.get("ADDITIONAL_CLAIMS"));
    }

    @Test
    void adminOnlyThroughUserinfoIsAllowedAndWithoutAdminIsForbidden() throws Exception {
        // These tokens carry no roles, so any admin role can come only from the userinfo "svc"
        // entry.
        sso.userinfo.put("u2", Map.of("sub", "u2", "resource_access", Map.of("svc", List.of("admin"))));
        sso.userinfo.put("u3", Map.of("sub", "u3", "resource_access", Map.of("svc", List.of("user"))));

        assertEquals(HttpStatus.OK, status(sso.token("u2", Map.of())));
        // Authenticated but lacking admin gives 403, not 401.
        assertEquals(HttpStatus.FORBIDDEN, status(sso.token("u3", Map.of())));
    }

    @Test
    void tokenFromUntrustedIssuerOrOtherKeyOrNoneIsUnauthorized() throws Exception {
        // Every token below carries admin, so each 401 comes from validation, not from roles.
        Map<String, Object> admin = Map.of("realm_access", Map.of("roles", List.of("admin")));
        Date exp = new Date(System.currentTimeMillis() + 60_000);

        // Realm "other" is neither the trusted issuer nor an allowed realm.
        assertEquals(HttpStatus.UNAUTHORIZED, status(sso.sign(sso.key, sso.issuer("other"), "u1", exp, admin)));
        // The demo JWK set does not hold otherKey, so the signature fails.
        assertEquals(HttpStatus.UNAUTHORIZED, status(sso.sign(sso.otherKey, sso.issuer("demo"), "u1", exp, admin)));
        assertEquals(HttpStatus.UNAUTHORIZED, status(null));
    }

    /**
     * The same endpoint as the example application, registered inside this test's server.
     */
    @Controller("/whoami")
    static class WhoamiController {

        @Secured("admin")
        @Get
        Map<String, Object> whoami(HttpRequest<?> request) {
            Map<String, Object> body = new HashMap<>();
            for (String name : List.of("userId", "armId", Request.ALL_ROLES_SET_ATTRIBUTE, Request.ADDITIONAL_CLAIMS_ATTRIBUTE)) {
                body.put(name, request.getAttribute(name).orElse(null));
            }
            return body;
        }
    }
}
