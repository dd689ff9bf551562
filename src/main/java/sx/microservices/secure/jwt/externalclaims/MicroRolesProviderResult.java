package sx.microservices.secure.jwt.externalclaims;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The roles and extra claims that one provider, or the merged providers, found for a token.
 */
public class MicroRolesProviderResult {

    /**
     * No roles and no claims; shared by every caller, so it cannot be changed.
     */
    public static final MicroRolesProviderResult EMPTY = new MicroRolesProviderResult(Collections.emptySet(), Collections.emptyMap());

    private final Set<String> roles;
    private final Map<String, Object> claims;

    /**
     * Empty, mutable roles and claims to merge into.
     */
    public MicroRolesProviderResult() {
        this(new HashSet<>());
    }

    /**
     * The given roles with empty, mutable claims.
     */
    public MicroRolesProviderResult(Set<String> roles) {
        this(roles, new HashMap<>());
    }

    private MicroRolesProviderResult(Set<String> roles, Map<String, Object> claims) {
        this.roles = roles;
        this.claims = claims;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
