/*
 * Checks where the token provider takes roles from: the plain "roles" claim, the realm roles, and
 * the client roles of clients named in the scopes. The realm and client sources can each be
 * switched off in the settings.
 */
package sx.microservices.secure.jwt.externalclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sx.microservices.secure.TestSso;
import sx.microservices.secure.micronaut.SecureConfigurationProperties;

class MicroRolesTokenProviderTest {

    @Test
    void rolesComeFromTheRolesClaimTheRealmAndTheClientsOfTheScopes() throws Exception {
        try (TestSso sso = new TestSso()) {
            SecureConfigurationProperties config = sso.config();
            MicroRolesTokenProvider provider = new MicroRolesTokenProvider(config);
            Map<String, Object> claims = Map.of(
                    "roles", List.of("plain"),
                    "realm_access", Map.of("roles", List.of("realm")),
                    "resource_access", Map.of(
                            "svc", Map.of("roles", List.of("client")),
                            "other", Map.of("roles", List.of("foreign"))));

            // "other" is not a configured scope, so "foreign" is left out.
            assertEquals(Set.of("plain", "realm", "client"), provider.getRoles(claims, "token").getRoles());

            // These settings are read on each call. With both off, only the plain "roles" claim
            // counts.
            config.getTokenRoles().setClientRoles(false);
            config.getTokenRoles().setRealmRoles(false);
            assertEquals(Set.of("plain"), provider.getRoles(claims, "token").getRoles());
        }
    }
}
