/*
 * Checks that the manager merges what its two providers return: realm roles read from the token,
 * and client roles and claims read from userinfo. With the cache on, a second lookup for the same
 * token makes no request to the SSO. With the cache off, the SSO is asked again.
 */
package sx.microservices.secure.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nimbusds.jwt.SignedJWT;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sx.microservices.secure.TestSso;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProviderResult;
import sx.microservices.secure.jwt.externalclaims.MicroRolesTokenProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesUserinfoProvider;
import sx.microservices.secure.micronaut.SecureConfigurationProperties;

class KeyCloakRoleProvidersManagerTest {

  @Test
  void mergesEveryProviderAndAsksThemOncePerTokenWhileCached() throws Exception {
    try (TestSso sso = new TestSso()) {
      SecureConfigurationProperties config = sso.config();
      KeyCloakRoleProvidersManager manager = new KeyCloakRoleProvidersManager(config);
      manager.addProvider(new MicroRolesTokenProvider(config));
      manager.addProvider(new MicroRolesUserinfoProvider(config, new KeyCloakSSORSAPublicKeyProvider()));
      // The userinfo answer alone grants "admin" under the "svc" scope and carries the email
      // claim. The token only brings the realm role "user".
      sso.userinfo.put("u1", Map.of("sub", "u1", "email", "u1@example.org", "resource_access", Map.of("svc", List.of("admin"))));
      String token = sso.token("u1", Map.of("realm_access", Map.of("roles", List.of("user"))));
      Map<String, Object> claims = SignedJWT.parse(token).getJWTClaimsSet().getClaims();

      MicroRolesProviderResult result = manager.getRoles(claims, token);
      assertEquals(Set.of("user", "admin"), result.getRoles());
      assertEquals(Map.of("email", "u1@example.org"), result.getClaims());
      // The single request is the userinfo call.
      assertEquals(1, sso.requests.get());

      // The repeated lookup is answered from the cache.
      assertEquals(result, manager.getRoles(claims, token));
      assertEquals(1, sso.requests.get());

      // The cache flag is read on each lookup, so turning it off after construction already sends
      // the next lookup to the SSO.
      config.getCache().setEnabled(false);
      assertEquals(Set.of("user", "admin"), manager.getRoles(claims, token).getRoles());
      assertEquals(2, sso.requests.get());
    }
  }
}
