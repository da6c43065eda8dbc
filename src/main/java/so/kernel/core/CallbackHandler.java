/*
 * Remote interface through which its implementer receives logoff requests, tests, events,
 * notifications, reference objects and transaction cancellations; each method may throw
 * RemoteException.
 */
package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

import so.kernel.core.events.BrokerEvent;
import so.kernel.core.events.NotifyEvent;

public interface CallbackHandler extends Remote {
	
	public void askLogoff(int Id) throws RemoteException;
	
	public void test() throws RemoteException;

	public void sendEvent(BrokerEvent brokerEvent) throws RemoteException;
	
	public void notifyClient(NotifyEvent ne) throws RemoteException;
	
	public void sendReferenceObject(ReferenceObject linkedList) throws RemoteException;
	
	public void transactionCanceled(Transaction transaction) throws RemoteException;
	
	/**
	 * Overload of transactionCanceled that takes only an int transaction ID instead of the
	 * Transaction object.
	 */
	public void transactionCanceled(int transactionID) throws RemoteException;
	
}
