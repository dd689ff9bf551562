/*
 * Binds the secure-configuration settings and exposes them through the core security settings
 * interface. Each group of settings lives in its own nested properties class. Micronaut fills each
 * nested class from its own prefix under secure-configuration (for example
 * secure-configuration.cache) and passes the five instances to the constructor. The interface
 * getters then read straight from those instances, while the claim names and scopes live on the
 * outer class. The @Context annotation makes Micronaut create the bean when the application
 * context starts rather than on first use, so binding happens up front.
 */
package sx.microservices.secure.micronaut;

import io.micronaut.context.annotation.ConfigurationProperties;
import io.micronaut.context.annotation.Context;
import io.micronaut.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sx.microservices.secure.jwt.TrustedIssuer;

/**
 * Настройки безопасности для Micronaut.
 */
@Context
@ConfigurationProperties("secure-configuration")
public class SecureConfigurationProperties implements sx.microservices.secure.SecureConfigurationProperties {

    /**
     * Nested settings groups, assigned once in the constructor, so each interface getter reads the
     * current values of its bound group.
     */
    private final TokenValidationProperties tokenValidation;
    private final RestrictRealmsProperties restrictRealms;
    private final TokenRolesProperties tokenRoles;
    private final UserinfoRolesProperties userinfoRoles;
    private final CacheProperties cache;

    /**
     * Names of the token claims that hold realm roles, per-client roles and the role list inside
     * them. The defaults follow the Keycloak token layout and can be replaced through their
     * setters.
     */
    private String realmAccessClaimName = "realm_access";
    private String resourceAccessClaimName = "resource_access";
    private String rolesClaimName = "roles";

    /**
     * Stays null until setScopes is called, so getScopes returns null when no scopes are
     * configured.
     */
    private List<String> scopes;

    /**
     * Builds a new list and keeps only non-null, non-empty entries, so [read, "", write] becomes
     * [read, write]; the passed list is not kept.
     */
    public void setScopes(List<String> scopes) {
        ArrayList<String> filteredScopes = new ArrayList<>();
        for (String scope : scopes) {
            if (StringUtils.isNotEmpty(scope)) {
                filteredScopes.add(scope);
            }
        }
        this.scopes = filteredScopes;
    }

    @Override
    public boolean isTokenValidationEnabled() {
        return tokenValidation.enabled;
    }

    @Override
    public boolean isRestrictRealmsEnabled() {
        return restrictRealms.enabled;
    }

    /**
     * Returns the bound array as is; by default it holds the single entry "*".
     */
    @Override
    public String[] getAllowedRealms() {
        return restrictRealms.realmsAllowed;
    }

    @Override
    public boolean isTokenRolesEnabled() {
        return tokenRoles.enabled;
    }

    @Override
    public boolean isTokenRolesDefaultRolesEnabled() {
        return tokenRoles.defaultRoles;
    }

    @Override
    public boolean isTokenRolesRealmRolesEnabled() {
        return tokenRoles.realmRoles;
    }

    @Override
    public boolean isTokenRolesClientRolesEnabled() {
        return tokenRoles.clientRoles;
    }

    @Override
    public boolean isUserinfoRolesEnabled() {
        return userinfoRoles.enabled;
    }

    @Override
    public String getUserinfoRolesPath() {
        return userinfoRoles.path;
    }

    @Override
    public String getRealmAccessClaimName() {
        return realmAccessClaimName;
    }

    @Override
    public String getResourceAccessClaimName() {
        return resourceAccessClaimName;
    }

    @Override
    public String getRolesClaimName() {
        return rolesClaimName;
    }

    @Override
    public List<TrustedIssuer> getTrustedIssuers() {
        return tokenValidation.trustedIssuers;
    }

    @Override
    public List<String> getUserinfoAdditionalClaims() {
        return userinfoRoles.additionalClaims;
    }

    @Override
    public boolean isCacheEnabled() {
        return cache.enabled;
    }

    @Override
    public int getCacheMaximumSize() {
        return cache.cacheMaximumSize;
    }

    @Override
    public int getCacheExpireAfterAccess() {
        return cache.cacheExpireAfterAccess;
    }

    @Override
    public List<String> getScopes() {
        return scopes;
    }


    /**
     * Свойства, относящиеся к валидации Jwt токена.
     */
    public TokenValidationProperties getTokenValidation() {
        return tokenValidation;
    }


    /**
     * Свойства, относящиеся к ограничению доступа к realm'у.
     * {@link SecureConfigurationProperties#isRestrictRealmsEnabled()} и {@link SecureConfigurationProperties#getAllowedRealms()}
     */
    public RestrictRealmsProperties getRestrictRealms() {
        return restrictRealms;
    }

    /**
     * Свойства, относящиеся к ролям, полученным из токена.
     * {@link SecureConfigurationProperties#isTokenRolesEnabled()} и остальные
     */
    public TokenRolesProperties getTokenRoles() {
        return tokenRoles;
    }

    /**
     * Свойства, относящиеся к ролям, полученным запросом userinfo.
     * {@link SecureConfigurationProperties#isUserinfoRolesEnabled()} и остальные.
     */
    public UserinfoRolesProperties getUserinfoRoles() {
        return userinfoRoles;
    }

    public CacheProperties getCache() {
        return cache;
    }

    public void setRealmAccessClaimName(final String realmAccessClaimName) {
        this.realmAccessClaimName = realmAccessClaimName;
    }

    public void setResourceAccessClaimName(final String resourceAccessClaimName) {
        this.resourceAccessClaimName = resourceAccessClaimName;
    }

