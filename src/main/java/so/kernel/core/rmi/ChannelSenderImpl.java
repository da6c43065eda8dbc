/*
 * Exports a remote object that wraps a remote ChannelReceiver in a local OutputStream. Bytes
 * written to getOutputStream are forwarded as remote write calls, and stop, which can be called
 * remotely, closes that stream. The stream counts the writes in progress. close marks the stream
 * closed, waits until every in-flight write has finished and only then sends close to the
 * receiver, so this stream forwards no data after the receiver's close.
 */
package so.kernel.core.rmi;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.jndi.prop.SysPropUtil;

public class ChannelSenderImpl
	extends
		UnicastRemoteObject
	implements
		ChannelSender
{
	private final transient ChannelReceiver otherSide;
	private transient OutputStream out;

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 5726581425877312721L;
	/**
	 * Getting configured port for RMI Remote Objects
	 * 
	 * @return
	 */
	static int getRMIPort()
	{
		int port = 0;
		String str = null;
		try
		{
			str = SysPropUtil.getProperty("so.kernel.rmi.default.port", Integer
				.toString(port));
			int _port = Integer.parseInt(str);
			if (_port >= 0)
				port = _port;
		}
		catch (NumberFormatException e)
		{
			Logger.getLogger(ChannelSenderImpl.class.getName()).log(
				Level.WARNING, "Property RMIObjectsPort has incorrect value! {0}", str);
		}
		return port;
	}

	
	public ChannelSenderImpl(ChannelReceiver receiver)
		throws
			RemoteException
	{
		super(getRMIPort());
		otherSide = receiver;
		try
		{
			// If construction fails, the error is only logged and out stays null.
			out = new OutputStreamImpl();
		}
		catch (Exception e)
		{
			Logger.getLogger(ChannelSenderImpl.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	@Override
	public void stop()
		throws
			RemoteException
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			throw new RemoteException("Exceptin in close!", e);
		}
	}

	private class OutputStreamImpl
		extends
			OutputStream
	{
		/**
		 * count totals the bytes sent successfully; writers counts the calls that are between the
		 * closed check and the end of their remote write, and is guarded by this stream's monitor.
		 */
		long count = 0;
		boolean closed = false;
		int writers = 0;

		@Override
		public void write(int b)
			throws
				IOException
		{
			synchronized (this)
			{
				if (closed)
					throw new EOFException();
				// Registered while the lock is still held, so a close that starts afterwards waits
				// for this write.
				writers++;
			}
			try
			{
				otherSide.write(b);
				count++;
			}
			catch (RemoteException e)
			{
				throw new IOException(e);
			}
			finally
			{
				synchronized (this)
				{
					// The last writer to finish wakes a close that is waiting for writers to reach
					// zero; this also runs when the remote write fails.
					if (--writers == 0)
						this.notifyAll();
				}
			}
		}
		
		@Override
		public void write(byte b[], int off, int len) throws IOException {
			synchronized (this)
			{
		        if (closed) {
	        	    throw new EOFException();
	        	}
			}
	        if (b == null) {
	    	    throw new NullPointerException();
	    	} else if ((off < 0) || (off > b.length) || (len < 0) ||
	        		   ((off + len) > b.length) || ((off + len) < 0)) {
	    	    throw new IndexOutOfBoundsException();
	    	} else if (len == 0) {
	    	    return;
	    	}
	        // A whole array goes out in one remote call; a slice longer than one byte is copied
	        // into a new array first, so off 2 and len 3 send b[2..4] as a three-byte array, and a
	        // single byte goes through write(int).
	        if (off == 0 && len == b.length) {
	        	write(b);
	        } else {
	        	if (len > 1) {
      	        	byte bb[] = new byte[len];
        	    	System.arraycopy(b, off, bb, 0, len);
	        		write(bb);
      	        } else {
      	           	for (int i=0 ; i<len ; i++) {
      	           		write(b[off + i]);
      	           	}
      	        }
	        }
	    }
		
		@Override
		public void write(byte buffer[]) throws IOException
		{
			synchronized (this)
			{
				if (closed)
					throw new EOFException();
				writers++;
			}
			try
			{
				otherSide.write(buffer);
				count += buffer.length;
			}
			catch (RemoteException e)
			{
				throw new IOException(e);
			}
			finally
			{
				synchronized (this)
				{
					if (--writers == 0)
						this.notifyAll();
				}
			}// try-catch-finally
		}// write

		
		@Override
		public void close()
			throws
				IOException
		{
			synchronized (this)
			{
				if (closed)
					throw new EOFException();
				closed = true;
				// closed is set before the wait, so no new write can start; interrupts are
				// swallowed and the wait repeats until writers is zero.
				while (writers > 0)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			try
			{
				// Called outside the lock once no write is in flight, so the receiver's close
				// comes after every forwarded byte.
				otherSide.close();
			}
			catch (RemoteException e)
			{
				throw new IOException(e);
			}
		}// close


	}// class OutputStreamImpl

}
