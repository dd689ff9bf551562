/*
 * Spring Security authentication token that counts as authenticated from the moment it is built,
 * and carries granted authorities, an optional map of extra claims and two deprecated identifiers.
 * Setters return this so values can be chained after construction. Credentials and principal are
 * both null, so identity is read from the deprecated getters or the claims map.
 */
package sx.microservices.secure.spring.authentication;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class AuthenticationDetails extends AbstractAuthenticationToken {

    @Deprecated
    private String userId;
    @Deprecated
    private String armId;
    private Map<String, Object> additionalClaims;

    public AuthenticationDetails(Collection<? extends GrantedAuthority> authorities,
                                 String userId,
                                 String armId) {
        // Delegates to the authorities-only constructor, which also marks the token authenticated.
        this(authorities);
        this.userId = userId;
        this.armId = armId;
    }

    /**
     * Both constructors pass through here, so every instance starts authenticated.
     */
    public AuthenticationDetails(Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    /**
     * Null until setAdditionalClaims is called; the map is stored as passed, without copying.
     */
    public Map<String, Object> getAdditionalClaims() {
        return additionalClaims;
    }

    public AuthenticationDetails setAdditionalClaims(Map<String, Object> additionalClaims) {
        this.additionalClaims = additionalClaims;
        return this;
    }

    /* Deprecated Methods */

    @Deprecated
    public String getUserId() {
        return userId;
    }

    @Deprecated
    public String getArmId() {
        return armId;
    }

    @Deprecated
    public AuthenticationDetails setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    @Deprecated
    public AuthenticationDetails setArmId(final String armId) {
        this.armId = armId;
        return this;
    }
}
