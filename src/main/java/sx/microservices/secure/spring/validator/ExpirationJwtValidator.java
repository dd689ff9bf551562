/*
 * Rejects a signed JWT when its claims cannot be read or its expiration time has passed; a token
 * with no exp claim is accepted. As the "Expiration" component, it runs first in
 * JwtTokenProvider's validator list.
 */
package sx.microservices.secure.spring.validator;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import sx.microservices.secure.jwt.TokenValidator;

@Component
@Qualifier("Expiration")
public class ExpirationJwtValidator implements TokenValidator {

    private static final Logger log = LoggerFactory.getLogger(ExpirationJwtValidator.class);

    @Override
    public boolean validateToken(SignedJWT jwt) {
        JWTClaimsSet claimsSet = null;
        try {
            claimsSet = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            log.error("Error with parsing jwt token", e);
        }
        // A claims parse failure is logged above and counts as invalid.
        if (claimsSet == null) return false;
        Date expTime = claimsSet.getExpirationTime();
        if(expTime != null){
            final Date now = new Date();
            // The comparison is strict, so exp equal to now to the millisecond still passes; exp
            // 10:00:00 with now 10:00:01 fails.
            if (expTime.before(now)) {
                log.debug("JWT token has expired");
                return false;
            }
        }
        return true;
    }
}
