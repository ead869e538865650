package palio.services.users;

/**
 * The roles a designer user may have: the values of DS_ROLES.SYSTEM_ID (at most 20 characters).
 */
public interface DesignerRoles {
    String[] ALL = {"objects", "pages", "privs", "roles", "tasks", "patches", "versions"};
}
