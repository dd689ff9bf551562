/*
 * Helpers for content types and a small set of HTTP status codes.
 */
package sx.microservices.secure.utils;

public class HttpUtils {

    /**
     * Matches by substring, so "application/json; charset=UTF-8" gives APPLICATION_JSON. JSON is
     * checked before JWT, any other value returns null, and a null header throws from contains.
     */
    public static String detectContentType(String contentTypeHeader) {
        if (contentTypeHeader.contains(ContentType.APPLICATION_JSON)) {
            return ContentType.APPLICATION_JSON;
        }
        else if (contentTypeHeader.contains(ContentType.APPLICATION_JWT)) {
            return ContentType.APPLICATION_JWT;
        }
        return null;
    }

    public static class ContentType {
        public final static String APPLICATION_JSON = "application/json";
        public final static String APPLICATION_JWT  = "application/jwt";
    }

    /**
     * Each constant carries its numeric status code, read through getCode.
     */
    public enum Status {
        OK(200),
        FOUND(302),
        MOVED_PERMANENTLY(301);
        private final int code;
        public int getCode() {
            return this.code;
        }
        Status(final int statusCode) {
            this.code = statusCode;
        }
    }
}
