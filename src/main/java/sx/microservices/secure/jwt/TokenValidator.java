/*
 * Contract for accepting or rejecting a signed JWT as a whole.
 */
package sx.microservices.secure.jwt;

import com.nimbusds.jwt.SignedJWT;

public interface TokenValidator {
  boolean validateToken(SignedJWT jwt);
}
