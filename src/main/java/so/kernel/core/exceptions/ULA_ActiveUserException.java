/*
 * Remote exception type with only the implicit no-argument constructor and no message.
 */
package so.kernel.core.exceptions;

import java.rmi.RemoteException;

public class ULA_ActiveUserException extends RemoteException {

    private static final long serialVersionUID = -1652611100001347688L;

}
