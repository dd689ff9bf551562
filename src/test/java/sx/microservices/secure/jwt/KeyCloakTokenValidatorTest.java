/*
 * Tests token validation and key loading against the test SSO. A token passes only when its issuer
 * is trusted, its realm is allowed and its signature matches a key served at that realm's JWK
 * endpoint. The key provider fetches a JWK set once, then serves it by key id or by endpoint.
 */
package sx.microservices.secure.jwt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sx.microservices.secure.TestSso;
import sx.microservices.secure.micronaut.SecureConfigurationProperties;

class KeyCloakTokenValidatorTest {

  @Test
  void onlyTrustedAllowedAndProperlySignedTokensPass() throws Exception {
    try (TestSso sso = new TestSso()) {
      SecureConfigurationProperties config = sso.config();
      // The issuer URI ends in "/realms/", so it covers every realm of this SSO. Only the
      // allowed-realms list narrows this to "demo".
      config.getTokenValidation().setTrustedIssuers("name=sso,uri=" + sso.issuer(""));
      config.getRestrictRealms().setEnabled(true);
      config.getRestrictRealms().setRealmsAllowed(new String[]{"demo"});
      KeyCloakTokenValidator validator = new KeyCloakTokenValidator(new KeyCloakSSORSAPublicKeyProvider(), config);
      Date exp = new Date(System.currentTimeMillis() + 60_000);

      assertTrue(validator.validateToken(SignedJWT.parse(sso.token("u1", Map.of()))));
      // The right key and realm, but a host that no trusted issuer names.
      assertFalse(validator.validateToken(SignedJWT.parse(
          sso.sign(sso.key, "http://untrusted.example/auth/realms/demo", "u1", exp, Map.of()))));
      // The issuer is trusted, but the realm "other" is not among the allowed realms.
      assertFalse(validator.validateToken(SignedJWT.parse(sso.sign(sso.key, sso.issuer("other"), "u1", exp, Map.of()))));
      // Signed with otherKey, which the demo realm's JWK set does not hold.
      assertFalse(validator.validateToken(SignedJWT.parse(sso.sign(sso.otherKey, sso.issuer("demo"), "u1", exp, Map.of()))));
    }
  }

  @Test
  void keysAreLoadedOnceThenServedByKeyIdAndByEndpoint() throws Exception {
    try (TestSso sso = new TestSso()) {
      KeyCloakSSORSAPublicKeyProvider provider = new KeyCloakSSORSAPublicKeyProvider();
      URI jwkUri = URI.create(sso.issuer("demo") + "/protocol/openid-connect/certs");
      RSAPublicKey[] expected = {sso.key.toRSAPublicKey()};
      SignedJWT withKeyId = SignedJWT.parse(sso.token("u1", Map.of()));
      // Its header carries no key id, so only the lookup by endpoint can serve it.
      SignedJWT withoutKeyId = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().build());

      // The first call fetches the JWK set. The next two calls come from the cache, by key id and
      // then by endpoint, so the SSO sees one request in all.
      assertArrayEquals(expected, provider.getPublicKeys(withKeyId, jwkUri));
      assertArrayEquals(expected, provider.getPublicKeys(withKeyId, jwkUri));
      assertArrayEquals(expected, provider.getPublicKeys(withoutKeyId, jwkUri));
      assertEquals(1, sso.requests.get());

      // A key id cached from another endpoint does not hand that endpoint's key to this one.
      SignedJWT ofOtherRealm = SignedJWT.parse(sso.sign(sso.otherKey, sso.issuer("other"), "u1", new Date(), Map.of()));
      URI otherJwkUri = URI.create(sso.issuer("other") + "/protocol/openid-connect/certs");
      // The "other" endpoint is fetched on its own and yields otherKey.
      assertArrayEquals(new RSAPublicKey[]{sso.otherKey.toRSAPublicKey()}, provider.getPublicKeys(ofOtherRealm, otherJwkUri));
      // Asked at the demo endpoint with otherKey's key id, the provider still returns the demo
      // key.
      assertArrayEquals(expected, provider.getPublicKeys(ofOtherRealm, jwkUri));
    }
  }
}
