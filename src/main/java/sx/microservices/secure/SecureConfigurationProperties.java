/*
 * Supplies the settings that the token validator and the roles manager read: trusted issuers,
 * realm filtering, role sources, claim names and cache limits.
 */
package sx.microservices.secure;

import java.util.List;

import sx.microservices.secure.jwt.TrustedIssuer;

public interface SecureConfigurationProperties {
  List<String> getScopes();

  boolean isTokenValidationEnabled();

  boolean isRestrictRealmsEnabled();

  String[] getAllowedRealms();

  boolean isTokenRolesEnabled();

  boolean isTokenRolesDefaultRolesEnabled();

  boolean isTokenRolesRealmRolesEnabled();

  boolean isTokenRolesClientRolesEnabled();

  boolean isUserinfoRolesEnabled();

  String getUserinfoRolesPath();

  String getRealmAccessClaimName();

  String getResourceAccessClaimName();

  String getRolesClaimName();

  List<TrustedIssuer> getTrustedIssuers();

  List<String> getUserinfoAdditionalClaims();

  boolean isCacheEnabled();

  int getCacheMaximumSize();

  /**
   * Taken as the seconds of idle time after which a cached roles result is dropped.
   */
  int getCacheExpireAfterAccess();
}
