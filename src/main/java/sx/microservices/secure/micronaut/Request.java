package sx.microservices.secure.micronaut;

/**
 * Разные ключи нужные для хранения в request'е.
 */
public interface Request {

    /**
     * Key for the Set of all roles stored by MicroRolesSecurityRule.
     */
    String ALL_ROLES_SET_ATTRIBUTE = "ALL_ROLES_SET";
    String ADDITIONAL_CLAIMS_ATTRIBUTE = "ADDITIONAL_CLAIMS";


}