    public void setRolesClaimName(final String rolesClaimName) {
        this.rolesClaimName = rolesClaimName;
    }

    /**
     * Micronaut passes in the nested groups already bound. Their defaults come from each group's
     * own field initialisers, not from this class.
     */
    public SecureConfigurationProperties(
            final TokenValidationProperties tokenValidation,
            final RestrictRealmsProperties restrictRealms,
            final TokenRolesProperties tokenRoles,
            final UserinfoRolesProperties userinfoRoles,
            final CacheProperties cache
    ) {
        this.tokenValidation = tokenValidation;
        this.restrictRealms = restrictRealms;
        this.tokenRoles = tokenRoles;
        this.userinfoRoles = userinfoRoles;
        this.cache = cache;
    }


    /**
     * Bound from secure-configuration.token-validation; validation is on by default and the issuer
     * list starts empty.
     */
    @ConfigurationProperties("token-validation")
    public static class TokenValidationProperties {

        private boolean enabled = true;
        private List<TrustedIssuer> trustedIssuers = Collections.emptyList();

        /**
         * Takes the issuers as one string rather than a list. Whitespace and square brackets are
         * stripped, then the text is split wherever name= follows any run of commas, and each
         * non-empty piece goes to the TrustedIssuer constructor. For example "[name=a, k=1],
         * [name=b, k=2]" becomes "name=a,k=1,name=b,k=2" and splits into "", "a,k=1" and "b,k=2";
         * the leading empty piece is skipped, leaving two issuers.
         */
        public void setTrustedIssuers(String trustedIssuersStr) {
            // A null or empty string leaves the current list untouched.
            if (StringUtils.isEmpty(trustedIssuersStr)) {
                return;
            }
            List<TrustedIssuer> newTrustedIssuers = new ArrayList<>();
            String[] issuersConfigStrings = trustedIssuersStr.replaceAll("\\s+|\\[|]", "").split(",*name=");
            for (String issuersConfigString : issuersConfigStrings) {
                if (issuersConfigString.isEmpty()) {
                    continue;
                }
                newTrustedIssuers.add(new TrustedIssuer(issuersConfigString));
            }
            // Only a non-empty result replaces the list, so input made only of separators, such as
            // "[ ]", also keeps the earlier issuers.
            if (!newTrustedIssuers.isEmpty()) {
                trustedIssuers = newTrustedIssuers;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public List<TrustedIssuer> getTrustedIssuers() {
            return trustedIssuers;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

    }

    /**
     * Bound from secure-configuration.restrict-realms; off unless enabled is set, and its setter
     * replaces the allowed-realms array as a whole.
     */
    @ConfigurationProperties("restrict-realms")
    public static class RestrictRealmsProperties {

        private boolean enabled;

        // По умолчанию разрешены любые realm'ы.
        private String[] realmsAllowed = new String[]{"*"};


        public boolean isEnabled() {
            return enabled;
        }

        public String[] getRealmsAllowed() {
            return realmsAllowed;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setRealmsAllowed(final String[] realmsAllowed) {
            this.realmsAllowed = realmsAllowed;
        }

    }

    /**
     * Bound from secure-configuration.token-roles; token roles, default roles and realm roles are
     * on by default, while client roles stay off until set.
     */
    @ConfigurationProperties("token-roles")
    public static class TokenRolesProperties {

        private boolean enabled = true;
        private boolean defaultRoles = true;
        private boolean realmRoles = true;
        private boolean clientRoles;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isDefaultRoles() {
            return defaultRoles;
        }

        public boolean isRealmRoles() {
            return realmRoles;
        }

        public boolean isClientRoles() {
            return clientRoles;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setDefaultRoles(final boolean defaultRoles) {
            this.defaultRoles = defaultRoles;
        }

        public void setRealmRoles(final boolean realmRoles) {
            this.realmRoles = realmRoles;
        }

        public void setClientRoles(final boolean clientRoles) {
            this.clientRoles = clientRoles;
        }

    }

    /**
     * Bound from secure-configuration.userinfo-roles; disabled by default, and path and
     * additionalClaims stay null until configured, so the matching outer getters can return null.
     */
    @ConfigurationProperties("userinfo-roles")
    public static class UserinfoRolesProperties {

        private boolean enabled;
        private String path;
        private List<String> additionalClaims;

        public boolean isEnabled() {
            return enabled;
        }

        public String getPath() {
            return path;
        }

        public List<String> getAdditionalClaims() {
            return additionalClaims;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setPath(final String path) {
            this.path = path;
        }

        public void setAdditionalClaims(final List<String> additionalClaims) {
            this.additionalClaims = additionalClaims;
        }

    }

    /**
     * Bound from secure-configuration.cache; enabled by default with a maximum size of 1024 and an
     * expire-after-access value of 60, whose unit is set by the code that reads it.
     */
    @ConfigurationProperties("cache")
    public static class CacheProperties {

        private boolean enabled = true;
        private int cacheMaximumSize = 1024;
        private int cacheExpireAfterAccess = 60;

        public boolean isEnabled() {
            return enabled;
        }

        public int getCacheMaximumSize() {
            return cacheMaximumSize;
        }

        public int getCacheExpireAfterAccess() {
            return cacheExpireAfterAccess;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setCacheMaximumSize(final int cacheMaximumSize) {
            this.cacheMaximumSize = cacheMaximumSize;
        }

        public void setCacheExpireAfterAccess(final int cacheExpireAfterAccess) {
            this.cacheExpireAfterAccess = cacheExpireAfterAccess;
        }
    }


}
