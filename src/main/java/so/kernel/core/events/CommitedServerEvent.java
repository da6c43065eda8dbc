/*
 * A ServerEvent with id 0 for a committed data set, carrying the keys data set.
 */
package so.kernel.core.events;

import so.kernel.core.DataSet;

public class CommitedServerEvent extends ServerEvent {

	private static final long serialVersionUID = 6038774949765558501L;
	private final DataSet keys;

	public CommitedServerEvent(DataSet source, DataSet keys) {
		super(source, 0);
		this.keys = keys;
	}

	public DataSet getKeys() {
		return keys;
	}
}
