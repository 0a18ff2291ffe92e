/*
 * A client whose connections are TCP sockets to the configured host and port, carrying
 * Java-serialized objects. Each connection creates its object streams on first send or receive and
 * closes the socket on read or write failure. It can be restarted with a fresh socket. startUsing
 * and stopUsing bracket a period of use, during which sends and receives are asserted to come from
 * one thread unless many threads were allowed.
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
	public DefaultClient(String host, int port, int maxConnections, GenericClient.Delegate delegate, Timeouts timeouts)
	{
		super(host, port, maxConnections, delegate, timeouts);
	}
	
	protected Connection createConnection(final boolean configurationForClient) throws OmeaException
	{
		try
		{
			return new SocketConnection(configurationForClient);
		}
		catch (IOException e)
		{
			throw new OmeaIOException(e);
		}
	}
	
	private class SocketConnection implements Connection
	{
		private Socket 					socket;
		private ObjectInputStream 		input;
		private ObjectOutputStream 		output;
		private final boolean isClientConnection;
		private Thread current;
		private Exception callStack;
		
		/**
		 * A one-element array serves as both holder and lock, so reads and writes of the user
		 * synchronize on a fixed object.
		 */
		private User[] authorizedUser;

		public SocketConnection(final boolean isClientConnection) throws IOException
		{
			input = null;
			output = null;
			current = null;

			authorizedUser = new User[]{null};

			this.isClientConnection = isClientConnection;
			initializeSocket();
		}
		
		private void initializeSocket() throws IOException
		{
			socket = SocketFactory.getDefault().createSocket(host, port);
			
			// Client connections weight latency highest and bandwidth lowest. Other connections
			// favour bandwidth and also enable TCP keep-alive.
			if (isClientConnection)
				socket.setPerformancePreferences(1, 2, 0);
			else
				socket.setPerformancePreferences(0, 0, 1);
			
			if (isClientConnection == false)
				socket.setKeepAlive(true);
		}
		
		public void setListenTimeout(TimePeriod period) throws OmeaIOException
		{
			long duration;
			// An empty period means no limit.
			if (period.isEmpty())
				duration = 0;
			else
			{
				duration = period.getMiliseconds();
				if (duration <= 0)
					duration = 1; // zero would mean an infinite timeout
			}
		
			try
			{
				// Durations beyond int range are capped at Integer.MAX_VALUE milliseconds, since
				// setSoTimeout takes an int.
				socket.setSoTimeout(duration > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)duration);
			}
			catch (SocketException e)
			{
				throw new OmeaIOException(e);
			}
		}

		public TimePeriod getListenTimeout() throws OmeaIOException
		{
			try
			{
				int duration = socket.getSoTimeout();
				return duration == 0 ? new TimePeriod() : new TimePeriod(duration);
			}
			catch (SocketException e)
			{
				throw new OmeaIOException(e);
			}
		}

		public Object listenTo() throws OmeaIOException
		{
			assert current == null || current == Thread.currentThread();

			// The stream is created on first read, because ObjectInputStream's constructor blocks
			// until it reads the peer's stream header.
			if (input == null)
			{
				try
				{
					input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				}
				catch (IOException e)
				{
					throw new OmeaIOException(e);
				}
			}
			
			try
			{
				return input.readObject();
			}
			catch (SocketTimeoutException e)
			{
				// A timeout closes the socket here, after which isRunning is false.
				// listenToNoCloseOnTimeout keeps the socket open instead.
				tryFinish();
				throw new OmeaIOTimeoutException(e);
			}
			catch (Exception e)
			{
				tryFinish();
				throw new OmeaIOException(e);
			}
		}
		
		public void tryFinish()
		{
			// An already-closed socket is left alone, and errors from close are swallowed, so
			// repeated calls do no harm.
			if (socket.isClosed())
				return;
			
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
		
		public void restart() throws IOException
		{
			tryFinish();
			initializeSocket();
			// The streams are dropped so the next say or listenTo builds new ones, with fresh
			// headers, on the new socket.
			input = null;
			output = null;
		}
		
		public Object listenToNoCloseOnTimeout() throws OmeaIOException
		{
			assert current == null || current == Thread.currentThread();

			if (input == null)
			{
				try
				{
					input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				}
				catch (IOException e)
				{
					throw new OmeaIOException(e);
				}
			}
			
			try
			{
				return input.readObject();
			}
			catch (SocketTimeoutException e)
			{
				throw new OmeaIOTimeoutException(e);
			}
			catch (Exception e)
			{
				tryFinish();
				throw new OmeaIOException(e);
			}
		}
		
		public boolean isRunning()
		{
			return socket.isClosed() == false;
		}

		/**
		 * Asserts the connection is not already in use. Unless many threads are allowed, only the
		 * calling thread may send or receive until stopUsing.
		 */
		public void startUsing(boolean allowManyThreads)
		{
			assert current == null;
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
			synchronized (authorizedUser)
			{
				authorizedUser[0] = user;
			}
		}

		public User getAuthorizedUser()
		{
			synchronized (authorizedUser)
			{
				return authorizedUser[0];
			}
		}

		public void say(Object object) throws OmeaIOException
		{
			assert current == null || current == Thread.currentThread();
			
			if (output == null)
			{
				try
				{
					output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				}
				catch (IOException e)
				{
					throw new OmeaIOException(e);
				}
			}
			try
			{
				// reset clears the stream's back-reference table, so an object sent again arrives
				// with its current state rather than as a reference to the earlier copy.
				output.reset();
				output.writeObject(object);
				output.flush();
			}
			catch (IOException e)
			{
				tryFinish();
				throw new OmeaIOException(e);
			}
		}

	}
}
