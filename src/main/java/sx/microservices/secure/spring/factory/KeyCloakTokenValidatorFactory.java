/*
 * Declares the public key provider and the KeyCloak-qualified token validator built on it. The
 * same provider bean is also injected into MicroRolesUserinfoProvider in JwtTokenProviderFactory.
 */
package sx.microservices.secure.spring.factory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sx.microservices.secure.SecureConfigurationProperties;
import sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.KeyCloakTokenValidator;
import sx.microservices.secure.jwt.SSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.TokenValidator;

@Configuration
public class KeyCloakTokenValidatorFactory {

    @Bean
    public SSORSAPublicKeyProvider publicKeyProvider(){
        return new KeyCloakSSORSAPublicKeyProvider();
    }

    @Bean
    @Qualifier("KeyCloak")
    public TokenValidator tokenValidator(SSORSAPublicKeyProvider publicKeyProvider, SecureConfigurationProperties secureConfigurationProperties){
        return new KeyCloakTokenValidator(publicKeyProvider,secureConfigurationProperties);
    }
}
