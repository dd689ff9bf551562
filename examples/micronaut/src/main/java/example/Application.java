/*
 * Runs a Micronaut application with one endpoint, GET /whoami, that only callers holding the
 * "admin" role may reach. It answers with the user id, arm id, role set and additional claims that
 * the security rule stored as request attributes.
 */
package example;

import io.micronaut.http.HttpRequest;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.runtime.Micronaut;
import io.micronaut.security.annotation.Secured;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sx.microservices.secure.micronaut.Request;

public class Application {

    public static void main(String[] args) {
        Micronaut.run(Application.class, args);
    }

    @Controller("/whoami")
    public static class WhoamiController {

        /**
         * The request attributes that MicroRolesSecurityRule sets.
         */
        @Secured("admin")
        @Get
        public Map<String, Object> whoami(HttpRequest<?> request) {
            Map<String, Object> body = new HashMap<>();
            for (String name : List.of("userId", "armId", Request.ALL_ROLES_SET_ATTRIBUTE, Request.ADDITIONAL_CLAIMS_ATTRIBUTE)) {
                // An attribute that was never set still appears in the body, with a null value.
                body.put(name, request.getAttribute(name).orElse(null));
            }
            return body;
        }
    }
}
