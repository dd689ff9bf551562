/*
 * Decides whether a signed JWT is accepted, returning false at the first failed check. When
 * validation is switched off, every token passes. Otherwise the iss claim must match a trusted
 * issuer and form a URI with a scheme and host, and the token may also need to belong to an
 * allowed realm. The signature must then verify against one of the keys the provider returns for
 * the JWK endpoint derived from that issuer.
 */
package sx.microservices.secure.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.micronaut.core.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sx.microservices.secure.SecureConfigurationProperties;

public class KeyCloakTokenValidator implements TokenValidator {
  private static final Logger log = LoggerFactory.getLogger(KeyCloakTokenValidator.class);
  private final SSORSAPublicKeyProvider publicKeyProvider;
  private final SecureConfigurationProperties secureConfigurationProperties;

  private final JWSVerifierFactory jwsVerifierFactory = new DefaultJWSVerifierFactory();

  public KeyCloakTokenValidator(SSORSAPublicKeyProvider publicKeyProvider, SecureConfigurationProperties secureConfigurationProperties) {
    this.publicKeyProvider = publicKeyProvider;
    this.secureConfigurationProperties = secureConfigurationProperties;
  }

  @Override
  public boolean validateToken(SignedJWT jwt) {
    if (!secureConfigurationProperties.isTokenValidationEnabled()) {
      return true;
    }

    JWTClaimsSet jwtClaimsSet;
    String issuer;
    try {
      // A malformed payload fails parsing here, and the token is rejected rather than the
      // exception being propagated.
      jwtClaimsSet = jwt.getJWTClaimsSet();
      issuer = jwtClaimsSet.getIssuer();
    } catch (ParseException ex) {
      log.error("verify() > Unable to parse the token!", ex);
      return false;
    }

    if (StringUtils.isEmpty(issuer)) {
      log.error("verify() > The issuer is absent!");
      return false;
    }

    // check the issuer
    TrustedIssuer trustedIssuer = null;
    for (TrustedIssuer trusted : secureConfigurationProperties.getTrustedIssuers()) {
      // The first issuer in configured order wins, matched either by exact name or by URI prefix.
      if (trusted.checkIssuerByIssClaim(issuer)) {
        trustedIssuer = trusted;
        break;
      }
    }
    if (trustedIssuer == null) {
      log.error("verify() > The issuer is NOT trusted! - {}", issuer);
      return false;
    }
    log.debug("verify() > The issuer found for the current token. iss: '{}', issuer: '{}'", issuer, trustedIssuer);
    // With an internal URL set, it replaces the token iss for the rest of the checks, so both the
    // realm fallback and the JWK path come from its path.
    if (trustedIssuer.getJwkInternalURI() != null) {
      issuer = trustedIssuer.getJwkInternalURI().toString();
    }

    // issuer is a URI? check the scheme and host fields
    URI issUri;
    try {
      issUri = new URI(issuer);
      // For example, "my-issuer" parses as a relative URI with a null scheme and host. A token
      // trusted only by name is therefore rejected here unless an internal URL replaced it.
      if (issUri.getScheme() == null || issUri.getHost() == null) {
        log.error("verify() > An issuer token field must represent URI!");
        return false;
      }
    } catch (URISyntaxException ex) {
      log.error("verify() > An issuer token field must represent URI!", ex);
      return false;
    }

    // check the token realm if enabled
    if (secureConfigurationProperties.isRestrictRealmsEnabled()) {
      String tokenRealm = null;
      Object realmClaimValue = jwtClaimsSet.getClaim("realm");
      if (realmClaimValue instanceof String) {
        tokenRealm = ((String) realmClaimValue);
      }

      if (tokenRealm == null) {
        tokenRealm = getRealmByIssURI(issUri);
      }

      if (tokenRealm == null || tokenRealm.isEmpty()) {
        log.error("verify() > Unable to get the issuer realm!");
        return false;
      }

      boolean realmAllowed = false;
      for (String allowedRealm : secureConfigurationProperties.getAllowedRealms()) {
        // "*" allows any realm. Other entries are trimmed first, so " master" matches the realm
        // "master".
        if ("*".equals(allowedRealm) || tokenRealm.equals(allowedRealm.trim())) {
          realmAllowed = true;
          break;
        }
      }

      if (!realmAllowed) {
        log.error("verify() > Realm {} is not allowed!", tokenRealm);
        return false;
      }
    }

    URI jwkUri = trustedIssuer.getJwkURI(issUri);
    RSAPublicKey[] publicKeys = publicKeyProvider.getPublicKeys(jwt, jwkUri);
    // In the shown key provider, null comes from a key set that failed to parse, and an empty
    // array from one with no usable RSA keys.
    if (publicKeys == null || publicKeys.length == 0) {
      log.error("verify() > Unable to get the public key!");
      return false;
    }

    // Each key is tried in turn. A JOSEException for one key is logged, and the next key is tried.
    for (PublicKey publicKey : publicKeys) {
      JWSVerifier verifier;
      try {
        verifier = jwsVerifierFactory.createJWSVerifier(jwt.getHeader(), publicKey);
        if (jwt.verify(verifier)) {
          return true;
        }
      } catch (JOSEException ex) {
        log.error("verify() > Unable to verify the token signature by the JWSVerifier!", ex);
      }
    }

    log.error("verify() > JWT signature verification failed!");
    return false;
  }

  /**
   * Returns the last path segment when the part before it ends with "realms", else null. For
   * example, "/auth/realms/Site-Admin/" loses its trailing slash, the prefix is "/auth/realms",
   * and the result is "Site-Admin". "/Site-Admin" gives an empty prefix, so the result is null.
   */
  private String getRealmByIssURI(URI issUri) {
    String issPath = issUri.getPath();
    if (issPath == null || issPath.isEmpty()) {
      return null;
    }

    if (issPath.endsWith("/")) {
      issPath = issPath.substring(0, issPath.length() - 1);
    }

    int lastSlash = issPath.lastIndexOf('/');
    if (lastSlash <= -1) {
      return null;
    }

    String sectionBeforeRealm = issPath.substring(0, lastSlash);
    if (!sectionBeforeRealm.endsWith("realms")) {
      return null;
    }

    return issPath.substring(lastSlash + 1);
  }
}
