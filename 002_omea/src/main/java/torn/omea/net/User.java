package torn.omea.net;

import java.io.Serializable;

/**
 * An authorized user of a connection; sent to the client and used as the key of its
 * listening connection, so implementations compare by value.
 */
public interface User extends Serializable
{
}
