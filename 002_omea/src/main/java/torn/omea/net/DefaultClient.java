/*
 * Exchanges Java-serialized objects with a server over plain TCP sockets, one socket per
 * connection. createConnection turns socket setup failures into OmeaIOException. Each
 * SocketConnection builds its object streams lazily on first read or write, closes its socket when
 * a read or write fails, and restart opens a fresh socket with fresh streams. startUsing and
 * stopUsing record which thread owns a connection, and the assertions in the read and write
 * methods check that owner, while the authorized user is kept under its own lock.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class DefaultClient extends GenericClient
{
    public DefaultClient
    (
        String host, 
        int port, 
        int maxConnections, 
        Delegate delegate,
        Timeouts timeouts
    )
    {
        super(host, port, maxConnections, delegate, timeouts);
    }

    protected Connection createConnection(boolean isClientConnection) throws OmeaException
    {
        try {
            return new SocketConnection(isClientConnection);
        } catch (IOException e) {
            throw new OmeaIOException(e);
        }
    }

    /**
     * Uses the host and port visible from the enclosing client; input and output stay null until
     * the first read or write on the current socket.
     */
    private class SocketConnection implements Connection
    {
        private Socket           socket;
        private ObjectInputStream  input        = null;
        private ObjectOutputStream output       = null;
        private final boolean              isClientConnection;
        private Thread           current        = null;
        private Exception        callStack      = null;

        /**
         * One-element array that serves as both holder and lock object, so the user can be set and
         * read from different threads.
         */
        private User[]           authorizedUser = { null };

        public SocketConnection(boolean isClientConnection) throws IOException
        {
            this.isClientConnection = isClientConnection;
            initializeSocket();
        }

        private void initializeSocket() throws IOException
        {
            socket = SocketFactory.getDefault().createSocket(host, port);
            // Arguments are connection time, latency and bandwidth: client connections favour low
            // latency, then fast connect, while other connections favour bandwidth and keep the
            // socket alive.
            if (isClientConnection)
                socket.setPerformancePreferences(1, 2, 0);
            else socket.setPerformancePreferences(0, 0, 1);
            if (!isClientConnection)
                socket.setKeepAlive(true);
        }

        public void setListenTimeout(TimePeriod timeOut) throws OmeaIOException
        {
            long milliseconds;

            // An empty period maps to 0, which setSoTimeout treats as wait forever; a non-empty
            // period of 0 or less becomes 1 ms so it cannot turn into an endless wait.
            if (timeOut.isEmpty())
                milliseconds = 0;
            else {
                milliseconds = timeOut.getMiliseconds();
                if (milliseconds <= 0) 
                    milliseconds = 1;
            }
            try {
                // Values past the int range are capped, so 3,000,000,000 ms becomes 2,147,483,647
                // ms.
                socket
                    .setSoTimeout(
                        milliseconds > Integer.MAX_VALUE 
                        ? Integer.MAX_VALUE 
                        : (int)milliseconds
                    );
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public TimePeriod getListenTimeout() throws OmeaIOException
        {
            try {
                int soTimeout = socket.getSoTimeout();
                // Reverses the mapping in setListenTimeout: 0 comes back as an empty period.
                if (soTimeout == 0)
                    return new TimePeriod();
                else return new TimePeriod(soTimeout);
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public Object listenTo() throws OmeaIOException
        {
            assert(current == null || current == Thread.currentThread());

            // Creating ObjectInputStream reads the peer's stream header, so it is deferred until
            // the first listen.
            if (input == null)
                try {
                    input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    throw new OmeaIOException(e);
                }

            try {
                return input.readObject();
            } catch (SocketTimeoutException e) {
                // A timeout closes the socket here, leaving the connection unusable;
                // listenToNoCloseOnTimeout keeps it open instead.
                tryFinish();
                throw new OmeaIOTimeoutException(e);
            } catch (Exception e) {
                tryFinish();
                throw new OmeaIOException(e);
            }
        }

        public void tryFinish()
        {
            if (socket.isClosed())
                return;

            try {
                socket.close();
            } catch (IOException e) { e.printStackTrace(); }
        }

        public void restart() throws IOException
        {
            tryFinish();
            initializeSocket();

            // The old streams belong to the closed socket and carry its header state, so they are
            // dropped and rebuilt lazily for the new socket.
            input = null;
            output = null;
        }

        public Object listenToNoCloseOnTimeout() throws OmeaIOException
        {
            assert(current == null || current == Thread.currentThread());

            if (input == null)
                try {
                    input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    throw new OmeaIOException(e);
                }

            try {
                return input.readObject();
            } catch (SocketTimeoutException e) {
                throw new OmeaIOTimeoutException(e);
            } catch (Exception e) {
                tryFinish();
                throw new OmeaIOException(e);
            }
        }

        public boolean isRunning()
        {
            return !socket.isClosed();
        }

        public void startUsing(boolean allowManyThreads)
        {
            assert(current == null);
            // With allowManyThreads the owner stays null, so the thread assertions pass from any
            // thread; callStack records where use began.
            current = allowManyThreads ? null : Thread.currentThread();
            callStack = new Exception();
        }

        public void stopUsing()
        {
            current = null;
            callStack = null;
        }

        public void setAuthorizedUser(User user)
        {
            synchronized (authorizedUser) {
                authorizedUser[0] = user;
            }
        }

        public User getAuthorizedUser()
        {
            synchronized (authorizedUser) {
                return authorizedUser[0];
            }
        }

        public void say(Object message) throws OmeaIOException
        {
            assert(current == null || current == Thread.currentThread());

			if (output == null) {
                try {
                    output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                } catch (IOException e) {
                    throw new OmeaIOException(e);
                }
            }
            try {
                // Clearing the back-reference table makes a reused object, such as the same buffer
                // array sent again with new contents, be written in full rather than as a
                // reference to the earlier copy.
                output.reset();
                output.writeObject(message);
				// Needed because the buffered stream would otherwise hold the message back from
				// the peer.
				output.flush();
            } catch (IOException e) {
                tryFinish();
                throw new OmeaIOException(e);
            }
        }
    }
}
