package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

/**
 * Basic protocole for upload of large files.
 *
 * The file is transfered as a sequence of byte arrays, the receiver reports
 * the progress back to the source.
 */
public class UploadFileProtocole {

    public static boolean sendFile(final InputStream source, final Call call, final LargeTransferMonitor monitor) {
        // first is started thread all the time listening to receiver periodical reports
        // and final network feedback
        final AtomicReference<Object> response = new AtomicReference<Object>(null);
        final Thread receiveThread = Threads.startAsynchronous("OMEA - Large File Transfer", false, new Runnable() {
            public void run() {
                TimePeriod lastTimeout;
                try {
                    lastTimeout = call.getListenTimeout();
                    call.setListenTimeout(new TimePeriod());
                } catch (OmeaIOException e) {
                    lastTimeout = null;
                }
                try {
                    Object message;
                    while (true) {
                        message = call.listenTo();
                        if (!(message instanceof Number)) {
                            break;
                        }
                        monitor.transferProgress(((Number) message).longValue());
                    }
                    System.out.println("received: " + message);
                    if (message instanceof Throwable) {
                        monitor.targetFailed((Throwable) message);
                    }
                    response.set(message);
                } catch (OmeaIOException e) {
                    monitor.targetFailed(e);
                    response.set(e);
                } finally {
                    if (lastTimeout != null) {
                        try {
                            call.setListenTimeout(lastTimeout);
                        } catch (OmeaIOException e) {
                            // ignore
                        }
                    }
                }
            }
        });

        // file is sent in 4KB chunks
        final byte[] buffer = new byte[4096];

        try {
            while (true) {
                // checks if the transfer was not cancelled
                if (response.get() != null || monitor.askForCancel()) {
                    call.say("CANCELLED");
                    System.out.println("sent: CANCELLED");
                    return false;
                }

                // read 4KB chunk - note: it can return different size, even 0
                final int size = source.read(buffer);

                if (size == 0) {
                    continue; // protect for readers with unreliable read() method
                } else if (size == -1) {
                    // end of stream reached
                    call.say(CallParts.CONFIRMATION);
                    System.out.println("sent: CONFIRMATION");
                    break;  // sign that input stream was fully loaded
                } else if (size != buffer.length) {
                    // partially filled buffer - only the read bytes are sent
                    final byte[] temp = new byte[size];
                    System.arraycopy(buffer, 0, temp, 0, size);
                    call.say(temp);
                } else {
                    call.say(buffer);
                }
                System.out.println("sent: byte[]");
            }
        } catch (OmeaIOException e) {
            if (!(response.get() instanceof Throwable)) {
                monitor.targetFailed(e); // avoids report of circular failures
            }
            return false;
        } catch (IOException e) {
            if (!(response.get() instanceof Throwable)) {
                monitor.sourceFailed(e); // avoids report of circular failures
            }
            try {
                call.say("CANCELLED");
            } catch (OmeaIOException e1) {
                // ignore
            }
            System.out.println("sent: CANCELLED");
            return false;
        } finally {
            try {
                source.close();
            } catch (IOException e2) {
                // ignore it
            }

            try {
                receiveThread.join(); // wait, until the extra thread is finished
            } catch (InterruptedException e1) {
                // ignore it
            }

            System.out.println("STOP");

            if (response.get() instanceof Throwable) {
                return false; // the target reported failure
            }
        }
        return true;
    }

    public static boolean receiveFile(final OutputStream target, final Call call) {
        long received = 0; // size of transfered file

        boolean confirmation;

        try {
            // the cycle for receiving data and confirmation
transferLoop:
            while (true)
            {
                try {
                    Object data = call.listenTo();

                    if (data instanceof byte[]) {
                        // received next chunk, report progress back to source
                        try {
                            target.write((byte[]) data);
                            received += ((byte[]) data).length;
                            call.say(received);
                        } catch (IOException e) {
                            // the transfer is considered failed, the failure is reported
                            // to the source
                            call.say(e);

                            // ignore all other bytes, wait until interruption is received
                            while (true) {
                                data = call.listenTo();
                                if (!(data instanceof byte[])) {
                                    break;
                                }
                            }
                            confirmation = false;
                            break transferLoop;
                        }
                    } else if (data.equals("CANCELLED")) {
                        call.say("CANCELLED");
                        confirmation = false;
                        break;
                    } else if (data.equals(CallParts.CONFIRMATION)) {
                        call.say(CallParts.CONFIRMATION);
                        confirmation = true;
                        break;
                    } else {
                        assert false: "Unknown data: " + data;
                    }
                } catch (OmeaIOException e) {
                    // transfer failed on IO errors
                    confirmation = false;
                    break;
                }
            }
        } catch (Throwable e) {
            // the target is closed also on unexpected failures
            try {
                target.close();
            } catch (IOException e1) {
                return false;
            }
            throw e;
        }

        try {
            target.close();
        } catch (IOException e) {
            return false; // failed on closing
        }

        return confirmation;
    }

}
