/*
 * Fetches roles for the token's subject from the issuer's userinfo endpoint. getRoles matches the
 * iss claim to a configured trusted issuer, derives the userinfo URI, and calls
 * getUserinfoContent, which sends the token as a bearer credential and reads the body through
 * readFromHttpStream. The body is parsed as plain JSON, or, for a JWT response, its signature is
 * first checked against the issuer's public keys. The userinfo subject must then equal the token's
 * sub. Roles come from scope-keyed lists in the resource-access claim, and configured extra claims
 * are copied into the result.
 */
package sx.microservices.secure.jwt.externalclaims;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

import jakarta.inject.Singleton;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import sx.microservices.secure.SecureConfigurationProperties;
import sx.microservices.secure.jwt.SSORSAPublicKeyProvider;
import sx.microservices.secure.jwt.TrustedIssuer;
import sx.microservices.secure.utils.HttpHeader;
import sx.microservices.secure.utils.HttpUtils;

/**
 *
 * A service to get roles from an SSO Userinfo.
 */
@Slf4j
@Singleton
@AllArgsConstructor
public class MicroRolesUserinfoProvider implements MicroRolesProvider {

    /**
     * Compared exactly against the Content-Encoding header to decide whether the body is
     * gunzipped.
     */
    private static final String GZIP = "gzip";
    private static final String BEARER_PREFIX = "Bearer ";

    private final SecureConfigurationProperties secureConfigurationProperties;
    private final SSORSAPublicKeyProvider publicKeyProvider;

    private final JWSVerifierFactory jwsVerifierFactory = new DefaultJWSVerifierFactory();

    @Override
    public boolean isEnabled() {
        return secureConfigurationProperties.isUserinfoRolesEnabled();
    }

