package palio.services.users;

/**
 * An administrator of the instance, from an &lt;admin user= password=/&gt; of its file.
 */
public class AdminUser extends PalioUser {
    static final long serialVersionUID = 1L;

    public AdminUser(String login, String instanceName) {
        super(login, instanceName);
    }
}
