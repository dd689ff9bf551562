/*
 * Registers two singleton beans: a Keycloak RSA public key provider, and a token validator built
 * from that provider and the security settings. Micronaut injects the provider bean into
 * tokenValidator, so the validator uses that single shared key provider instance.
 */
package sx.microservices.secure.micronaut.factory;

import io.micronaut.context.annotation.Factory;

import jakarta.inject.Singleton;

import sx.microservices.secure.SecureConfigurationProperties;
import sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.KeyCloakTokenValidator;
import sx.microservices.secure.jwt.SSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.TokenValidator;

/**
 * Создает компонент валидатора токенов KeyCloak.
 */
@Factory
public class KeyCloakTokenValidatorFactory {

    @Singleton
    public SSORSAPublicKeyProvider publicKeyProvider() {
        return new KeyCloakSSORSAPublicKeyProvider();
    }

    @Singleton
    public TokenValidator tokenValidator(
            SSORSAPublicKeyProvider publicKeyProvider,
            SecureConfigurationProperties secureConfigurationProperties
    ) {
        return new KeyCloakTokenValidator(publicKeyProvider, secureConfigurationProperties);
    }

}
