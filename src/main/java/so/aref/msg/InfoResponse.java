package so.aref.msg;

import java.io.Serializable;
import java.util.Properties;

/**
 * The server's answer to an InfoRequest: the table id and the column-name substitute.
 */
public class InfoResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The same id that RefreshContent carries, so refreshes can be matched to tables.
	 */
	private final Number id;
	/**
	 * Substitute names for the table's columns.
	 */
	private final Properties substitute;

	public InfoResponse(Number id, Properties substitute) {
		this.id = id;
		this.substitute = substitute;
	}

	public Number getId() {
		return id;
	}

	public Properties getSubstitute() {
		return substitute;
	}
}
