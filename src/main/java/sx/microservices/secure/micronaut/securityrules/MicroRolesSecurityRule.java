/*
 * A security rule that swaps an authenticated user's roles for those gathered by a role providers
 * manager, then lets the standard @Secured rule decide. At construction the injected role
 * providers are registered on the shared manager. On each request, check resolves the raw token
 * and asks the manager for roles and extra claims. It stores these, along with the sub and
 * session_state claims, as request attributes, and rebuilds the Authentication with the new roles
 * before delegating. getOrder places the rule just ahead of the standard one.
 */
package sx.microservices.secure.micronaut.securityrules;

import io.micronaut.context.annotation.Requires;
import io.micronaut.http.HttpRequest;
import io.micronaut.security.authentication.Authentication;
import io.micronaut.security.rules.SecuredAnnotationRule;
import io.micronaut.security.rules.SecurityRule;
import io.micronaut.security.rules.SecurityRuleResult;
import io.micronaut.security.token.config.TokenConfiguration;
import io.micronaut.security.token.reader.DefaultTokenResolver;
import io.micronaut.web.router.RouteMatch;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

import sx.microservices.secure.jwt.RoleProvidersManager;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProviderResult;
import sx.microservices.secure.micronaut.Request;

/**
 * Учитывает роли от внешних провайдеров ролей и дополнительные claims полученные от провайдеров.
 */
@Requires(beans = SecuredAnnotationRule.class)
@Singleton
public class MicroRolesSecurityRule implements SecurityRule {

    private static final Logger log = LoggerFactory.getLogger(MicroRolesSecurityRule.class);

    private final SecuredAnnotationRule defaultSecuredAnnotationRule;

    private final TokenConfiguration tokenConfiguration;
    private final DefaultTokenResolver tokenResolver;
    // Собирает роли и claims от провайдеров ролей.
    private final RoleProvidersManager rolesManager;


    public MicroRolesSecurityRule(
            SecuredAnnotationRule defaultSecuredAnnotationRule,
            TokenConfiguration tokenConfiguration,
            DefaultTokenResolver tokenResolver,
            RoleProvidersManager rolesManager,
            List<MicroRolesProvider> microRolesProviders
    ) {
        this.defaultSecuredAnnotationRule = defaultSecuredAnnotationRule;
        this.tokenConfiguration = tokenConfiguration;
        this.tokenResolver = tokenResolver;
        this.rolesManager = rolesManager;
        for (MicroRolesProvider provider : microRolesProviders) {
            rolesManager.addProvider(provider);
        }
    }

    @Override
    public Publisher<SecurityRuleResult> check(HttpRequest<?> request, RouteMatch<?> routeMatch, Authentication authentication) {

        // UNKNOWN leaves the decision to the following rules, so anonymous requests, and requests
        // whose token the resolver cannot find, are not judged here.
        if (authentication == null) {
            return Mono.just(SecurityRuleResult.UNKNOWN);
        }

        String tokenInRequest = tokenResolver.resolveToken(request).orElse(null);

        if (tokenInRequest == null) {
            return Mono.just(SecurityRuleResult.UNKNOWN);
        }

        // The Authentication attributes serve as the token claims; sub becomes userId and
        // session_state becomes armId on the request.
        Map<String, Object> claims = authentication.getAttributes();
        String userId = (String) claims.get("sub");
        Object armId = claims.get("session_state");

        // Получаем роли.
        MicroRolesProviderResult rolesProviderResult = rolesManager.getRoles(claims, tokenInRequest);
        // The new Authentication takes its roles only from the provider result, so roles on the
        // original Authentication are not carried over unless the manager returns them.
        Set<String> allRoles = rolesProviderResult.getRoles();

        // A copy of the original attributes goes into the new Authentication.
        Map<String, Object> claimsMap = new HashMap<>(claims);

        // Пишем инфо в request.
        request
                .setAttribute(Request.ALL_ROLES_SET_ATTRIBUTE, allRoles)
                .setAttribute(Request.ADDITIONAL_CLAIMS_ATTRIBUTE, rolesProviderResult.getClaims())
                .setAttribute("userId", userId)
                .setAttribute("armId", armId);


        // Новая аутентификация с ролями от провайдеров для проверки стандартным правилом.
        Authentication newAuth = Authentication.build(authentication.getName(), allRoles, claimsMap);

        // Whatever the standard rule returns, UNKNOWN included, becomes this rule's result.
        return defaultSecuredAnnotationRule.check(request, routeMatch, newAuth);
    }

    /**
     * With a standard order of 0 this returns -1; lower orders are consulted first.
     */
    @Override
    public int getOrder() {
        // Выполнить проверку до стандартного SecuredAnnotationRule.
        return defaultSecuredAnnotationRule.getOrder() - 1;
    }

    /**
     * Unlike the other constructor, this one registers no providers, so the manager keeps whatever
     * providers it already has.
     */
    public MicroRolesSecurityRule(
            final SecuredAnnotationRule defaultSecuredAnnotationRule,
            final TokenConfiguration tokenConfiguration,
            final DefaultTokenResolver tokenResolver,
            final RoleProvidersManager rolesManager
    ) {
        this.defaultSecuredAnnotationRule = defaultSecuredAnnotationRule;
        this.tokenConfiguration = tokenConfiguration;
        this.tokenResolver = tokenResolver;
        this.rolesManager = rolesManager;
    }
}
