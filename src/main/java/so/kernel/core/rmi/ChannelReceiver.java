/*
 * Remote sink that receives bytes singly or in arrays, then an end-of-stream signal.
 */
package so.kernel.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ChannelReceiver extends Remote {
       void write(byte[] b) throws RemoteException;
       void write(int b) throws RemoteException;
       void close() throws RemoteException;
}
