/*
 * Supplies the RSA public keys that the token validator tries against a JWT signature, downloading
 * them from a JWK set endpoint. getPublicKeys picks a path from the token header. With a key ID,
 * it returns the single cached key or forces a fresh download. Without one, it uses the
 * per-endpoint key array and downloads only on a miss. Each download refills both caches as a side
 * effect.
 */
package sx.microservices.secure.jwt;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.Resource;
import com.nimbusds.jwt.SignedJWT;

import jakarta.inject.Singleton;

import java.net.URI;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads RSA keys from a JWK set endpoint. Keys are cached per endpoint URI and key ID for 10 hours
 * and per endpoint URI for 10 minutes after last access. Both caches are static, so all instances
 * share them.
 */
@Singleton
public class KeyCloakSSORSAPublicKeyProvider implements SSORSAPublicKeyProvider {
  private static final Logger log = LoggerFactory.getLogger(KeyCloakSSORSAPublicKeyProvider.class);
  private static final DefaultResourceRetriever resourceRetriever = new DefaultResourceRetriever();
  private static final Cache<String, RSAPublicKey> kidToPublicKeysCache = Caffeine.newBuilder()
      .maximumSize(1024)
      .expireAfterAccess(10, TimeUnit.HOURS)
      .build();
  private static final Cache<String, RSAPublicKey[]> urlToPublicKeysCache = Caffeine.newBuilder()
      .maximumSize(1024)
      .expireAfterAccess(10, TimeUnit.MINUTES)
      .build();

  @Override
  public RSAPublicKey[] getPublicKeys(SignedJWT jwt, URI jwkUri) {
    String kid = jwt.getHeader().getKeyID();
    if (kid != null) {
      RSAPublicKey key = kidToPublicKeysCache.getIfPresent(jwkUri + "#" + kid);
      if (key != null) {
        return new RSAPublicKey[]{key};
      } else {
        // An uncached key ID bypasses the per-endpoint array, so a cached list lacking that key
        // cannot be returned. The reload then returns every key from the endpoint, and the caller
        // tries each one.
        return loadKeys(jwkUri, true);
      }
    } else {
      return loadKeys(jwkUri, false);
    }
  }

  private RSAPublicKey[] loadKeys(URI jwkUri, boolean forceReload) {
    if (!forceReload) {
      // Is public key already presented in cache?
      RSAPublicKey[] cachedKeys = urlToPublicKeysCache.getIfPresent(jwkUri.toString());
      if (cachedKeys != null) {
        return cachedKeys;
      }
    }

    Resource resource;
    try {
      // A failed download throws. A parse failure below returns null instead, which the validator
      // treats as no key found.
      resource = resourceRetriever.retrieveResource(jwkUri.toURL());
    } catch (Exception ex) {
      log.error("loadKeysToCache > Error while loading public keys!", ex);
      throw new RuntimeException("Unable to connect to SSO!", ex);
    }

    // Parse Json and get publicKeys
    JWKSet jwkSet;
    try {
      jwkSet = JWKSet.parse(resource.getContent());
    } catch (Exception ex) {
      log.error("loadKeysToCache > Error while parsing the loaded keys JSON!", ex);
      return null;
    }

    List<RSAPublicKey> publicKeysList = new ArrayList<>();
    // Non-RSA keys and keys that fail conversion are skipped. Each usable key with an ID is cached
    // under "endpoint#kid", the same form that getPublicKeys looks up.
    for (JWK jwk : jwkSet.getKeys()) {
      RSAPublicKey publicKey = convertToRSAPublicKey(jwk);
      if (publicKey == null) {
        continue;
      }

      if (jwk.getKeyID() != null) {
        // by jwkURI and kid
        kidToPublicKeysCache.put(jwkUri + "#" + jwk.getKeyID(), publicKey);
      }

      publicKeysList.add(publicKey);
    }

    // A set with no usable RSA keys yields an empty array, and the next call for that endpoint
    // downloads again.
    RSAPublicKey[] loadedPublicKeys = publicKeysList.toArray(new RSAPublicKey[0]);
    // by jwkURI got from token
    if (!publicKeysList.isEmpty()) {
      // cache only if any key was got
      urlToPublicKeysCache.put(jwkUri.toString(), loadedPublicKeys);
    }
    return loadedPublicKeys;
  }

  /**
   * Returns null for a non-RSA key, or for an RSA key that cannot be converted, so that the caller
   * skips it.
   */
  private RSAPublicKey convertToRSAPublicKey(JWK jwk) {
    if (jwk instanceof RSAKey) {
      try {
        return ((RSAKey) jwk).toRSAPublicKey();
      } catch (JOSEException e) {
        log.error("convertToRSAPublicKey > Unable to parse public key! {}", jwk.toJSONString());
        return null;
      }
    } else {
      return null;
    }
  }
}
