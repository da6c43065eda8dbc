/*
 * Wraps the signing inputs in a new SignatureRecord2, then sets its digest and algorithm name
 * directly before returning it.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;

import so.kernel.core.notary.dom.SignDocument;

public class SignatureRecordAdapter {
	
	public static SignatureRecord createSignatureRecord(SignDocument signDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp, byte[] docDigest,
            String sSignAlg) throws IOException {
        SignatureRecord2 record = new SignatureRecord2(
                signDocList, certificate, userId,
                certPath, timestamp
               );
        // Cloning keeps later changes to the caller's digest array out of the record; a null
        // digest stays null.
        record.sign = (docDigest != null) ?
                docDigest.clone() : null;
        record.signAlg = sSignAlg;
        return record;
    }
    
}
