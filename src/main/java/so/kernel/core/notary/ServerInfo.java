/*
 * Path entry that holds only a binder name, set once at construction.
 */
package so.kernel.core.notary;

public class ServerInfo extends Info {

	private static final long serialVersionUID = -2016885387258260050L;
	private final String binderName;
	
	public ServerInfo(String binderName) {
		this.binderName = binderName;
	}
	
	public String getBinderName() {
		return binderName;
	}

}
