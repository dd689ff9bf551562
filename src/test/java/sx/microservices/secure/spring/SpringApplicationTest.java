/*
 * Boots a Spring WebFlux application on a random port, with the library set up against a test SSO.
 * It calls /whoami, guarded by the "admin" authority, and /anonymous, which reports the current
 * user id. It checks that a bearer header or a "JWT" cookie authenticates, and that one request's
 * identity is gone on the next request handled on the same thread. An expired or missing token
 * gets 401, and a valid token without admin gets 403.
 */
package sx.microservices.secure.spring;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import sx.microservices.secure.AuthenticationFacade;
import sx.microservices.secure.TestSso;
import sx.microservices.secure.spring.authentication.AuthenticationDetails;

/**
 * The library in a Spring WebFlux application that component-scans sx.microservices.secure.spring.
 */
@SpringBootTest(classes = SpringApplicationTest.TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SpringApplicationTest {

    /**
     * Static, because the properties method below runs before the context starts and needs the
     * SSO's issuer URL, whose port is only known once the server is running.
     */
    private static final TestSso sso;

    static {
        // One event loop thread, so that every request is handled on the same thread.
        System.setProperty("reactor.netty.ioWorkerCount", "1");
        try {
            sso = new TestSso();
        } catch (Exception ex) {
            // A static initializer cannot throw checked exceptions, so the failure is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }

    @Autowired
    private WebTestClient client;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Only the "demo" realm is trusted. No realm restriction is set here.
        registry.add("secure-configuration.token-validation.trusted-issuers", () -> "name=demo,uri=" + sso.issuer("demo"));
        // Values are given as strings, the way a properties file would give them.
        registry.add("secure-configuration.scopes", () -> "svc");
        registry.add("secure-configuration.userinfo-roles.enabled", () -> "true");
        registry.add("secure-configuration.userinfo-roles.path", () -> TestSso.USERINFO_PATH);
        registry.add("secure-configuration.userinfo-roles.additional-claims", () -> "email");
    }

    @AfterAll
    static void stop() {
        sso.close();
    }

    @Test
    void adminByHeaderOrCookieGetsItsIdentityAndClaims() throws Exception {
        String token = sso.token("u1", Map.of("resource_access", Map.of("svc", Map.of("roles", List.of("admin")))));
        sso.userinfo.put("u1", Map.of("sub", "u1", "email", "u1@example.org"));

        client.get().uri("/whoami").headers(headers -> headers.setBearerAuth(token)).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.userId").isEqualTo("u1")
                .jsonPath("$.armId").isEqualTo("arm-u1")
                .jsonPath("$.claims.email").isEqualTo("u1@example.org");
        // A cookie named "JWT" carries the token instead of the header.
        client.get().uri("/whoami").cookie("JWT", token).exchange().expectStatus().isOk();
        // The next request on the same thread, without a token, has no identity.
        client.get().uri("/anonymous").exchange().expectBody(String.class).isEqualTo("none");
    }

    @Test
    void expiredMissingOrUnprivilegedTokenIsRefused() throws Exception {
        Map<String, Object> admin = Map.of("realm_access", Map.of("roles", List.of("admin")));
        // Expired a minute ago but holding admin, so the 401 is due to expiry alone.
        String expired = sso.sign(sso.key, sso.issuer("demo"), "u1", new Date(System.currentTimeMillis() - 60_000), admin);
        // u3 has roles neither in its token nor in its userinfo, so it is authenticated without
        // admin.
        String user = sso.token("u3", Map.of());
        sso.userinfo.put("u3", Map.of("sub", "u3"));

        client.get().uri("/whoami").headers(headers -> headers.setBearerAuth(expired)).exchange().expectStatus().isUnauthorized();
        // No token leaves the exchange unauthenticated, which gives 401.
        client.get().uri("/whoami").exchange().expectStatus().isUnauthorized();
        client.get().uri("/whoami").headers(headers -> headers.setBearerAuth(user)).exchange()
                .expectStatus().isForbidden();
    }

    /**
     * Its package is sx.microservices.secure.spring, so the default scan picks up the library's
     * beans. The controller is imported explicitly.
     */
    @SpringBootApplication
    @EnableReactiveMethodSecurity
    @Import(WhoamiController.class)
    static class TestApplication {
    }

    @RestController
    static class WhoamiController {

        @Autowired
        private AuthenticationFacade authenticationFacade;

        @GetMapping("/whoami")
        @PreAuthorize("hasAuthority('admin')")
        public Mono<Map<String, Object>> whoami() {
            // The "claims" key is what the test reads as $.claims.email.
            return ReactiveSecurityContextHolder.getContext().map(context -> Map.of(
                    "userId", authenticationFacade.getUserId(),
                    "armId", authenticationFacade.getArmId(),
                    "claims", ((AuthenticationDetails) context.getAuthentication()).getAdditionalClaims()));
        }

        @GetMapping("/anonymous")
        public Mono<String> anonymous() {
            // justOrEmpty turns a null user id into an empty Mono, answered as "none". After an
            // authenticated request on this thread, that answer shows the earlier identity was
            // cleared.
            return Mono.justOrEmpty(authenticationFacade.getUserId()).defaultIfEmpty("none");
        }
    }
}
