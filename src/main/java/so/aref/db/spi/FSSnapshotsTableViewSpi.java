package so.aref.db.spi;

import java.util.Date;
import java.util.List;

import so.aref.DateInterval;
import so.aref.db.Snapshot;

/**
 * The snapshots of a historized table, each with its own data table.
 */
public interface FSSnapshotsTableViewSpi extends FSTableViewSpi {
	List<Snapshot> getSnapshots();
	/**
	 * sid is the value of Snapshot.getId.
	 */
	Snapshot getSnapshot(int sid);
	FSDataTableViewSpi getSnapshotTable(int sid);
	/**
	 * Returns the new snapshot along with the id it was given.
	 */
	Snapshot insertSnapshot(DateInterval interval, Date timestamp);
	boolean updateSnapshot(int sid, DateInterval interval, Date timestamp);
	boolean deleteSnapshot(int sid);
}
