/*
 * Collects role names straight from already-decoded token claims, with no network call. Three
 * separately switchable sources feed one hash set: a top-level roles list, the roles list inside
 * the realm-access map, and the roles lists inside per-client maps of the resource-access claim,
 * chosen by the configured scopes. A claim of the wrong shape is skipped without error, so a
 * missing or malformed claim yields fewer roles rather than a failure.
 */
package sx.microservices.secure.jwt.externalclaims;

import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import sx.microservices.secure.SecureConfigurationProperties;

/**
 *
 * A service to get roles from a JWT token.
 */
@Slf4j
@Singleton
@AllArgsConstructor
public class MicroRolesTokenProvider implements MicroRolesProvider {

    private final SecureConfigurationProperties secureConfigurationProperties;

    @Override
    public boolean isEnabled() {
        return secureConfigurationProperties.isTokenRolesEnabled();
    }

    @Override
    public MicroRolesProviderResult getRoles(Map<String, Object> claims, String token) {
        // The switch is checked here as well as in isEnabled(), so a caller that skips isEnabled()
        // still gets EMPTY when token roles are off.
        if (!secureConfigurationProperties.isTokenRolesEnabled()) {
            return MicroRolesProviderResult.EMPTY;
        }

        // A set, so a role named by more than one source counts once: roles [a,b] plus realm roles
        // [b] gives {a,b}, size 2.
        Set<String> roles = new HashSet<>();

        if (secureConfigurationProperties.isTokenRolesDefaultRolesEnabled()) {
            final Object standardRoles = claims.get(secureConfigurationProperties.getRolesClaimName());
            // Elements are stored through toString(), so non-string entries such as numbers are
            // kept as their text form.
            if (standardRoles instanceof Iterable<?> standardRolesCol) {
                for (Object standardRole : standardRolesCol) {
                    roles.add(standardRole.toString());
                }
            }
        }

        if (secureConfigurationProperties.isTokenRolesRealmRolesEnabled()) {
            final Object realmRolesClaim = claims.get(secureConfigurationProperties.getRealmAccessClaimName());
            if (realmRolesClaim instanceof Map<?, ?> realmRolesClaimMap) {
                final Object realmRolesObject = realmRolesClaimMap.get(secureConfigurationProperties.getRolesClaimName());
                if (realmRolesObject instanceof Iterable<?> realmRolesObjectCol) {
                    for (Object realmRole : realmRolesObjectCol) {
                        roles.add(realmRole.toString());
                    }
                }
            }
        }

        if (secureConfigurationProperties.isTokenRolesClientRolesEnabled()) {
            final Object resources = claims.get(secureConfigurationProperties.getResourceAccessClaimName());
            if (resources instanceof Map<?, ?> resourcesMap) {
                // Each scope is used as a client key in the resource-access map; with no scopes
                // configured, no client roles are read even when this source is enabled.
                final List<String> scopes = secureConfigurationProperties.getScopes();
                if (!scopes.isEmpty()) {
                    for (String scope : scopes) {
                        final Object resource = resourcesMap.get(scope);
                        if (resource instanceof Map<?, ?> resourceMap) {
                            final Object resourceRolesObject = resourceMap.get(secureConfigurationProperties.getRolesClaimName());
                            if (resourceRolesObject instanceof Iterable<?> resourceRolesObjectCol) {
                                for (Object resourceRole : resourceRolesObjectCol) {
                                    roles.add(resourceRole.toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        log.debug("getRoles() > {} token roles found", roles.size());
        return new MicroRolesProviderResult(roles);
    }
}
