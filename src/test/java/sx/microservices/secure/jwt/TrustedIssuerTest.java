/*
 * Parses one trusted-issuer string with both the Micronaut and the Spring settings classes, and
 * checks that both give the same issuers in order. It then checks how each issuer matches an "iss"
 * claim, and how it builds JWK and userinfo URIs from a token's issuer.
 */
package sx.microservices.secure.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import sx.microservices.secure.micronaut.SecureConfigurationProperties.TokenValidationProperties;
import sx.microservices.secure.spring.config.SecureConfigurationProperties;

class TrustedIssuerTest {
  /**
   * Two bracketed entries of comma-separated key=value pairs. "a" sets its own JWK host, suffix
   * and context path. "b" gives a url prefix and an internal url.
   */
  private static final String CONFIG = "[name=a, uri=http://a.example/auth/realms/one, jwk=http://jwk.example:8080,"
      + " jwksuffix=keys, contextPath=auth], [name=b, url=http://b.example/auth/realms/,"
      + " internalUrl=http://internal:9000/auth/realms/two]";

  @Test
  void bothSettingsParseSeveralIssuersThatMatchAndBuildTheirAddresses() {
    TokenValidationProperties micronaut = new TokenValidationProperties();
    micronaut.setTrustedIssuers(CONFIG);
    SecureConfigurationProperties spring = new SecureConfigurationProperties();
    // The Spring class reads the raw string from a field, which is set here the way property
    // binding would set it.
    ReflectionTestUtils.setField(spring, "trustedIssuersStr", CONFIG);
    List<TrustedIssuer> issuers = micronaut.getTrustedIssuers();
    assertEquals("[a, b]", issuers.toString());
    assertEquals("[a, b]", spring.getTrustedIssuers().toString());

    TrustedIssuer a = issuers.get(0);
    TrustedIssuer b = issuers.get(1);
    // An issuer matches on its name alone or on its exact uri.
    assertTrue(a.checkIssuerByIssClaim("a"));
    assertTrue(a.checkIssuerByIssClaim("http://a.example/auth/realms/one"));
    assertFalse(a.checkIssuerByIssClaim("http://b.example/auth/realms/one"));
    // A realm that merely begins with a's realm name does not match.
    assertFalse(a.checkIssuerByIssClaim("http://a.example/auth/realms/one-other"));
    // b's url ends in "/realms/", so any realm under it matches.
    assertTrue(b.checkIssuerByIssClaim("http://b.example/auth/realms/any"));

    URI iss = URI.create("http://a.example/auth/realms/one/");
    // The JWK host replaces scheme, host and port, and contextPath "auth" is dropped, leaving
    // "/realms/one". The trailing slash of iss is not doubled before "keys".
    assertEquals("http://jwk.example:8080/realms/one/keys", a.getJwkURI(iss).toString());
    assertEquals("http://jwk.example:8080/realms/one/userinfo", a.getUserinfoURI(iss, "userinfo").toString());
    // With no jwk set, b swaps in its internal host and keeps "/auth" and the realm of the token's
    // iss ("one", not "two"). It appends the default suffix "protocol/openid-connect/certs".
    assertEquals("http://internal:9000/auth/realms/one/protocol/openid-connect/certs", b.getJwkURI(iss).toString());
    // The path's leading slash does not double the separator.
    assertEquals("http://internal:9000/auth/realms/one/info", b.getUserinfoURI(iss, "/info").toString());
  }
}
