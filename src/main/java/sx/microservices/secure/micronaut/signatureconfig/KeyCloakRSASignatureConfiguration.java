/*
 * Registers a singleton that plugs an injected TokenValidator into Micronaut's JWT signature
 * checking. supports accepts any algorithm in the Nimbus RSASSAVerifier supported set, and verify
 * hands the whole token to the validator.
 */
package sx.microservices.secure.micronaut.signatureconfig;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import io.micronaut.security.token.jwt.signature.SignatureConfiguration;

import jakarta.inject.Singleton;

import sx.microservices.secure.jwt.TokenValidator;

@Singleton
public class KeyCloakRSASignatureConfiguration implements SignatureConfiguration {

    private final TokenValidator tokenValidator;

    @Override
    public String supportedAlgorithmsMessage() {
        return "Only the RS256, RS384, RS512, PS256, PS384 and PS512 algorithms"
                + " are supported by the KeyCloakTokenValidator";
    }

    @Override
    public boolean supports(JWSAlgorithm algorithm) {
        return RSASSAVerifier.SUPPORTED_ALGORITHMS.contains(algorithm);
    }

    @Override
    public boolean verify(SignedJWT jwt) {
        // The result is whatever the validator returns; this class does no signature computation
        // of its own.
        return tokenValidator.validateToken(jwt);
    }

    public KeyCloakRSASignatureConfiguration(final TokenValidator tokenValidator) {
        this.tokenValidator = tokenValidator;
    }
}
