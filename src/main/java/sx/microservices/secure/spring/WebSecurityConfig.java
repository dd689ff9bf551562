package sx.microservices.secure.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.HttpStatusServerEntryPoint;
import org.springframework.security.web.server.context.NoOpServerSecurityContextRepository;
import org.springframework.web.server.session.WebSessionManager;

import reactor.core.publisher.Mono;

import sx.microservices.secure.spring.jwt.JwtTokenProvider;
import sx.microservices.secure.spring.jwt.JwtTokenWebFilter;

@Configuration
public class WebSecurityConfig {

    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http, JwtTokenProvider jwtTokenProvider,
                                                            ServerAuthenticationEntryPoint unauthorizedEntryPoint) {
        // Stateless setup: no Basic auth, no CSRF, and a no-op context repository. Nothing is kept
        // between requests, so the JWT filter added after LOGOUT must authenticate every request.
        // The chain permits every exchange and leaves access to the host's method security; it is
        // configured only because ServerHttpSecurity installs the exception handling, which
        // answers 401 through the entry point and 403, only together with authorizeExchange.
        http.httpBasic().disable()
                .csrf().disable()
                .securityContextRepository(NoOpServerSecurityContextRepository.getInstance())
                .authorizeExchange().anyExchange().permitAll()
                .and()
                .exceptionHandling()
                .authenticationEntryPoint(unauthorizedEntryPoint)
                .and()
                .addFilterAfter(new JwtTokenWebFilter(jwtTokenProvider), SecurityWebFiltersOrder.LOGOUT);

        return http.build();
    }

    @Bean
    public WebSessionManager webSessionManager() {
        // Never yields a session, so no WebSession is created or stored for any exchange.
        return exchange -> Mono.empty();
    }

    @Bean
    public ServerAuthenticationEntryPoint unauthorizedEntryPoint() {
        // Unauthenticated requests get only a bare 401 status, not a login redirect or a Basic
        // challenge.
        return new HttpStatusServerEntryPoint(HttpStatus.UNAUTHORIZED);
    }

}
