package palio.services.users;

import java.util.Set;

/**
 * A designer user: a row of DS_USERS with the system ids of its DS_ROLES.
 */
public class DesignerUser extends PalioUser {
    static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final Set<String> roles;

    /**
     * @param name first and last name shown by the Designer
     * @param roles the DS_ROLES.SYSTEM_ID values of the user (DesignerRoles)
     */
    public DesignerUser(Long id, String login, String instanceName, String name, Set<String> roles) {
        super(login, instanceName);
        this.id = id;
        this.name = name;
        this.roles = roles;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
