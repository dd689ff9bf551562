/*
 * Declares two named string-list beans, each starting empty, that Spring Boot fills from the list
 * properties under their prefixes. SecureConfigurationProperties injects them through these bean
 * names.
 */
package sx.microservices.secure.spring.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigProvider {

    @Bean(name = "secureScopes")
    @ConfigurationProperties(prefix = "secure-configuration.scopes")
    public List<String> secureScopes() {
        // Stays empty when no property is set under the prefix.
        return new ArrayList<>();
    }

    @Bean(name = "userinfoRolesAdditionalClaims")
    @ConfigurationProperties(prefix = "secure-configuration.userinfo-roles.additional-claims")
    public List<String> userinfoRolesAdditionalClaims() {
        return new ArrayList<>();
    }
}
