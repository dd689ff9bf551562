/*
 * Gathers the secure-configuration settings from Spring properties and serves them through the
 * shared SecureConfigurationProperties interface. Most values are fields filled by @Value with
 * inline defaults. The two list settings come from ConfigProvider's named beans. Trusted issuers
 * arrive as a single string that is parsed only on the first getTrustedIssuers call and then
 * cached in a field for later calls.
 */
package sx.microservices.secure.spring.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import sx.microservices.secure.jwt.TrustedIssuer;

@Configuration
public class SecureConfigurationProperties implements sx.microservices.secure.SecureConfigurationProperties {

    @Autowired
    @Qualifier("secureScopes")
    private List<String> scopes;

    @Autowired
    @Qualifier("userinfoRolesAdditionalClaims")
    private List<String> userinfoRolesAdditionalClaims;

    /**
     * Defaults to true, so validation stays on unless it is turned off explicitly.
     */
    @Value("${secure-configuration.token-validation.enabled:true}")
    private boolean tokenValidationEnabled;

    /**
     * Empty by default, which leaves the trusted issuer list empty.
     */
    @Value("${secure-configuration.token-validation.trusted-issuers:}")
    private String trustedIssuersStr;

    /**
     * Null until getTrustedIssuers first runs; after that it holds the parsed list.
     */
    private List<TrustedIssuer> trustedIssuers;

    @Value("${secure-configuration.restrict-realms.enabled:false}")
    private boolean restrictRealmsEnabled;

    /**
     * Spring splits a comma-separated value into the array; the default is the single entry "*".
     */
    @Value("${secure-configuration.restrict-realms.realms-allowed:*}")
    private String[] allowedRealms;

    @Value("${secure-configuration.token-roles.enabled:true}")
    private boolean tokenRolesEnabled;

    @Value("${secure-configuration.token-roles.default-roles:true}")
    private boolean tokenRolesDefaultRolesEnabled;

    @Value("${secure-configuration.token-roles.realm-roles:true}")
    private boolean tokenRolesRealmRolesEnabled;

    @Value("${secure-configuration.token-roles.client-roles:true}")
    private boolean tokenRolesClientRolesEnabled;

    @Value("${secure-configuration.userinfo-roles.enabled:false}")
    private boolean userinfoRolesEnabled;

    @Value("${secure-configuration.userinfo-roles.path:}")
    private String userinfoRolesPath;

    @Value("${secure-configuration.realm-access-claim-name:realm_access}")
    private String realmAccessClaimName;

    @Value("${secure-configuration.resource-access-claim-name:resource_access}")
    private String resourceAccessClaimName;

    @Value("${secure-configuration.roles-claim-name:roles}")
    private String rolesClaimName;

    /* Cache */
    @Value("${secure-configuration.cache.enabled:true}")
    private boolean cacheEnabled;

    @Value("${secure-configuration.cache.maximumSize:1024}")
    private int cacheMaximumSize;

    @Value("${secure-configuration.cache.expireAfterAccess:60}")
    private int cacheExpireAfterAccess;

    @Override
    public List<String> getScopes() {
        return scopes;
    }

    @Override
    public boolean isTokenValidationEnabled() {
        return tokenValidationEnabled;
    }

    @Override
    public boolean isRestrictRealmsEnabled() {
        return restrictRealmsEnabled;
    }

    @Override
    public String[] getAllowedRealms() {
        return allowedRealms;
    }

    @Override
    public boolean isTokenRolesEnabled() {
        return tokenRolesEnabled;
    }

    @Override
    public boolean isTokenRolesDefaultRolesEnabled() {
        return tokenRolesDefaultRolesEnabled;
    }

    @Override
    public boolean isTokenRolesRealmRolesEnabled() {
        return tokenRolesRealmRolesEnabled;
    }

    @Override
    public boolean isTokenRolesClientRolesEnabled() {
        return tokenRolesClientRolesEnabled;
    }

    @Override
    public boolean isUserinfoRolesEnabled() {
        return userinfoRolesEnabled;
    }

    @Override
    public String getUserinfoRolesPath() {
        return userinfoRolesPath;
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

        // A list built by an earlier call is returned as is.
        if (trustedIssuers != null) {
            return trustedIssuers;
        }

        List<TrustedIssuer> newTrustedIssuers = new ArrayList<>();

        if (trustedIssuersStr != null && !trustedIssuersStr.isEmpty()) {
            // Strips all whitespace and square brackets, then splits on "name=" with any preceding
            // commas. For example, "[name=a, k=1], [name=b]" becomes "name=a,k=1,name=b" and
            // splits into "", "a,k=1" and "b".
            String[] issuersConfigStrings = trustedIssuersStr.replaceAll("\\s+|\\[|]", "").split(",*name=");
            for (String issuersConfigString : issuersConfigStrings) {
                // Drops the empty piece that the split produces before a leading "name=".
                if (issuersConfigString.isEmpty()) {
                    continue;
                }
                // Each piece holds one issuer's name followed by its other comma-separated
                // settings, without the "name=" prefix, and is parsed by TrustedIssuer.
                newTrustedIssuers.add(new TrustedIssuer(issuersConfigString));
            }

            trustedIssuers = newTrustedIssuers;
            return trustedIssuers;
        }

        // With no configured string, the field caches an empty list, but this call returns a
        // separate new empty list; later calls get the cached one.
        trustedIssuers = newTrustedIssuers;
        return new ArrayList<>();
    }

    @Override
    public List<String> getUserinfoAdditionalClaims() {
        return userinfoRolesAdditionalClaims;
    }

    @Override
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public int getCacheMaximumSize() {
        return cacheMaximumSize;
    }

    @Override
    public int getCacheExpireAfterAccess() {
        return cacheExpireAfterAccess;
    }
}
