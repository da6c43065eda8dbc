package so.aref.msg;

import java.io.Serializable;

/**
 * Pushed by the server when the content of a table changed.
 */
public class RefreshContent implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The id from InfoResponse.getId of the changed table.
	 */
	private final Number id;

	public RefreshContent(Number id) {
		this.id = id;
	}

	public Number getId() {
		return id;
	}
}
