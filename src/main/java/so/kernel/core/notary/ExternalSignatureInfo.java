/*
 * Signature info for an external record that names the signer from the first path entry, which
 * must be a UserInfo in a non-empty path.
 */
package so.kernel.core.notary;

public class ExternalSignatureInfo extends SignatureInfo {

	private static final long serialVersionUID = -2128690532577271113L;

	public ExternalSignatureInfo(ExternalSignatureRecord signature) {
		super(signature, 
			  getUserInfo(signature).getUserName(),
			  getUserInfo(signature).getFullName());
	}

	private static UserInfo getUserInfo(ExternalSignatureRecord signature) {
		return (UserInfo) signature.getPath().get(0);
	}
}
