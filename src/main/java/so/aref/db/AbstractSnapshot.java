/*
 * Stores a snapshot's id and validity interval once, at construction, and returns them unchanged;
 * the interval is not checked for null.
 */
package so.aref.db;

import so.aref.DateInterval;

/**
 * Snapshot with a fixed id and interval.
 */
public abstract class AbstractSnapshot implements Snapshot {
	private final int id;
	private final DateInterval interval;

	protected AbstractSnapshot(int id, DateInterval interval) {
		this.id = id;
		this.interval = interval;
	}

	public int getId() {
		return id;
	}

	public DateInterval getInterval() {
		return interval;
	}
}