    @Override
    public MicroRolesProviderResult getRoles(Map<String, Object> claims, String token) {
        // Checked here as well as in isEnabled(), so a direct call with the feature off returns
        // EMPTY without any HTTP request.
        if (!secureConfigurationProperties.isUserinfoRolesEnabled()) {
            return MicroRolesProviderResult.EMPTY;
        }

        // Without a token there is nothing to send as the bearer credential, so the call stops
        // before any issuer lookup.
        if (token == null || token.isEmpty()) {
            return MicroRolesProviderResult.EMPTY;
        }

        Object iss = claims.get("iss");

        // A missing or non-string iss falls through to the final else branch and yields EMPTY.
        if (iss instanceof String issuer) {
            TrustedIssuer trustedIssuer = null;
            // The first configured issuer, in list order, that accepts the iss value wins; any
            // later matches are ignored.
            for (TrustedIssuer trusted : secureConfigurationProperties.getTrustedIssuers()) {
                if (trusted.checkIssuerByIssClaim(issuer)) {
                    trustedIssuer = trusted;
                    break;
                }
            }

            if (trustedIssuer == null) {
                log.error("getRoles() > No trusted issuers found!");
                return MicroRolesProviderResult.EMPTY;
            }

            log.debug("getRoles() > The issuer found for the current token. iss: '{}', issuer: '{}'", issuer, trustedIssuer);

            URI issURI;
            try {
                issURI = new URI(issuer);
            } catch (URISyntaxException ex) {
                log.error("getRoles() > The \"iss\" claim must represent an URI!", ex);
                return MicroRolesProviderResult.EMPTY;
            }

            // The userinfo address depends on both the parsed issuer and the configured path; a
            // null result means this issuer cannot supply one.
            URI userinfoUri = trustedIssuer.getUserinfoURI(issURI, secureConfigurationProperties.getUserinfoRolesPath());

            if (userinfoUri == null) {
                log.error("getRoles() > Unable to get the trusted issuer userinfo URI! - {}, path: {}", trustedIssuer, secureConfigurationProperties.getUserinfoRolesPath());
                return MicroRolesProviderResult.EMPTY;
            }

            UserInfoContent userinfoContent;
            // Unlike the other failures in this method, which log and return EMPTY, a failed fetch
            // or non-200 status reaches the caller as a RuntimeException.
            try {
                userinfoContent = getUserinfoContent(userinfoUri, token);
            } catch (Exception ex) {
                throw new RuntimeException("Unable to load userinfo!");
            }

            JWTClaimsSet claimsSet;
            // Only JSON and JWT bodies are accepted. Any other detected type is rejected, while an
            // undetected type has already been turned into JWT by getUserinfoContent.
            if (!userinfoContent.isJson()) {
                if (!userinfoContent.isJWT()) {
                    log.error("getRoles() > The Userinfo response has wrong content type!");
                    return MicroRolesProviderResult.EMPTY;
                }

                log.debug("getRoles() > An 'application/jwt' UserInfo found.");

                JWT userinfoJwt;
                try {
                    userinfoJwt = JWTParser.parse(userinfoContent.toString());
                } catch (ParseException ex) {
                    log.error("getRoles() > Unable to parse the userinfo response! - {}", userinfoContent, ex);
                    return MicroRolesProviderResult.EMPTY;
                }

                // Only a signed JWT passes; a plain or encrypted JWT is refused because it carries
                // no signature to check against the issuer's keys.
                if (!(userinfoJwt instanceof SignedJWT)) {
                    log.error("getRoles() > The userinfo response is not signed! - {}", userinfoContent);
                    return MicroRolesProviderResult.EMPTY;
                }

                // Keys for this response come from the issuer's JWK URI; URI.create cannot fail
                // here because the same string was already parsed above.
                RSAPublicKey[] publicKeys = publicKeyProvider.getPublicKeys((SignedJWT) userinfoJwt, trustedIssuer.getJwkURI(URI.create(issuer)));

                if (publicKeys == null || publicKeys.length == 0) {
                    log.error("getRoles() > Unable to get the public key!");
                    return MicroRolesProviderResult.EMPTY;
                }

                boolean signatureIsValid = false;
                // Each key is tried in turn, and the first successful verification ends the loop.
                // An exception from one key is logged and the next key is still tried, so one
                // unusable key does not block the rest.
                for (PublicKey publicKey: publicKeys) {
                    try {
                        JWSVerifier verifier = jwsVerifierFactory.createJWSVerifier(((SignedJWT) userinfoJwt).getHeader(), publicKey);
                        if (((SignedJWT) userinfoJwt).verify(verifier)) {
                            signatureIsValid = true;
                            break;
                        }
                    } catch (Exception ex) {
                        log.error("getRoles() > Unable to verify the userinfo signature by the JWSVerifier!", ex);
                    }
                }

                if (!signatureIsValid) {
                    log.error("getRoles() > Userinfo signature verification failed!");
                    return MicroRolesProviderResult.EMPTY;
                }

                try {
                    claimsSet = userinfoJwt.getJWTClaimsSet();
                } catch (Exception ex) {
                    log.error("getRoles() > Unable to get claims from the userinfo!", ex);
                    return MicroRolesProviderResult.EMPTY;
                }
            } else {
                log.debug("getRoles() > An 'application/json' UserInfo found. {}", userinfoContent);

                try {
                    // A JSON body is turned into claims directly, with no signature step.
                    claimsSet = JWTClaimsSet.parse(userinfoContent.toString());
                } catch (ParseException ex) {
                    log.error("getRoles() > Unable to parse the userinfo response! - {}", userinfoContent, ex);
                    return MicroRolesProviderResult.EMPTY;
                }
            }

            Object userinfoResourceAccessClaim = claimsSet.getClaim(secureConfigurationProperties.getResourceAccessClaimName());
            Object subClaim = claimsSet.getSubject();
            Object userId = claims.get("sub");

            // Ties the userinfo to the token's owner. getSubject() returns a String, so the
            // token's sub must be a String with the same value: "u1" and "u1" pass, and a missing
            // token sub fails.
            if (userId == null || !userId.equals(subClaim)) {
                log.error("getRoles() > The token \"sub\" claim and the userinfo \"sub\" claim are not equal!");
                return MicroRolesProviderResult.EMPTY;
            }

            Set<String> roles = new HashSet<>();

            // Unlike the token-claims provider, each scope key here maps straight to a list of
            // roles, not to a map holding a roles claim: {"app":["r1","r2"]} with scope "app"
            // yields {r1,r2}.
            if (userinfoResourceAccessClaim instanceof Map<?, ?> userinfoResourceAccessClaimMap) {
                final List<String> scopes = secureConfigurationProperties.getScopes();
                if (!scopes.isEmpty()) {
                    for (String scope : scopes) {
                        Object resourceRolesObject = userinfoResourceAccessClaimMap.get(scope);
                        if (resourceRolesObject instanceof Iterable<?> resourceRolesObjectCol) {
                            for (Object resourceRole : resourceRolesObjectCol) {
                                roles.add(resourceRole.toString());
                            }
                        }
                    }
                }
            }

            final MicroRolesProviderResult microRolesProviderResult = new MicroRolesProviderResult(roles);
            log.debug("getRoles() > {} userinfo roles found for {}", roles.size(), userId);

            final List<String> additionalClaims = secureConfigurationProperties.getUserinfoAdditionalClaims();
            if (additionalClaims != null && !additionalClaims.isEmpty()) {
                // Names are trimmed before lookup, so " email " reads the email claim. Null names
                // and claims absent from the userinfo are skipped rather than stored as null.
                for (String additionalClaim : additionalClaims) {
                    if (additionalClaim == null) {
                        continue;
                    }
                    additionalClaim = additionalClaim.trim();
                    Object claimValue = claimsSet.getClaim(additionalClaim);
                    if (claimValue == null) {
                        continue;
                    }
                    microRolesProviderResult.getClaims().put(additionalClaim, claimValue);
                }
            }
            return microRolesProviderResult;
        } else {
            log.error("getRoles() > The \"iss\" claim is absent");
            return MicroRolesProviderResult.EMPTY;
        }
    }

