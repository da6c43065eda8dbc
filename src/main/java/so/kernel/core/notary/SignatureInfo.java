/*
 * Holds one signature record together with the signer's user and full names, plus a validity flag.
 * The certificate is read from the record on each call.
 */
package so.kernel.core.notary;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class SignatureInfo implements Serializable {
    private static final long serialVersionUID = -8511404056351500929L;
    private final SignatureRecord signature;
    private final String userName;
    private final String fullName;
    /**
     * Reads false until setValidity is called.
     */
    private boolean validity = false;

    public SignatureInfo(SignatureRecord signature, String userName,String fullName) {
        this.signature = signature;
        this.userName = userName;
        this.fullName = fullName;
    }

    public SignatureRecord getSignatureRecord() {
        return signature;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public X509Certificate getCertificate() {
        return signature.getCertificate();
    }

    public void setValidity(boolean value) {
        validity = value;
    }

    public boolean isValidity() {
        return validity;
    }
}
