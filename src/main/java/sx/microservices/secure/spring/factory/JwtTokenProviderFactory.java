/*
 * Spring configuration that builds the JWT pipeline. Two role providers, one working from the
 * token itself and one using the userinfo route with the public key provider, are handed to a
 * KeyCloak role providers manager. That manager and two qualified validators then go into the
 * JwtTokenProvider. Spring creates the beans in the order their parameters require.
 */
package sx.microservices.secure.spring.factory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sx.microservices.secure.SecureConfigurationProperties;
import sx.microservices.secure.jwt.KeyCloakRoleProvidersManager;
import sx.microservices.secure.jwt.RoleProvidersManager;
import sx.microservices.secure.jwt.SSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.TokenValidator;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesTokenProvider;
import sx.microservices.secure.jwt.externalclaims.MicroRolesUserinfoProvider;
import sx.microservices.secure.spring.jwt.JwtTokenProvider;

@Configuration
public class JwtTokenProviderFactory {

    @Bean
    public List<MicroRolesProvider> getMicroRolesProviders(SecureConfigurationProperties secureConfigurationProperties,
                                                           SSORSAPublicKeyProvider publicKeyProvider){
        // The order in which providers are added here is the order they are registered with the
        // manager below.
        ArrayList<MicroRolesProvider> microRolesProviders = new ArrayList<>();
        microRolesProviders.add(new MicroRolesTokenProvider(secureConfigurationProperties));
        microRolesProviders.add(new MicroRolesUserinfoProvider(secureConfigurationProperties,publicKeyProvider));
        return microRolesProviders;
    }

    @Bean
    public RoleProvidersManager getRoleProvidersManager(SecureConfigurationProperties secureConfigurationProperties
    ,List<MicroRolesProvider> microRolesProviders){
        KeyCloakRoleProvidersManager roleProvidersManager = new KeyCloakRoleProvidersManager(secureConfigurationProperties);
        // Providers are registered one by one, in the order the injected list gives them.
        for (MicroRolesProvider provider : microRolesProviders) {
            roleProvidersManager.addProvider(provider);
        }
        return roleProvidersManager;
    }

    @Bean
    public JwtTokenProvider jwtTokenProvider(RoleProvidersManager rolesManager,@Qualifier("KeyCloak") TokenValidator keyCloakTokenValidator,@Qualifier("Expiration") TokenValidator expirationJwtValidator){

        // Expiration comes first. validateToken uses allMatch, which stops at the first false, so
        // an expired token never reaches the KeyCloak check.
        return new JwtTokenProvider(List.of(expirationJwtValidator,keyCloakTokenValidator),rolesManager);
    }
}