    /**
     * Performs one GET with the token as bearer credential and returns the body with its detected
     * content type. Any failure, including a non-200 status, is logged and rethrown wrapped as
     * "Unable to connect to SSO!", and an opened connection is disconnected in finally.
     */
    private UserInfoContent getUserinfoContent(URI userinfoUri, String token) throws Exception {
        HttpURLConnection conn = null;
        String userInfoResponseString;
        String contentType;
        try {
            conn = (HttpURLConnection) userinfoUri.toURL().openConnection();
            conn.setRequestProperty(HttpHeader.AUTHORIZATION, BEARER_PREFIX + token);

            // Timeouts are in milliseconds, 5 s to connect and 15 s to read, so a slow server
            // cannot hold the caller indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);

            // The body is read before the status check. Any status other than 200 then becomes an
            // exception, with 301 and 302 given their own message.
            userInfoResponseString = readFromHttpStream(conn);

            if (conn.getResponseCode() != HttpUtils.Status.OK.getCode()) {
                if (conn.getResponseCode() == HttpUtils.Status.FOUND.getCode()
                        || conn.getResponseCode() == HttpUtils.Status.MOVED_PERMANENTLY.getCode()) {
                    throw new Exception("getRoles() > Redirect processing not implemented!");
                } else {
                    throw new Exception("getRoles() > Unable to load userinfo! code: " + conn
                            .getResponseCode());
                }
            }

            // To get the Content-Type.
            contentType = HttpUtils.detectContentType(conn.getContentType());

            // When the Content-Type cannot be detected, the body is assumed to be a JWT, which
            // sends it through signature verification instead of plain JSON parsing.
            if (contentType == null) {
                log.error("getRoles() > Unable to get the UserInfo content type ({})! Trying to use the application/jwt...", contentType);
                contentType = HttpUtils.ContentType.APPLICATION_JWT;
            }
        } catch (Exception ex) {
            log.error("getUserinfoContent() > Unable to load userinfo from {}. Msg: {}", userinfoUri, ex.getMessage());
            throw new Exception("Unable to connect to SSO!", ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new UserInfoContent(userInfoResponseString, contentType);
    }

    /**
     * Reads the whole body as UTF-8 text one character at a time, unzipping first when the server
     * marks it gzip. Any other encoding value is read as is.
     */
    private String readFromHttpStream(URLConnection conn) throws Exception {
        InputStream inputStream = conn.getInputStream();

        if (GZIP.equals(conn.getContentEncoding())) {
            inputStream = new GZIPInputStream(inputStream);
        }

        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        final StringBuilder respBuilder = new StringBuilder();
        int c;
        while ((c = inputStreamReader.read()) != -1) {
            respBuilder.append((char) c);
        }
        // Closing the reader also closes the wrapped stream, including the gzip wrapper when
        // present.
        inputStreamReader.close();

        return respBuilder.toString();
    }

    /**
     * Pairs the raw response body with its detected content type. toString() returns the body
     * itself, which getRoles both parses and logs, so changing toString() changes parsing.
     */
    @RequiredArgsConstructor
    private static class UserInfoContent {
        private final String userInfoResponseString;
        private final String userInfoResponseType;

        public boolean isJson() {
            return HttpUtils.ContentType.APPLICATION_JSON.equals(userInfoResponseType);
        }

        public boolean isJWT() {
            return HttpUtils.ContentType.APPLICATION_JWT.equals(userInfoResponseType);
        }

        @Override
        public String toString() {
            return userInfoResponseString;
        }
    }
}
