/*
 * Transfers a byte stream over a Call as a sequence of serialized messages. sendFile reads its
 * InputStream in chunks of up to 4096 bytes, sends each as a byte array, and ends with
 * CallParts.CONFIRMATION, or with the IOException itself if reading fails. receiveFile writes each
 * byte array to its OutputStream and reports progress to a LargeTransferMonitor. The receiver can
 * stop early by sending the string "CANCELLED"; a listening thread in sendFile sees it, and the
 * sending loop answers with "CANCELLED". Both methods close the stream they are given.
 */
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

public class DownloadFileProtocole
{
    public static void sendFile (
        InputStream stream,
        final Call call)
        throws OmeaIOException
    {
        // Set by the listening thread once it receives any message from the receiver; the sending
        // loop checks it before each chunk.
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Thread listeningThread = Threads.startAsynchronous(
            "OMEA - Large file transfer",
            false,
            new Runnable()
            {
                public void run ()
                {
                    TimePeriod oldTimeout = null;
                    Object message;

                    try
                    {
                        // The listen timeout is set to an empty TimePeriod (SocketConnection turns
                        // that into no socket timeout) because the reply may come only at the end
                        // of a long transfer. The old value is restored in finally, unless it
                        // could not be read.
                        oldTimeout = call.getListenTimeout();
                        call.setListenTimeout(new TimePeriod());
                    }
                    catch (OmeaIOException e1)
                    {
                        oldTimeout = null;
                    }

                    try
                    {
                        // Exactly one message is awaited: the receiver's "CANCELLED", or the
                        // CONFIRMATION it sends back after the final CONFIRMATION. Either one sets
                        // the flag; after a normal end the loop has already stopped, so the flag
                        // changes nothing.
                        message = call.listenTo();
                        System.out.println("received: " + message);
                        cancelled.set(true);
                    }
                    catch (OmeaIOException e)
                    {
                        System.out.println("ERROR sendFile");
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (oldTimeout != null)
                            try
                            {
                                call.setListenTimeout(oldTimeout);
                            }
                            catch (OmeaIOException e)
                            {
                            }
                    }
                }
            });

        int read;
        // Every full chunk is sent from this same array, so each say must write its current
        // contents; SocketConnection.say resets its stream for that.
        byte[] buffer = new byte[4096];

        try
        {
            while (true)
            {
                if (cancelled.get())
                {

                    call.say("CANCELLED");
                    System.out.println("sent: CANCELLED");
                    break;
                }

                read = stream.read(buffer);

                // A zero-byte read sends nothing and tries again.
                if (read == 0)
                    continue;

                if (read == -1)
                {
                    call.say(CallParts.CONFIRMATION);
                    System.out.println("sent: " + CallParts.CONFIRMATION);
                    break;
                }

                // A short last chunk is copied to an array of exact length, e.g. a 10,000-byte
                // stream goes out as 4096, 4096 and 1808 bytes.
                if (read != buffer.length)
                {
                    byte[] sndBuffer = new byte[read];

                    System.arraycopy(buffer, 0, sndBuffer, 0, read);
                    call.say(sndBuffer);
                }
                else
                    call.say(buffer);
                System.out.println("sent: byte[]");
            }
        }
        catch (IOException e)
        {
            // The exception object itself is sent, and receiveFile treats any Throwable as a
            // source failure. If this say fails, its OmeaIOException propagates after the finally
            // block.
            call.say(e);
            System.out.println("sent: IOException");
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException t)
            {}

            try
            {
                // The join returns once the receiver's reply arrives or the listener's read fails,
                // so that thread is no longer reading from the call.
                listeningThread.join();
            }
            catch (InterruptedException e)
            {
            }
        }

        System.out.println("STOP");
    }

    public static boolean receiveFile (
        OutputStream stream,
        Call call,
        LargeTransferMonitor monitor)
    {
        // Running total passed to the monitor, e.g. 8192 after two full chunks.
        long transfered = 0L;

        try
        {
            Object received;

            while (true)
            {
                received = call.listenTo();

                if (received instanceof byte[])
                {
                    boolean cancel = false;

                    try
                    {
                        stream.write((byte[]) received);
                        transfered += ((byte[]) received).length;
                        monitor.transferProgress(transfered);

                        if (monitor.askForCancel())
                            cancel = true;
                    }
                    catch (IOException t)
                    {
                        monitor.targetFailed(t);
                        cancel = true;
                    }

                    if (cancel)
                    {
                        // After asking the sender to stop, chunks already in flight are read and
                        // dropped until the sender's next non-array message, normally its
                        // "CANCELLED" reply.
                        call.say("CANCELLED");
                        do
                        {
                            received = call.listenTo();
                        }
                        while (received instanceof byte[]);

                        return false;
                    }
                }
                else
                {
                    // Every non-array message is answered with CONFIRMATION, which is the reply
                    // sendFile's listening thread waits for. With assertions disabled, an unknown
                    // message is ignored and the loop keeps listening.
                    call.say(CallParts.CONFIRMATION);

                    if (received instanceof Throwable)
                    {
                        monitor.sourceFailed((Throwable) received);
                        return false;
                    }
                    else if (received.equals("CANCELLED"))
                        return false;
                    else if (received.equals(CallParts.CONFIRMATION))
                        break;
                    else
                        assert false : "Unknown data: " + received;
                }
            }
        }
        catch (OmeaIOException e)
        {
            // A failed listenTo or say ends the transfer as a source failure.
            monitor.sourceFailed(e);
            return false;
        }
        finally
        {
            try
            {
                // The stream is closed on every exit. A close failure is reported as a target
                // failure and, because it returns from finally, turns even a completed transfer
                // into false.
                stream.close();
            }
            catch (IOException e)
            {
                monitor.targetFailed(e);
                return false;
            }
        }

        return true;
    }
}
