package so.fingerprint;

import java.io.Serializable;

/**
 * A user's fingerprint, kept in UserBiometrics.
 */
public class FingerprintRecord implements Serializable {
	/**
	 * A fixed serial version keeps stored records readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
