/*
 * Exports a remote object whose write calls push bytes into a piped stream, so a local reader can
 * consume what a remote caller sends by reading from getInputStream. Each remote write is flushed
 * at once so the reading side sees the data without delay, and close ends the pipe so the reader
 * then reaches end of stream. The port the object is exported on comes from a system property and
 * defaults to zero.
 */
package so.kernel.core.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.jndi.prop.SysPropUtil;

public class ChannelReceiverImpl
	extends
		UnicastRemoteObject
	implements
		ChannelReceiver
{
	private final transient PipedOutputStream out = new PipedOutputStream();
	/**
	 * Connected to out when constructed, so every byte written to out becomes readable here.
	 */
	private final transient PipedInputStream in = new PipedInputStream(out);

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -5528272111733589769L;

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
			// Negative values are ignored and leave port zero, which lets RMI choose any free
			// port; for example "-5" gives 0 and "1099" gives 1099.
			if (_port >= 0)
				port = _port;
		}
		catch (NumberFormatException e)
		{
			Logger.getLogger(ChannelReceiverImpl.class.getName()).log(
				Level.WARNING, "Property RMIObjectsPort has incorrect value! {0}", str);
		}
		return port;
	}


	/**
	 * Default constructor
	 * 
	 * @throws RemoteException
	 */
	public ChannelReceiverImpl()
		throws
			RemoteException,
			IOException
	{
		super(getRMIPort());
	}

	/**
	 * getting input stream
	 * 
	 * @return
	 */
	public InputStream getInputStream()
	{
		return in;
	}

	@Override
	public void write(byte[] b)
		throws
			RemoteException
	{
		try
		{
			out.write(b);
			out.flush();
		}
		catch (IOException e)
		{
			throw new RemoteException("write",e);
		}
	}

	@Override
	public void write(int b)
		throws
			RemoteException
	{
		try
		{
			out.write(b);
			out.flush();
		}
		catch (IOException e)
		{
			throw new RemoteException("write",e);
		}
	}

	@Override
	public void close()
		throws
			RemoteException
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			throw new RemoteException("close",e);
		}
	}

}
