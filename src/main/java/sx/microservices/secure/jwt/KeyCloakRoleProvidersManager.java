/*
 * Collects roles and extra claims for a token by asking each registered, enabled roles provider
 * and merging their results into one. Providers are added through addProvider before getRoles is
 * called. When caching is enabled, getRoles first looks in a Caffeine cache keyed by the raw token
 * string and stores the merged result there afterwards. The cache and the provider list are
 * instance state shared by all calls.
 */
package sx.microservices.secure.jwt;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sx.microservices.secure.SecureConfigurationProperties;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProviderResult;

@Singleton
public class KeyCloakRoleProvidersManager implements RoleProvidersManager {
  private static final Logger log = LoggerFactory.getLogger(KeyCloakRoleProvidersManager.class);
  /**
   * Keyed by the whole token string, so two tokens with identical claims get separate entries.
   */
  private final Cache<String, MicroRolesProviderResult> tokenToRolesCache;
  private final SecureConfigurationProperties secureConfigurationProperties;
  private final List<MicroRolesProvider> rolesProviders;

  public KeyCloakRoleProvidersManager(SecureConfigurationProperties secureConfigurationProperties) {
    this.rolesProviders = new ArrayList<>();
    this.secureConfigurationProperties = secureConfigurationProperties;
    this.tokenToRolesCache = Caffeine.newBuilder()
        .maximumSize(secureConfigurationProperties.getCacheMaximumSize())
        .expireAfterAccess(secureConfigurationProperties.getCacheExpireAfterAccess(), TimeUnit.SECONDS)
        .build();
  }

  /**
   * Takes an externally built cache instead of building one from the size and expiry settings.
   */
  public KeyCloakRoleProvidersManager(Cache<String, MicroRolesProviderResult> tokenToRolesCache,
      SecureConfigurationProperties secureConfigurationProperties) {
    this.rolesProviders = new ArrayList<>();
    this.tokenToRolesCache = tokenToRolesCache;
    this.secureConfigurationProperties = secureConfigurationProperties;
  }

  @Override
  public void addProvider(MicroRolesProvider provider) {
    rolesProviders.add(provider);
  }

  @Override
  public MicroRolesProviderResult getRoles(Map<String, Object> claims, @NotNull String token) {
    MicroRolesProviderResult microRolesProviderResult;
    if (secureConfigurationProperties.isCacheEnabled()) {
      // A miss gives null, which falls through to querying the providers.
      microRolesProviderResult = tokenToRolesCache.getIfPresent(token);
    } else {
      microRolesProviderResult = null;
    }

    if (microRolesProviderResult != null) {
      log.debug("getRoles() > {} roles found using cache", microRolesProviderResult.getRoles().size());
      return microRolesProviderResult;
    }

    microRolesProviderResult = new MicroRolesProviderResult();

    // Providers are queried in parallel. Disabled providers are skipped and null results are
    // dropped, while toList keeps registration order for the merge below.
    List<MicroRolesProviderResult> providerResults = rolesProviders.parallelStream()
        .filter(MicroRolesProvider::isEnabled)
        .map(microRolesProvider -> microRolesProvider.getRoles(claims, token))
        .filter(Objects::nonNull)
        .toList();

    for (MicroRolesProviderResult providerResult : providerResults) {
      microRolesProviderResult.getRoles().addAll(providerResult.getRoles());
      // Because of putAll, a claim name returned by several providers ends up with the value from
      // the last of them in registration order.
      microRolesProviderResult.getClaims().putAll(providerResult.getClaims());
    }

    log.debug("getRoles() > {} roles found using roles providers", microRolesProviderResult.getRoles().size());

    if (secureConfigurationProperties.isCacheEnabled()) {
      // An empty result is cached too, so the providers are not asked again for that token until
      // the entry expires.
      tokenToRolesCache.put(token, microRolesProviderResult);
    }

    return microRolesProviderResult;
  }
}
