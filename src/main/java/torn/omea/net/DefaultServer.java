/*
 * Provides a TCP implementation of GenericServer's hooks. initializeServer opens a server socket
 * on the inherited port, acceptCall blocks for the next client and wraps it in a SocketConnection,
 * and shutdownServer closes the listening socket. Each SocketConnection exchanges Java-serialized
 * objects: open builds object streams over the socket, say writes one object, listenTo reads one,
 * and close tears down the socket and streams. The streams stay null until open succeeds and
 * become null again after close, which is how say and listenTo detect a closed connection.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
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
    public DefaultServer (int port, Delegate delegate)
        throws OmeaException
    {
        super(port, delegate);
    }

    private class SocketConnection extends ServerConnection
    {
        public SocketConnection (Socket socket)
        {
            this.socket = socket;
        }

        public synchronized void open ()
            throws OmeaIOException
        {
            try
            {
                // The ten-second timeout bounds the ObjectInputStream constructor below, which
                // blocks until it reads the stream header written by the peer's
                // ObjectOutputStream. It stays in effect for later reads until setListenTimeout
                // changes it.
                socket.setSoTimeout(10 * 1000);
                input = new ObjectInputStream(new BufferedInputStream(
                    socket.getInputStream()));
                output = new ObjectOutputStream(new BufferedOutputStream(
                    socket.getOutputStream()));
            }
            catch (IOException e)
            {
                // Clearing both streams on failure leaves the connection in the closed state that
                // say and listenTo check for; super.open is not reached.
                input = null;
                output = null;
                throw new OmeaIOException(e);
            }
            super.open();
        }

        public synchronized void close ()
        {
            // The socket is closed before the streams, which also ends a read blocked in listenTo
            // on another thread with an exception.
            super.close();

            if (socket != null)
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            if (input != null)
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            if (output != null)
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            // With the streams nulled, later say and listenTo calls fail at once with "Connection
            // closed".
            input = null;
            output = null;
        }

        public synchronized void setListenTimeout (
            TimePeriod timeout)
            throws OmeaIOException
        {
            long timePeriod;

            // An empty period maps to 0, which Socket.setSoTimeout treats as waiting forever. A
            // non-empty period of zero or less becomes 1 ms, so it is neither read as infinite nor
            // rejected as negative.
            if (timeout.isEmpty())
                timePeriod = 0L;
            else
            {
                timePeriod = timeout.getMiliseconds();

                if (timePeriod <= 0L)
                    timePeriod = 1L;
            }

            try
            {
                // Periods above Integer.MAX_VALUE are clamped, e.g. 3,000,000,000 ms becomes
                // 2,147,483,647 ms.
                socket.setSoTimeout(timePeriod > (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) timePeriod);
            }
            catch (SocketException e)
            {
                throw new OmeaIOException(e);
            }
        }

        public synchronized TimePeriod getListenTimeout ()
            throws OmeaIOException
        {
            int timeout;

            try
            {
                timeout = socket.getSoTimeout();
            }
            catch (SocketException e)
            {
                throw new OmeaIOException(e);
            }

            // The inverse mapping: a socket timeout of 0 (infinite) comes back as an empty
            // TimePeriod, any other value as that many milliseconds.
            return timeout == 0 ? new TimePeriod() : new TimePeriod(timeout);
        }

        public Object listenTo ()
            throws OmeaIOException
        {
            ObjectInputStream stream;

            // Only the stream reference is taken under the connection lock, and the read itself
            // locks the input stream. A blocked read therefore holds up neither close nor say,
            // which locks the output stream.
            synchronized(this)
            {
                stream = input;
            }

            if (stream == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try
            {
                synchronized(stream)
                {
                    return stream.readObject();
                }
            }
            catch (SocketTimeoutException e)
            {
                // Any read failure, a timeout included, closes the whole connection, so after a
                // timeout this connection cannot be read again.
                close();
                throw new OmeaIOTimeoutException(e);
            }
            catch (Exception e)
            {
                close();
                throw new OmeaIOException(e);
            }
        }

        public void say (Object object)
            throws OmeaIOException
        {
            ObjectOutputStream stream;

            synchronized(this)
            {
                stream = output;
            }

            if (stream == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try
            {
                synchronized(stream)
                {
                    // reset clears the stream's record of objects already written. An object sent
                    // again, such as a reused byte array, is then written with its current
                    // contents instead of as a reference to the earlier copy.
                    stream.reset();
                    stream.writeObject(object);
                    stream.flush();
                }
            }
            catch (IOException e)
            {
                try
                {
                    // Errors from close are ignored so the caller sees the original write failure.
                    close();
                }
                catch (Exception t)
                {}

                throw new OmeaIOException(e);
            }
        }

        public String toString ()
        {
            synchronized(this)
            {
                if (socket == null)
                    return "CLOSED";
                else
                    return socket.isClosed() ? "CLOSED" : "OPEN";
            }
        }

        private final Socket socket;
        private ObjectInputStream input = null;
        private ObjectOutputStream output = null;
    }

    /**
     * Must run before acceptCall, which uses the socket created here.
     */
    protected void initializeServer ()
        throws OmeaException
    {
        try
        {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(
                port);
        }
        catch (IOException e)
        {
            throw new OmeaException(e);
        }
    }

    protected void shutdownServer ()
    {
        try
        {
            serverSocket.close();
        }
        catch (IOException t)
        {
            t.printStackTrace();
        }

        // acceptCall cannot be used again until initializeServer runs.
        serverSocket = null;
    }

    protected ServerConnection acceptCall ()
        throws OmeaException
    {
        try
        {
            // Blocks until a client connects. The returned connection needs open before say or
            // listenTo can work.
            return new SocketConnection(serverSocket.accept());
        }
        catch (IOException e)
        {
            throw new OmeaException(e);
        }
    }

    private ServerSocket serverSocket;
}
