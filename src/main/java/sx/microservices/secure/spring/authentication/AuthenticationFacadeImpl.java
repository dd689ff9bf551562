/*
 * Exposes the user and arm identifiers of the current request through AuthenticationFacade by
 * reading the thread's Spring Security context and using it only when it holds an
 * AuthenticationDetails token.
 */
package sx.microservices.secure.spring.authentication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import sx.microservices.secure.AuthenticationFacade;

@Component
public class AuthenticationFacadeImpl implements AuthenticationFacade {

    private AuthenticationDetails getAuthentication() {

        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication or any other token type yields null, which the getters turn
        // into a null identifier.
        return auth instanceof AuthenticationDetails ? (AuthenticationDetails) auth : null;
    }

    @Override
    public String getUserId() {
        // getAuthentication runs twice: once for the null check and once for the value.
        return getAuthentication() != null
                ? getAuthentication().getUserId()
                : null;
    }

    @Override
    public String getArmId() {
        return getAuthentication() != null
                ? getAuthentication().getArmId()
                : null;
    }
}
