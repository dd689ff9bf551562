/*
 * Contract for pluggable role sources, queried with decoded token claims and the raw token.
 */
package sx.microservices.secure.jwt.externalclaims;

import java.util.Map;

public interface MicroRolesProvider {
    public boolean isEnabled();

    public MicroRolesProviderResult getRoles(Map<String,Object> claims, String token);

}
