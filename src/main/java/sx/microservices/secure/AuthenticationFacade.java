package sx.microservices.secure;

/**
 * An interface to be implemented by a bean returning the authorized user data.
 */
public interface AuthenticationFacade {
  /**
   * @return the current user ID got from the auth params
   */
  String getUserId();

  /**
   * @return the current user ARM code got from the auth params (if exists)
   */
  String getArmId();
}
