package so.cpe;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Decides by its key usage whether a certificate may have signed a document. The JDK's
 * Signature.initVerify(Certificate) refuses a certificate whose critical key usage lacks
 * digitalSignature, which document-signing certificates carrying only nonRepudiation do.
 */
public class CPEManager {

	public enum ResultType {
		/** No key usage, or digitalSignature: verify with the certificate. */
		STANDARD,
		/** nonRepudiation without digitalSignature: verify with the bare public key. */
		NON_REPUDIATION,
		/** Neither: not a signing certificate. */
		FAIL
	}

	/**
	 * A single shared instance; it holds no state.
	 */
	private static final CPEManager INSTANCE = new CPEManager();

	public static CPEManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the certificate's key usage is checked; the chain and the signing time are not.
	 */
	public ResultType canSignDocument(X509Certificate cert, CertPath chain, Date timestamp) {
		// X.509 key usage bit 0 is digitalSignature and bit 1 is nonRepudiation; the array is null
		// when the extension is absent.
		boolean[] ku = cert.getKeyUsage();
		if (ku == null || ku[0]) {
			return ResultType.STANDARD;
		}
		// The length test keeps an array with a single bit from throwing.
		return ku.length > 1 && ku[1] ? ResultType.NON_REPUDIATION : ResultType.FAIL;
	}
}
