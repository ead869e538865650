/*
 * Streams a file over a Call as a series of byte[] chunks, ended by CONFIRMATION, "CANCELLED" or a
 * serialized IOException. On the sending side, sendFile runs the send loop while a background
 * thread waits, with no timeout, for one reply from the receiver; any reply sets a flag that stops
 * the loop. On the receiving side, receiveFile writes chunks to the target, reports progress to a
 * monitor, and answers each closing message with CONFIRMATION. To cancel, it sends "CANCELLED" and
 * discards chunks until the sender's closing message arrives. download sends the request, reads
 * the length reply and then calls receiveFile.
 */
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

public class DownloadFileProtocole
{
    public static void sendFile(final InputStream source, final Call call) throws OmeaIOException
    {
        // Shared between the listener thread and the send loop.
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Thread receiveThread = 
            Threads.startAsynchronous
            (
				"OMEA - Large file transfer", 
				false, 
				new Runnable()
				{
					public void run()
					{
                        TimePeriod lastTimeOut;
                        try {
                            lastTimeOut = call.getListenTimeout();
                            // The reply may come only after the whole file, so the timeout is
                            // switched off; if reading the old value failed, nothing is restored
                            // afterwards.
                            call.setListenTimeout(new TimePeriod()); 
                        } catch (OmeaIOException e) {
                            lastTimeOut = null;
                        }
						try {
							Object result = call.listenTo();
                            System.out.println("received: " + result);
                            // Any reply counts, whether the receiver's "CANCELLED" or its
                            // CONFIRMATION; once the loop has already returned, the flag has no
                            // effect.
                            cancelled.set(true);
						} catch (OmeaIOException e) {
                            System.out.println("ERROR sendFile");
                            e.printStackTrace();
						} finally {
                            if (lastTimeOut != null) {
                                try {
                                    call.setListenTimeout(lastTimeOut); 
                                } catch (OmeaIOException e) { }
                            }
                        }
					}
				}
            );
        
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                // Checked before each read, so a cancel takes effect at a chunk boundary.
                if (cancelled.get()) {
                    call.say("CANCELLED");
                    System.out.println("sended: CANCELLED");
                    return;
                }

                int read = source.read(buffer);
                if (read == 0) {
                    continue;

                }
                else {
                    if (read == -1) {
                        call.say(CallParts.CONFIRMATION);
                        System.out.println("sended: " + CallParts.CONFIRMATION);
                        return;
                    }
                    else {
                        // A short read is copied to an exact-length array, so 1000 bytes read
                        // gives a 1000-byte chunk; a full buffer is sent as is, relying on say
                        // resetting the stream so the reused array is serialized again.
                        if (read != buffer.length) {
                            byte[] data = new byte[read];
                            System.arraycopy(buffer, 0, data, 0, read);
                            call.say(data);
                        }
                        else {
                            call.say(buffer);
                        }

                        System.out.println("sended: byte[]");
                    }
                }
            }
        } catch (IOException e) {
            // The exception itself is sent; receiveFile reports any Throwable as a source failure.
            call.say(e);

            System.out.println("sended: IOException");
        } finally {
            try { source.close(); } catch (IOException e) {} 
            // Waits for the receiver's reply so the call is not used while the listener thread is
            // still reading.
            try { receiveThread.join(); } catch (InterruptedException e) { }
        }

        System.out.println("STOP");

    }

    /** Asks the service for a file (it answers the length, or an error) and receives the file into the target. */
    public static void download(Client client, String service, Object request, OutputStream target) throws OmeaException
    {
        Call call = client.newCall(service);
        try {
            call.say(request);
            Object length = call.listenTo();
            // A Throwable reply means the service refused, so nothing is received.
            if (length instanceof Throwable) throw new OmeaException((Throwable) length);
            // Captured by the monitor below, which never asks to cancel; a later failure
            // overwrites an earlier one.
            final Throwable[] failure = {null};
            receiveFile(target, call, new LargeTransferMonitor() {
                public void transferProgress(long bytes) {}
                public boolean askForCancel() { return false; }
                public void sourceFailed(Throwable e) { failure[0] = e; }
                public void targetFailed(Throwable e) { failure[0] = e; }
            });
            if (failure[0] != null) throw new OmeaException(failure[0]);
        } finally {
            // Runs on failure as well, so the call is always handed back.
            client.finishCall(call);
        }
    }

    /**
     * Returns true only when CONFIRMATION arrives and the target closes without error.
     */
    public static boolean receiveFile(OutputStream target, final Call call, LargeTransferMonitor monitor)
    {
        long transfer = 0;
        
        try {

        while (true) {
            Object message = call.listenTo();

            if (message instanceof byte[]) {
                boolean cancel = false;
                try {
                    target.write((byte[])message);
                    // Cumulative byte count passed to the monitor after each chunk.
                    transfer += ((byte[])message).length;
                    monitor.transferProgress(transfer);
                    if (monitor.askForCancel())
                        cancel = true;
                }
                catch (IOException e) {
                    monitor.targetFailed(e);
                    cancel = true;
                }

                if (cancel) {
                    call.say("CANCELLED");

                    // drain the remaining chunks until the sender acknowledges
                    do {
                        // Chunks already in flight are dropped until the sender's "CANCELLED" ends
                        // the loop.
                        message = call.listenTo();
                    } while (message instanceof byte[]);

                    return false;
                }


            }
            else {
                // Every non-chunk message is acknowledged first, which ends the wait of the
                // sender's listener thread.
                call.say(CallParts.CONFIRMATION);
                if (message instanceof Throwable) {
                    monitor.sourceFailed((Throwable)message);
                    return false;
                }

                if (message.equals("CANCELLED"))
                    return false;
                if (message.equals(CallParts.CONFIRMATION))
                    return true;

                // With assertions off, an unknown message is ignored and the loop listens again.
                assert false : "Unknown data: " + message;
            }

            
        }

        } catch (OmeaIOException e) {
            monitor.sourceFailed(e);
            return false;
        } finally {
            // The target is closed on every exit; a close failure overrides the result with false.
            try { target.close(); } 
            catch (IOException e) {
                monitor.targetFailed(e);
                return false;
            }
        }

    }
}
