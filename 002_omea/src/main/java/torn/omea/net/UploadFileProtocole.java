/*
 * Streams an InputStream to a peer over a Call, and on the peer side writes the received chunks to
 * an OutputStream. The sender sends byte[] chunks, then CallParts.CONFIRMATION at end of stream or
 * "CANCELLED" to stop. The receiver answers each chunk with the running byte count, echoes the
 * final marker, or replies with its write exception. In sendFile a second thread listens for those
 * replies, passes the numbers to the monitor as progress, and stores the first other reply in an
 * AtomicReference that the sending loop checks before each chunk.
 */
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

public class UploadFileProtocole {
    public static boolean sendFile(
        final InputStream source,
        final Call call,
        final LargeTransferMonitor monitor
    ) {
        // Shared by the two threads. It stays null until the listener stores the receiver's final
        // reply or a Call failure; a non-null value makes the sending loop send "CANCELLED" and
        // stop.
        final AtomicReference<Object> response = new AtomicReference(null);

        Thread receiveThread = Threads.startAsynchronous("OMEA - Large File Transfer", false, new Runnable() {
            public void run() {
                TimePeriod lastTimeout;
                try {
                    lastTimeout = call.getListenTimeout();
                    // Listens under a new TimePeriod for the whole transfer. The previous timeout
                    // is restored in the finally block, which is skipped when the old value could
                    // not be read.
                    call.setListenTimeout(new TimePeriod());
                } catch (OmeaIOException e) {
                    lastTimeout = null;
                }

                Object message;
                try {
                    while (true) {
                        // Each Number is the receiver's cumulative offset: after chunks of 4096
                        // and 1000 bytes it reports 4096, then 5096.
                        message = call.listenTo();
                        if (!(message instanceof Number))
                            break;

                        monitor.transferProgress(((Number) message).longValue());
                    }

                    System.out.println("received: " + message);

                    if (message instanceof Throwable)
                        monitor.targetFailed((Throwable) message);

                    response.set(message);
                } catch (OmeaIOException e) {
                    monitor.targetFailed(e);
                    response.set(e);
                } finally {
                    if (lastTimeout != null)
                        try {
                            call.setListenTimeout(lastTimeout);
                        } catch (OmeaIOException e) {
                        }
                }
            }
        });

        byte[] buffer = new byte[4096];

        try {
            while (true) {
                // A reply already in response also lands here, for example the receiver's write
                // exception, so the receiver still gets a "CANCELLED" that ends its draining loop.
                if (response.get() != null || monitor.askForCancel()) {
                    call.say("CANCELLED");
                    System.out.println("sended: CANCELLED");
                    return false;
                } else {
                    int readed = source.read(buffer);
                    if (readed == 0)
                        continue;

                    if (readed == -1) {
                        call.say(CallParts.CONFIRMATION);
                        System.out.println("sended: CONFIRMATION");
                        return true;
                    }

                    // The next read reuses the buffer, so a short read is copied into an array of
                    // exactly readed bytes; the receiver's offset then counts only real data.
                    if (readed != buffer.length) {
                        byte[] small = new byte[readed];
                        System.arraycopy(buffer, 0, small, 0, readed);
                        call.say(small);
                    } else {
                        call.say(buffer);
                    }

                    System.out.println("sended: byte[]");
                }
            }
        } catch (OmeaIOException e) {
            // Reports the failure only if the listener has not already reported the receiver's own
            // exception.
            if (!(response.get() instanceof Throwable))
                monitor.targetFailed(e);
        } catch (IOException e) {
            if (!(response.get() instanceof Throwable))
                monitor.sourceFailed(e);

            try {
                call.say("CANCELLED");
            } catch (OmeaIOException e2) {
            }

            System.out.println("sended: CANCELLED");
        } finally {
            try {
                source.close();
            } catch (IOException e) {
            }

            try {
                // Waiting for the listener ensures response holds its final value before the check
                // below.
                receiveThread.join();
            } catch (InterruptedException e) {
            }

            System.out.println("STOP");

            // A return inside finally takes precedence, so a Throwable reply turns an earlier true
            // into false.
            if (response.get() instanceof Throwable)
                return false;
        }

        return false;
    }

    public static boolean receiveFile(final java.io.OutputStream target, final Call call) {
        long offset = 0;
        try {
            while (true) {
                Object data = call.listenTo();
                if (data instanceof byte[]) {
                    try {
                        target.write((byte[]) data);
                        offset += ((byte[]) data).length;
                        // The sender's listener reads this long as progress.
                        call.say(offset);
                    } catch (IOException e) {
                        call.say(e);
                        // Skips chunks already in flight until the sender's "CANCELLED" or another
                        // non-array message arrives, so both sides end on the same exchange.
                        do {
                            data = call.listenTo();
                        } while (data instanceof byte[]);
                        return false;
                    }
                } else if (data.equals("CANCELLED")) {
                    call.say("CANCELLED");
                    return false;
                } else if (data.equals(CallParts.CONFIRMATION)) {
                    call.say(CallParts.CONFIRMATION);
                    return true;
                } else {
                    // With assertions disabled, an unknown message is ignored and the loop listens
                    // again.
                    assert false : "Unknown data: " + data;
                }
            }
        } catch (OmeaIOException e) {
            return false;
        } finally {
            try {
                target.close();
            } catch (IOException e) {
                return false;
            }
        }
    }
}
