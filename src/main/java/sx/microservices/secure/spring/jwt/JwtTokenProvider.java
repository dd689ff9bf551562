package sx.microservices.secure.spring.jwt;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import sx.microservices.secure.jwt.RoleProvidersManager;
import sx.microservices.secure.jwt.TokenValidator;
import sx.microservices.secure.jwt.externalclaims.MicroRolesProviderResult;
import sx.microservices.secure.spring.authentication.AuthenticationDetails;
import sx.microservices.secure.utils.HttpHeader;

/**
 * Основной класс по работе с JWT токенами
 */
public class JwtTokenProvider {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenProvider.class);
    private static final String BEARER_PREFIX = "Bearer ";
    private static final String COOKIE_JWT = "JWT";

    /**
     * Validators run in insertion order. The constructor's list comes first, and setTokenValidator
     * appends after it.
     */
    private final List<TokenValidator> tokenValidators = new ArrayList<>();
    private RoleProvidersManager rolesManager;

    /**
     * @param tokenValidators    Валидаторы токена
     * @param rolesManager      Менеджер, отвечающий за определение ролей и доступов, связь с сервисом доступов.
     */
    public JwtTokenProvider(List<TokenValidator> tokenValidators, RoleProvidersManager rolesManager) {
        this.tokenValidators.addAll(tokenValidators);
        this.rolesManager = rolesManager;
    }

    /**
     * Leaves rolesManager null. getAuthentication throws NullPointerException until
     * setRolesManager is called.
     */
    public JwtTokenProvider() {
    }

    /**
     * Настройка класса, отвечающего за определение ролей пользователей
     *
     * @param rolesManager Мэнеджер
     */
    public JwtTokenProvider setRolesManager(RoleProvidersManager rolesManager) {
        this.rolesManager = rolesManager;
        return this;
    }

    /**
     * Настройка класс, отвечающего за валидацию токена
     *
     * @param tokenValidator Валидатор
     */
    public JwtTokenProvider setTokenValidator(TokenValidator tokenValidator) {
        this.tokenValidators.add(tokenValidator);
        return this;
    }

    /**
     * Распарсить токен jwt на составные части
     *
     * @param token Строка токена
     * @return SignedJWT
     */
    private SignedJWT parseToken(String token) {
        try {
            // An unsigned or encrypted token parses to another JWT type and becomes null too.
            JWT jwt = JWTParser.parse(token);
            return jwt instanceof SignedJWT ? (SignedJWT) jwt : null;
        } catch (ParseException e) {
            log.error("Error with parsing jwt token", e);
            return null;
        }
    }

    /**
     * Получить токен из HTTP запроса.
     * Ищет заголовок "Authorization" или "JWT" cookie
     *
     * @param req запроса
     * @return строка токена или null
     */
    public String resolveToken(ServerHttpRequest req) {
        if(req == null) return null;

        // Поиск токена в заголовке
        List<String> authHeaders = req.getHeaders().get(HttpHeader.AUTHORIZATION);
        // Only the first Authorization value is checked. Without the exact "Bearer " prefix,
        // including the space, lookup falls through to the cookie.
        String bearerToken = authHeaders != null && !authHeaders.isEmpty() ? authHeaders.get(0) : null;
        if (bearerToken != null && bearerToken.startsWith(BEARER_PREFIX)) {
            return normalizeToken(bearerToken);
        }

        // Поиск токена в cookie
        HttpCookie jwtCookie = req.getCookies().getFirst(COOKIE_JWT);
        if (jwtCookie != null) {
            // The cookie value is accepted with or without the "Bearer " prefix.
            return normalizeToken(jwtCookie.getValue());
        }

        return null;
    }

    /**
     * Привести jwt токен к единообразному для дальнейшей работы формату.
     * Удаляется "Bearer " prefix.
     *
     * @param tokenRaw необработанная строка токена
     * @return строка токена
     */
    private String normalizeToken(String tokenRaw) {

        // Strips the prefix once: "Bearer abc" becomes "abc", and "abc" stays "abc".
        return tokenRaw.startsWith(BEARER_PREFIX)
               ? tokenRaw.substring(BEARER_PREFIX.length())
               : tokenRaw;
    }

    /**
     * Подтвердить что токен действителен (время жизни, ключ, аудитория аутентификации)
     *
     * @param token Токен JWT
     * @return validity
     */
    public boolean validateToken(String token) {
        SignedJWT jwt = parseToken(token);
        // An unparseable token fails without calling any validator. With no validators, allMatch
        // returns true, so any parsable signed token passes.
        if (jwt == null) return false;
        return tokenValidators.stream()
            .allMatch(tokenValidator -> tokenValidator.validateToken(jwt));
    }

    /**
     * Получить объект Authentication, содержащий данные токена
     *
     * @param token Токен JWT
     * @return AuthenticationDetails
     */
    public Authentication getAuthentication(String token) {
        SignedJWT jwt = parseToken(token);
        if (jwt == null) return null;

        JWTClaimsSet jwtClaimsSet = null;
        try {
            jwtClaimsSet = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            log.error("Error getting claims", e);
        }
        if (jwtClaimsSet == null) return null;

        String userId = null;
        String armId = null;

        // If a claim is not a string, it and any claim read after it stay null. Authentication
        // still continues.
        try {
            userId = jwtClaimsSet.getStringClaim("sub");
            armId = jwtClaimsSet.getStringClaim("session_state");
        } catch (ParseException e) {
            log.error("Error with parsing jwt token", e);
        }

        MicroRolesProviderResult microRolesProviderResult;

        Map<String, Object> claims = jwtClaimsSet.getClaims();

        // The raw token is passed along with the claims for providers that need it.
        microRolesProviderResult = rolesManager.getRoles(claims,token);

        Set<String> roles = microRolesProviderResult.getRoles();
        Set<SimpleGrantedAuthority> authorities = roles.stream()
            .map(SimpleGrantedAuthority::new)
            .collect(Collectors.toSet());

        // Role names become authorities unchanged. Duplicates collapse in the set.
        return new AuthenticationDetails(authorities, userId, armId)
            .setAdditionalClaims(microRolesProviderResult.getClaims());
    }
}
