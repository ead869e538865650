package torn.omea.net;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

/**
 * A DefaultServer and a DefaultClient on loopback, as the designer service and the Designer use them.
 */
public class ClientServerTest extends TestCase
{
    /**
     * Users are equal by name, so a Login made by the test matches the one the server made at
     * authorization.
     */
    static class Login implements User
    {
        final String name;
        Login(String name) { this.name = name; }
        public boolean equals(Object o) { return o instanceof Login && ((Login) o).name.equals(name); }
        public int hashCode() { return name.hashCode(); }
    }

    private DefaultServer server;
    private DefaultClient client;
    /**
     * Requests and subscribers the agents saw, in order; add fails once ten are waiting.
     */
    private final BlockingQueue handled = new ArrayBlockingQueue(10);
    private int port;

    protected void setUp() throws Exception
    {
        // Port 0 makes the system pick a free port. It is closed again so the server can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = new DefaultServer(port, new GenericServer.Delegate() {
            public User performAuthorization(Call connection) throws OmeaException
            {
                // The client sends name, then password, as an Object[]. A wrong password's message
                // reaches the caller as the message of its exception.
                Object[] log = (Object[]) connection.listenTo();
                if (!"secret".equals(log[1]))
                    throw new OmeaException("Bad password");
                return new Login((String) log[0]);
            }
        });
        server.setServiceProvider("test", new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException
            {
                handled.add(request);
                // DOWNLOAD streams content(), an Object[] request is confirmed, late gets no
                // answer, and anything else is echoed.
                if ("DOWNLOAD".equals(request))
                    DownloadFileProtocole.sendFile(new ByteArrayInputStream(content()), call);
                else if (request instanceof Object[])
                    call.say(CallParts.CONFIRMATION);
                else if ("late".equals(request))
                    return; // no confirmation before the caller's timeout
                else
                    call.say("echo " + request);
            }
            // Called when a client sets a reader for the service, with the user it logged in as.
            public void addNotificationListener(User subscriber) { handled.add(subscriber); }
            public void removeNotificationListener(User subscriber) {}
        });
        client = connect("secret");
    }

    protected void tearDown()
    {
        client.shutdown();
        server.shutdown();
    }

    private DefaultClient connect(final String password)
    {
        return new DefaultClient("localhost", port, 2, new GenericClient.Delegate() {
            public void subscriptionStarted() {}
            public void subscriptionFailed(OmeaException e) {}
            public void authorization(Call call) throws OmeaException
            {
                call.say(new Object[] { "admin", password });
            }
        }, new DefaultTimeouts());
    }

    private static byte[] content()
    {
        // 10000 bytes; the cast wraps, so values run 0 to 127, then -128 to -1, and repeat.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        return data;
    }

    public void testQueryAndMessageReachTheAgentOfAnAuthorizedUser() throws Exception
    {
        assertEquals(new Login("admin"), CallCases.getAuthorizedUser(client).call());
        assertEquals("echo ping", CallCases.query(client, "test", "ping").call());
        // The agent adds the request before answering, so it is already queued once the reply is
        // back.
        assertEquals("ping", handled.poll());
        CallCases.message(client, "test", new Object[] { "start" }).call();
        assertEquals("start", ((Object[]) handled.poll())[0]);
    }

    public void testWrongPasswordIsRefused() throws Exception
    {
        // The refusal shows on the first call, not when the client is made.
        DefaultClient intruder = connect("guess");
        try {
            CallCases.query(intruder, "test", "ping").call();
            fail();
        } catch (OmeaException e) {
            assertEquals("Bad password", e.getMessage());
        } finally {
            intruder.shutdown();
        }
    }

    public void testPushReachesTheConsumerOfTheServiceOnly() throws Exception
    {
        final BlockingQueue pushed = new ArrayBlockingQueue(10);
        client.setReaderForService("test", new NotificationConsumer() {
            public void subscriptionStarted() {}
            public void subscriptionStoped() {}
            public void consumeNotification(Object message) { pushed.add(message); }
        });
        // Waiting for the subscription first keeps the push from arriving before the server knows
        // of the reader.
        assertEquals(new Login("admin"), handled.poll(10, TimeUnit.SECONDS));
        server.sendToUser("other", new Login("admin"), "unread"); // confirmed by a client that does not read that service
        server.sendToUser("test", new Login("admin"), "notice");
        assertEquals("notice", pushed.poll(10, TimeUnit.SECONDS));
    }

    public void testMessageConfirmedTooLateIsNotSentAgain() throws Exception
    {
        try {
            // The agent never answers late, so the call gives up after 300 ms. The message got
            // there once and must not come a second time within another second.
            CallCases.message(client, "test", "late").call(new TimePeriod(300));
            fail();
        } catch (OmeaIOTimeoutException e) {
        }
        assertEquals("late", handled.poll(10, TimeUnit.SECONDS));
        assertNull(handled.poll(1, TimeUnit.SECONDS));
    }

    public void testServiceOfAGroupMadeAfterTheSubscriptionGetsTheListener() throws Exception
    {
        // One agent per user, made when the user first calls groups. It is made after the
        // subscription to test and must still get the user as a listener.
        server.setServiceProvider("groups", new ServiceMultiplexer() {
            protected Object getUserGroup(User user) { return user; }
            protected ServiceAgent createServiceForUserGroup(Object group)
            {
                return new ServiceAgent() {
                    public void handleCall(Object request, Call call) throws OmeaException { call.say(request); }
                    public void addNotificationListener(User subscriber) { handled.add(subscriber); }
                    public void removeNotificationListener(User subscriber) {}
                };
            }
        });
        client.setReaderForService("test", new NotificationConsumer() {
            public void subscriptionStarted() {}
            public void subscriptionStoped() {}
            public void consumeNotification(Object message) {}
        });
        assertEquals(new Login("admin"), handled.poll(10, TimeUnit.SECONDS)); // the agent of "test"
        assertEquals("ping", CallCases.query(client, "groups", "ping").call());
        assertEquals(new Login("admin"), handled.poll());
    }

    public void testServerReadsNoClassTheClientsDoNotSend() throws Exception
    {
        try {
            // Point is not among what clients send, so the request fails before any agent sees it.
            CallCases.query(client, "test", new Point(1, 2)).call();
            fail();
        } catch (OmeaIOException e) {
        }
        assertNull(handled.poll());
    }

    public void testDownloadMovesTheFile() throws Exception
    {
        // The call is ended in finally even when the transfer fails.
        Call call = client.newCall("test");
        final long[] progress = new long[1];
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        try {
            call.say("DOWNLOAD");
            assertTrue(DownloadFileProtocole.receiveFile(target, call, new LargeTransferMonitor() {
                public void transferProgress(long bytes) { progress[0] = bytes; }
                public boolean askForCancel() { return false; }
                public void sourceFailed(Throwable e) { fail(e.toString()); }
                public void targetFailed(Throwable e) { fail(e.toString()); }
            }));
        } finally {
            client.finishCall(call);
        }
        assertTrue(Arrays.equals(content(), target.toByteArray()));
        // The last progress report gives the total byte count.
        assertEquals(10000, progress[0]);
    }
}
