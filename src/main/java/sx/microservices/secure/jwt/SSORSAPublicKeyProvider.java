/*
 * Contract for fetching candidate RSA keys to verify a JWT, given its JWK endpoint.
 */
package sx.microservices.secure.jwt;

import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.security.interfaces.RSAPublicKey;

public interface SSORSAPublicKeyProvider {
  RSAPublicKey[] getPublicKeys(SignedJWT jwt, URI jwkUri);
}
