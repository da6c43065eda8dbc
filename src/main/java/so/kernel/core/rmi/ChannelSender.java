/*
 * Remote handle that lets the far side stop a sending channel.
 */
package so.kernel.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ChannelSender extends Remote
{
	void stop()
		throws
			RemoteException;
}
