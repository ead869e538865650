package palio.services.users;

import torn.omea.net.User;

/**
 * A user logged into the designer service of an instance; sent to the Designer, and the key of
 * its listening connection, so users compare by class, instance and login.
 */
public abstract class PalioUser implements User {
    static final long serialVersionUID = 1L;

    private final String login;
    private final String instanceName;

    protected PalioUser(String login, String instanceName) {
        this.login = login;
        this.instanceName = instanceName;
    }

    public String getLogin() {
        return login;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && login.equals(((PalioUser) other).login)
                && instanceName.equals(((PalioUser) other).instanceName);
    }

    public int hashCode() {
        return login.hashCode() * 31 + instanceName.hashCode();
    }

    public String toString() {
        return login + '@' + instanceName;
    }
}
