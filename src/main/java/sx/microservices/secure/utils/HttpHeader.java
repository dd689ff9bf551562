/*
 * Header-name constants; resolveToken reads the bearer token from AUTHORIZATION.
 */
package sx.microservices.secure.utils;

public interface HttpHeader {
    String AUTHORIZATION = "Authorization";
    String CONTENT_TYPE  = "Content-Type";
}
