/*
 * Checks JwtTokenProvider against in-memory requests and a TestSso server. It first checks where a
 * request's token is found. It then checks that an expired token is refused before any call
 * reaches the server. Last, it checks that a valid token yields an authentication whose roles
 * merge the token's realm roles with the userinfo's resource roles.
 */
package sx.microservices.secure.spring.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.security.core.GrantedAuthority;

import sx.microservices.secure.TestSso;
import sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider;
import sx.microservices.secure.micronaut.SecureConfigurationProperties;
import sx.microservices.secure.spring.authentication.AuthenticationDetails;
import sx.microservices.secure.spring.factory.JwtTokenProviderFactory;
import sx.microservices.secure.spring.factory.KeyCloakTokenValidatorFactory;
import sx.microservices.secure.spring.validator.ExpirationJwtValidator;

class JwtTokenProviderTest {

    @Test
    void tokenComesFromTheBearerHeaderElseTheJwtCookie() {
        JwtTokenProvider provider = new JwtTokenProvider();

        // A Bearer header wins over the JWT cookie even when both are present.
        assertEquals("a", provider.resolveToken(MockServerHttpRequest.get("/")
                .header("Authorization", "Bearer a").cookie(new HttpCookie("JWT", "b")).build()));
        // A non-Bearer Authorization header is ignored and the cookie is used; the cookie's own
        // "Bearer " prefix is stripped, so "Bearer b" gives "b".
        assertEquals("b", provider.resolveToken(MockServerHttpRequest.get("/")
                .header("Authorization", "Basic a").cookie(new HttpCookie("JWT", "Bearer b")).build()));
        // With neither header nor cookie the result is null, not an empty string.
        assertNull(provider.resolveToken(MockServerHttpRequest.get("/").build()));
    }

    @Test
    void expirationIsCheckedFirstAndTheAuthenticationCarriesRolesIdsAndClaims() throws Exception {
        try (TestSso sso = new TestSso()) {
            SecureConfigurationProperties config = sso.config();
            KeyCloakSSORSAPublicKeyProvider keyProvider = new KeyCloakSSORSAPublicKeyProvider();
            JwtTokenProviderFactory factory = new JwtTokenProviderFactory();
            // The provider gets the role providers manager plus two validators: the key-based
            // token validator and the expiration validator.
            JwtTokenProvider provider = factory.jwtTokenProvider(
                    factory.getRoleProvidersManager(config, factory.getMicroRolesProviders(config, keyProvider)),
                    new KeyCloakTokenValidatorFactory().tokenValidator(keyProvider, config),
                    new ExpirationJwtValidator());
            sso.userinfo.put("u1", Map.of("sub", "u1", "email", "u1@example.org", "resource_access", Map.of("svc", List.of("admin"))));
            String token = sso.token("u1", Map.of("realm_access", Map.of("roles", List.of("user"))));

            // A token dated at the epoch is refused, and the request counter staying at zero shows
            // the expiry check ran before anything called the server.
            assertFalse(provider.validateToken(sso.sign(sso.key, sso.issuer("demo"), "u1", new Date(0), Map.of())));
            assertEquals(0, sso.requests.get());
            assertTrue(provider.validateToken(token));

            AuthenticationDetails authentication = (AuthenticationDetails) provider.getAuthentication(token);
            // The authorities are the union of the realm role "user" from the token and the
            // "admin" role found under resource_access in the userinfo.
            assertEquals(Set.of("user", "admin"), authentication.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority).collect(Collectors.toSet()));
            assertEquals("u1", authentication.getUserId());
            assertEquals("arm-u1", authentication.getArmId());
            // Of the userinfo claims only email comes through as an additional claim; sub and
            // resource_access are left out.
            assertEquals(Map.of("email", "u1@example.org"), authentication.getAdditionalClaims());
        }
    }
}
