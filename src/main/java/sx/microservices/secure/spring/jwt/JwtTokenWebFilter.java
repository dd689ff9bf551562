package sx.microservices.secure.spring.jwt;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Authenticates each exchange by its own token. A valid token's Authentication becomes the security
 * context of the request: in the reactive context and, while the handler runs, in
 * SecurityContextHolder. Without a valid token the exchange goes on unauthenticated.
 */
public class JwtTokenWebFilter implements WebFilter {

    private final JwtTokenProvider jwtTokenProvider;

    public JwtTokenWebFilter(JwtTokenProvider jwtTokenProvider) {
        this.jwtTokenProvider = jwtTokenProvider;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return Mono.defer(() -> {
            // Nothing of an earlier request handled on this thread is kept.
            SecurityContextHolder.clearContext();
            String token = jwtTokenProvider.resolveToken(exchange.getRequest());
            if (token == null || !jwtTokenProvider.validateToken(token)) {
                return chain.filter(exchange);
            }

            Authentication authentication = jwtTokenProvider.getAuthentication(token);
            SecurityContextHolder.getContext().setAuthentication(authentication);
            return chain.filter(exchange)
                    .contextWrite(ReactiveSecurityContextHolder.withAuthentication(authentication))
                    .doFinally(signal -> SecurityContextHolder.clearContext());
        });
    }
}
