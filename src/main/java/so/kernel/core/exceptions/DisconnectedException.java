package so.kernel.core.exceptions;

import java.rmi.RemoteException;

/**
 * Exception that is generated using the {@link IKernel} comments after the
 * user is disconnected Exception being thrown when it tries to pass the
 * {@link IKernel} commands by disconnecting the user.
 */
public class DisconnectedException extends RemoteException {

	private static final long serialVersionUID = 2976618760423122974L;

	/**
	 * Default constructor.
	 */
	public DisconnectedException() {
		// The message is fixed, so this exception never carries a cause or caller-specific text.
		super("The user has already been disconnected"); //$NON-NLS-1$
	}

}
