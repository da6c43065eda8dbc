package so.aref.msg;

import java.io.Serializable;

/**
 * Asks the server for the id and column substitute of a reference (or historized) table.
 */
public class InfoRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The only field sent; it chooses between a historized table and a reference table.
	 */
	private final boolean historized;

	public InfoRequest(boolean historized) {
		this.historized = historized;
	}
}
