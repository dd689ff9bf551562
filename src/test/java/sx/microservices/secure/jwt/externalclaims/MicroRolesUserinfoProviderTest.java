/*
 * Tests the userinfo provider against the test SSO, with a plain JSON answer, a signed-JWT answer,
 * and a userinfo answer whose subject differs from the token's.
 */
package sx.microservices.secure.jwt.externalclaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.nimbusds.jwt.SignedJWT;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sx.microservices.secure.TestSso;
import sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider;
import sx.microservices.secure.micronaut.SecureConfigurationProperties;

class MicroRolesUserinfoProviderTest {

    @Test
    void jsonAndSignedUserinfoOfTheTokenSubjectGiveRolesAndClaims() throws Exception {
        try (TestSso sso = new TestSso()) {
            SecureConfigurationProperties config = sso.config();
            MicroRolesUserinfoProvider provider = new MicroRolesUserinfoProvider(config, new KeyCloakSSORSAPublicKeyProvider());
            // Here resource_access maps each client straight to a list of roles. Only the "svc"
            // scope counts, so "foreign" is dropped. Only the configured "email" claim is kept, so
            // "phone" is dropped.
            sso.userinfo.put("u1", Map.of("sub", "u1", "email", "u1@example.org", "phone", "1",
                    "resource_access", Map.of("svc", List.of("admin"), "other", List.of("foreign"))));
            // The userinfo subject "u9" differs from the subject "u2" of the token that fetches
            // it.
            sso.userinfo.put("u2", Map.of("sub", "u9", "resource_access", Map.of("svc", List.of("admin"))));
            String token = sso.token("u1", Map.of());
            Map<String, Object> claims = SignedJWT.parse(token).getJWTClaimsSet().getClaims();

            MicroRolesProviderResult json = provider.getRoles(claims, token);
            assertEquals(Set.of("admin"), json.getRoles());
            assertEquals(Map.of("email", "u1@example.org"), json.getClaims());

            // On a path ending in "/jwt", the SSO answers with a signed JWT. The same roles and
            // claims must come out of that form.
            config.getUserinfoRoles().setPath(TestSso.USERINFO_PATH + "/jwt");
            MicroRolesProviderResult jwt = provider.getRoles(claims, token);
            assertEquals(Set.of("admin"), jwt.getRoles());
            assertEquals(Map.of("email", "u1@example.org"), jwt.getClaims());

            String other = sso.token("u2", Map.of());
            // The subject mismatch yields the shared EMPTY instance itself, not just an equal
            // value.
            assertSame(MicroRolesProviderResult.EMPTY,
                    provider.getRoles(SignedJWT.parse(other).getJWTClaimsSet().getClaims(), other));
        }
    }
}
