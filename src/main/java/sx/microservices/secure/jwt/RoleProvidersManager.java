/*
 * Contract for registering roles providers and getting the merged roles and claims for a token's
 * claims and raw token string.
 */
package sx.microservices.secure.jwt;

import java.util.Map;

import sx.microservices.secure.jwt.externalclaims.MicroRolesProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProviderResult;

public interface RoleProvidersManager {
  void addProvider(MicroRolesProvider provider);

  MicroRolesProviderResult getRoles(Map<String, Object> claims, String token);
}
