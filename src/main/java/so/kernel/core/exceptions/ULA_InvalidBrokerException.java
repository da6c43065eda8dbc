/*
 * Remote exception type, built either with no message or with a message passed to RemoteException.
 */
package so.kernel.core.exceptions;

import java.rmi.RemoteException;

public class ULA_InvalidBrokerException extends RemoteException {

    private static final long serialVersionUID = -636002388462312956L;

    public ULA_InvalidBrokerException() {}
    
    public ULA_InvalidBrokerException(String s) {
        super(s);
    }
    

}
