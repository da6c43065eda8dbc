/*
 * RMI remote interface whose single call returns the update list as raw bytes.
 */
package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UpdateServerHandler extends Remote {

  public byte[] getUpdateList() throws RemoteException;
}
