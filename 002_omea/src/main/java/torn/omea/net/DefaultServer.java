/*
 * Serves connections over a plain TCP server socket for GenericServer, exchanging Java-serialized
 * objects. initializeServer must run before acceptCall, which blocks in accept and wraps each
 * socket in a SocketConnection. A connection's streams exist only after open and are dropped by
 * close; say and listenTo take a snapshot of the stream under the connection lock and then lock
 * the stream itself, so writers are serialized per output and readers per input. Any read or write
 * failure closes the connection, and a read timeout is reported as its own exception.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class DefaultServer extends GenericServer
{
    private ServerSocket serverSocket;

    // what the clients send: omea and jPALIO objects, java values, collections and arrays of them
    private static final ObjectInputFilter CLIENT_CLASSES = ObjectInputFilter.Config.createFilter(
        "torn.**;palio.**;solvitix.**;java.lang.*;java.util.**;java.math.*;java.sql.*;java.time.*;java.io.*;!*");

    public DefaultServer
    (
        int      port,
        Delegate delegate
    )
        throws OmeaException
    {
        super(port, delegate);
    }

    protected void initializeServer() throws OmeaException
    {
        try {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
        } catch (IOException e) {
            throw new OmeaException(e); 
        }
    }

    protected void shutdownServer() 
    {
        try { 
            // Closing the listening socket makes an accept blocked on it fail with an exception.
            serverSocket.close();
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
        
        serverSocket = null;
    }

    protected ServerConnection acceptCall() throws OmeaException
    {
        try {
            return new SocketConnection(serverSocket.accept());
        } catch (IOException e) {
            throw new OmeaException(e); 
        }
    }

    private class SocketConnection extends ServerConnection
    {
        private final Socket             socket;
        private       ObjectInputStream  input  = null;
        private       ObjectOutputStream output = null;

        public SocketConnection(Socket socket)
        {
            this.socket = socket;
        }

        public synchronized void open() throws OmeaIOException
        {
            try {
                // The ObjectInputStream constructor reads the peer's stream header, so this blocks
                // until the client has created and flushed its own ObjectOutputStream.
                input  = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                // The filter must be installed before the first readObject; afterwards
                // setObjectInputFilter is refused.
                input.setObjectInputFilter(CLIENT_CLASSES);
                output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                // Nulling both streams makes later say and listenTo report the connection as
                // closed instead of using a half-built pair.
                input  = null;
                output = null;
                throw new OmeaIOException(e);
            }

            super.open();
        }

        public synchronized void close()
        {
            // Each resource is closed separately and its error only printed, so a failure on one
            // still lets the others be closed.
            super.close();

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) { e.printStackTrace(); }
            }

            input = null;
            output = null;
        }

        public synchronized void setListenTimeout(TimePeriod timeOut) throws OmeaIOException
        {
            long milliseconds;

            // An empty period maps to 0, which setSoTimeout treats as waiting forever.
            if (timeOut.isEmpty())
                milliseconds = 0;
            else {
                milliseconds = timeOut.getMiliseconds();
                // A non-empty limit of zero or less becomes 1 ms, because 0 would switch the
                // timeout off instead of expiring at once.
                if (milliseconds <= 0) 
                    milliseconds = 1;
            }

            try {
                // setSoTimeout takes an int, so larger limits are clamped: 3,000,000,000 ms
                // becomes 2,147,483,647.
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

        public synchronized TimePeriod getListenTimeout() throws OmeaIOException
        {
            try {
                int soTimeout = socket.getSoTimeout();
                // A socket timeout of 0 means no limit and maps back to an empty TimePeriod, the
                // reverse of setListenTimeout.
                if (soTimeout == 0)
                    return new TimePeriod();
                else return new TimePeriod(soTimeout);
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public Object listenTo() throws OmeaIOException
        {
            ObjectInputStream input;
            // The stream reference is read under the connection lock, but the blocking read runs
            // under the stream's own lock, so close can still enter while a read waits.
            synchronized (this) {
                input = this.input;
            }
            if (input == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try {
                synchronized (input) {
                    return input.readObject();
                }
            } catch (SocketTimeoutException e) {
                close();
                throw new OmeaIOTimeoutException(e);
            } catch (Exception e) {
                close();
                throw new OmeaIOException(e);
            }
        }

        public void say(Object message) throws OmeaIOException
        {
            ObjectOutputStream output;
            synchronized (this) {
                output = this.output;
            }
            if (output == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try {
                synchronized (output) {
                    // reset clears the stream's table of already written objects, so each message
                    // is sent in full rather than as back-references to earlier, possibly changed,
                    // copies.
                    output.reset();
                    output.writeObject(message);
                    // Flush pushes the message through the buffered socket stream immediately.
                    output.flush();
                }
            } catch (IOException e) {
                close();
                throw new OmeaIOException(e);
            }
        }
    }
}
