package sx.microservices.secure.jwt;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A class implementing the trusted issuer entity.
 * General string representation - <pre><code>Name,Field1=Value1,Field2=Value2...</code></pre>
 * Supported fields:
 * <pre><code>
 * uri - the prefix of the "iss" claim value of a token issued by the trusted issuer. The scheme and host are required always.
 *       e.g. <code>uri=http://realm-host.example/auth/realms/Site-Admin</code>
 * jwk - the URL whose scheme, host and port are used for the keys loading endpoint; the endpoint path is built from the token "iss" path and the jwksuffix.
 *       e.g. <code>jwk=http://sso.example/auth/realms/Site-Admin/protocol/openid-connect/certs</code>
 * jwksuffix - the issuer-appended suffix of the keys loading endpoint.
 *       e.g. <code>jwksuffix=/protocol/openid-connect/certs</code>
 * contextPath - the issuer "iss" claim path part which should be ignored for the keys loading endpoint detecting.
 *       e.g. <code>contextPath=/auth</code>
 * internalUrl - the URL whose scheme, host and port are used instead of the "jwk" ones for the keys and userinfo endpoints.
 * </code></pre>
 */
public class TrustedIssuer {
  private static final String SLASH = "/";

  private final String name;
  private URI issuerURI;
  private String contextPath;
  private URI jwkURI;
  private String jwkPathSuffix;
  private URI jwkInternalURI;

  public TrustedIssuer(String configString) {
    String[] configParts = configString.split("[,=]");
    // Only input made solely of separators, such as ",=", yields no parts.
    if (configParts.length < 1) {
      throw new IllegalArgumentException("Unable to parse the trusted issuer config! - " + configString);
    }

    name = configParts[0];

    int pc = 1;
    try {
      // Keys match case-insensitively, and "url" is an alias for "uri". Unknown keys are skipped
      // with their value. A key with no value makes configParts[pc + 1] throw, which is reported
      // as IllegalArgumentException.
      while (pc < configParts.length) {
        String configKey = configParts[pc];
        if (configKey.equalsIgnoreCase("uri") || configKey.equalsIgnoreCase("url")) {
          issuerURI = URI.create(configParts[pc + 1]);
        } else if (configKey.equalsIgnoreCase("jwk")) {
          jwkURI = URI.create(configParts[pc + 1]);
        } else if (configKey.equalsIgnoreCase("jwksuffix")) {
          jwkPathSuffix = configParts[pc + 1];
        } else if (configKey.equalsIgnoreCase("contextPath")) {
          contextPath = configParts[pc + 1];
        } else if (configKey.equalsIgnoreCase("internalUrl")) {
          jwkInternalURI = URI.create(configParts[pc + 1]);
        }

        pc += 2;
      }
    } catch (Exception ex) {
      throw new IllegalArgumentException("Unable to parse the trusted issuer config! - " + configString, ex);
    }

    if (issuerURI != null) {
      // An issuer URI without scheme or authority is dropped silently, leaving only the name
      // match.
      if (issuerURI.getScheme() == null || issuerURI.getAuthority() == null) {
        issuerURI = null;
      }
    }

    // Without jwk, key loading uses the issuer URI's scheme and authority.
    if (jwkURI == null && issuerURI != null) {
      jwkURI = issuerURI;
    }

    if (jwkPathSuffix != null && !jwkPathSuffix.startsWith(SLASH)) {
      jwkPathSuffix = SLASH + jwkPathSuffix;
    }

    if (jwkPathSuffix == null) {
      jwkPathSuffix = "/protocol/openid-connect/certs";
    }

    if (contextPath != null && !contextPath.startsWith(SLASH)) {
      contextPath = SLASH + contextPath;
    }

    if (contextPath == null) {
      contextPath = "";
    }
  }

  public URI getJwkURI(URI issUri) {
    if (this.jwkURI == null || issUri == null) {
      return null;
    }

    URI sourceUri = jwkInternalURI == null ? jwkURI : jwkInternalURI;
    String jwkScheme = sourceUri.getScheme();
    String jwkAuthority = sourceUri.getAuthority();

    String issPath = issUri.getPath();
    // jwkPathSuffix is never null after construction, so this branch runs only when the iss URI
    // has no path.
    if (issPath == null || jwkPathSuffix == null) {
      if (jwkPathSuffix != null) {
        issPath = jwkPathSuffix;
      }
    } else {
      if (issPath.startsWith(contextPath)) {
        // replaceFirst treats contextPath as a regular expression.
        issPath = issPath.replaceFirst(contextPath, "");
      }

      if (issPath.endsWith(SLASH)) {
        issPath = issPath.substring(0, issPath.length() - 1) + jwkPathSuffix;
      } else {
        issPath = issPath + jwkPathSuffix;
      }
    }

    try {
      return new URI(jwkScheme, jwkAuthority, issPath, null, null);
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  public URI getUserinfoURI(URI issUri, String userinfoRolesPath) {
    if (userinfoRolesPath == null) {
      userinfoRolesPath = "";
    }

    if (!userinfoRolesPath.startsWith(SLASH)) {
      userinfoRolesPath = SLASH + userinfoRolesPath;
    }

    String issPath = issUri.getPath();
    if (issPath == null) {
      issPath = "";
    }

    if (issPath.startsWith(contextPath)) {
      issPath = issPath.replaceFirst(contextPath, "");
    }

    if (issPath.endsWith(SLASH)) {
      issPath = issPath.substring(0, issPath.length() - 1);
    }

    String trustedUserinfoUriString;
    try {
      URI sourceUri = jwkInternalURI == null ? jwkURI : jwkInternalURI;
      trustedUserinfoUriString = sourceUri.getScheme() +
          "://" +
          sourceUri.getAuthority() +
          issPath +
          userinfoRolesPath;
      return new URI(trustedUserinfoUriString);
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  public boolean checkIssuerByIssClaim(String issClaim) {
    // The iss claim must equal the configured name exactly. Otherwise it must be the issuer URI
    // string or start with it followed by a slash, compared as plain text.
    if (name.equals(issClaim)) {
      // Issuer from the token checked - it's trusted!
      return true;
    }

    // Another variant for checking - looking for the token issuer URI as a prefix up to a slash
    if (issuerURI == null) {
      return false;
    }
    String issuerPrefix = issuerURI.toString().endsWith(SLASH) ? issuerURI.toString() : issuerURI + SLASH;
    return (issClaim + SLASH).startsWith(issuerPrefix);
  }

  @Override
  public String toString() {
    // This name is what logs print for the matched issuer.
    return name;
  }

  public URI getJwkInternalURI() {
    return jwkInternalURI;
  }
}
