package palio.cluster;

import java.util.Date;
import java.util.HashMap;

import palio.Instance;

/**
 * Session replication between the servers of a cluster: placeholder until issue [connectors].
 */
public final class Cluster {

    public Cluster(Instance instance, int port, String password) {
        throw new UnsupportedOperationException("[connectors]");
    }

    public Dispatcher getDispatcher() {
        throw new UnsupportedOperationException("[connectors]");
    }

    public HashMap querySessionParams(Long sessionID) {
        throw new UnsupportedOperationException("[connectors]");
    }

    public void sendSessionActivated(Long sessionID, Date lastActivated) {
        throw new UnsupportedOperationException("[connectors]");
    }

    public void sendSessionLogout(Long sessionID, Date logoutDate) {
        throw new UnsupportedOperationException("[connectors]");
    }

    public void sendSessionParameter(Long sessionID, String name, Object value) {
        throw new UnsupportedOperationException("[connectors]");
    }

    public void sendAddOrRemoveRoleAuthorization(boolean add, int elemType, Long ID, Long roleID, Long regionID) {
        throw new UnsupportedOperationException("[connectors]");
    }

    /** The servers the cluster messages go to. */
    public static final class Dispatcher {

        public void addServer(String host, int port) {
            throw new UnsupportedOperationException("[connectors]");
        }
    }
}
