/*
 * Answers three kinds of requests on one agent: a version string, the instance names, and
 * otherwise a password change array. Built for one instance it lists and changes passwords only
 * there; built with null it serves all. Stored and checked passwords both go through hash, so they
 * match.
 */
package palio.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.SQLConnector;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * The service palio.commons of the designer service, open to anonymous users too: the server's version,
 * the names of the instances served, and the change of a designer user's password ({COMMONS_PASSWD,
 * DesignerUser(null, login, instance, null, null), old password or null when an administrator sets it, new password}).
 */
public class ServiceCenter implements ServiceAgent {
    public static final String COMMONS_VERSION = "palio.commons.version";
    public static final String COMMONS_INSTANCES = "palio.commons.instances";
    public static final String COMMONS_PASSWD = "palio.commons.passwd";

    private final Instance instance;

    /** @param instance the only instance served, or null for all */
    public ServiceCenter(Instance instance) {
        this.instance = instance;
    }

    public void handleCall(Object request, Call call) throws OmeaException {
        if (COMMONS_VERSION.equals(request)) {
            call.say(PalioServer.getSpecificationVersion());
        } else if (COMMONS_INSTANCES.equals(request)) {
            // Built for one instance, only that name is returned, although the set of all names is
            // read first.
            Set names = Instance.getInstanceNames();
            call.say(instance != null ? new String[]{instance.getName()} : (String[]) names.toArray(new String[names.size()]));
        } else {
            // Any request other than the two constant strings is taken as the password array;
            // element 0 is not read here, only elements 1 to 3.
            Object[] passwd = (Object[]) request;
            try {
                changePassword(call.getAuthorizedUser(), (DesignerUser) passwd[1], (String) passwd[2], (String) passwd[3]);
                call.say(CallParts.CONFIRMATION);
            } catch (PalioException e) {
                // A failed change is answered with the PalioException itself instead of the
                // confirmation.
                call.say(e);
            }
        }
    }

    private void changePassword(User caller, DesignerUser user, String oldPassword, String newPassword) throws PalioException {
        Instance target = Instance.getInstance(user.getInstanceName());
        // Fails when the named instance doesn't exist, and when this center serves one instance
        // but the user names another.
        if (target == null || instance != null && instance != target) {
            throw new PalioException("No instance " + user.getInstanceName());
        }
        SQLConnector connector = (SQLConnector) target.getPalioConnector();
        // A null old password is an administrative reset allowed only to an AdminUser of the
        // target instance; otherwise the old password's hash must match the stored value for that
        // login.
        if (oldPassword == null) {
            if (!(caller instanceof AdminUser) || !((AdminUser) caller).getInstanceName().equals(target.getName())) {
                throw new PalioException("Only an administrator of " + target.getName() + " sets a password");
            }
        } else if (connector.readLine("select ID from DS_USERS where LOGIN = ? and PASSWORD = ?",
                new Object[]{user.getLogin(), hash(target, oldPassword)}) == null) {
            throw new PalioException("Wrong password of " + user.getLogin());
        }
        // An update touching no rows means no DS_USERS row has this login.
        if (connector.write("update DS_USERS set PASSWORD = ? where LOGIN = ?", new Object[]{hash(target, newPassword), user.getLogin()}).intValue() == 0) {
            throw new PalioException("No designer user " + user.getLogin());
        }
    }

    /** DS_USERS.PASSWORD of a password: the hex digest of its UTF-8 bytes, in the instance's digest algorithm. */
    public static String hash(Instance instance, String password) throws PalioException {
        try {
            // The algorithm is the instance's configured digest; a null password hashes as the
            // empty string.
            byte[] digest = MessageDigest.getInstance(instance.getMessageDigest().getAlgorithm())
                    .digest((password != null ? password : "").getBytes(StandardCharsets.UTF_8));
            StringBuffer hex = new StringBuffer(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Each byte gives two lowercase hex digits, high nibble first: 0x3F gives "3f",
                // and -1 masks to 15 and 15, giving "ff".
                hex.append(Character.forDigit((digest[i] >> 4) & 15, 16)).append(Character.forDigit(digest[i] & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new PalioException(e);
        }
    }

    /**
     * This service sends no notifications, so listeners are ignored.
     */
    public void addNotificationListener(User user) {
    }

    public void removeNotificationListener(User user) {
    }
}
