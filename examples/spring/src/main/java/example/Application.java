/*
 * Runs a reactive Spring Boot application whose scan also covers sx.microservices.secure.spring,
 * so that package's beans secure this app too. GET /whoami is open only to the "admin" authority.
 * It answers with the caller's user id and arm id from the injected AuthenticationFacade, and with
 * the authorities and additional claims of the Authentication in the reactive security context.
 */
package example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import sx.microservices.secure.AuthenticationFacade;
import sx.microservices.secure.spring.authentication.AuthenticationDetails;

@SpringBootApplication(scanBasePackages = {"example", "sx.microservices.secure.spring"})
@EnableReactiveMethodSecurity
@RestController
public class Application {

    private final AuthenticationFacade authenticationFacade;

    public Application(AuthenticationFacade authenticationFacade) {
        this.authenticationFacade = authenticationFacade;
    }

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @GetMapping("/whoami")
    @PreAuthorize("hasAuthority('admin')")
    public Mono<Map<String, Object>> whoami() {
        // The body is built inside map on the reactive context, so it sees the Authentication the
        // web filter wrote there. With no context, the Mono completes empty.
        return ReactiveSecurityContextHolder.getContext().map(context -> {
            // The cast expects the library's AuthenticationDetails. Any other Authentication type
            // throws ClassCastException here.
            AuthenticationDetails authentication = (AuthenticationDetails) context.getAuthentication();
            // LinkedHashMap keeps the keys in this order in the JSON answer.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("userId", authenticationFacade.getUserId());
            body.put("armId", authenticationFacade.getArmId());
            // Authorities become plain strings, such as ["admin"], for the JSON.
            body.put("authorities", authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList());
            body.put("additionalClaims", authentication.getAdditionalClaims());
            return body;
        });
    }
}
