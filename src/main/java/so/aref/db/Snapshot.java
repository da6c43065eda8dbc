package so.aref.db;

import so.aref.DateInterval;

/**
 * Stored snapshot of a historized table: its id and its validity interval.
 */
public interface Snapshot {
	int getId();
	/**
	 * A table's snapshots order by the start of their interval (DateInterval.compareTo).
	 */
	DateInterval getInterval();
}
