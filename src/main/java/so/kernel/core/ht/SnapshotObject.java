package so.kernel.core.ht;

import java.util.Date;

import so.kernel.core.ClientHistoricalTable;
import so.kernel.core.Document;
import so.util.WeakCollection;
import so.util.calendar.UnmutableDate;

/**
 * This class simulate historical table of fixed time.
 */
public class SnapshotObject {
    private UnmutableDate time;
    private DateInterval  interval;
    private final Document doc;
    private final String eventName;
    private final TableInfo tableInfo;
    private final WeakCollection<SnapshotViewObject> viewObjects = new WeakCollection<SnapshotViewObject>();
    private boolean nowSnapshot = false;

    /**
     * Create snapshot object.
     * @param doc Document to create snapshot.
     * @param eventName Event name to snapshot.
     */
    public SnapshotObject(Document doc, String eventName) {
	this.doc = doc;
	this.eventName = eventName;
	tableInfo = ClientHistoricalTable.getTableInfo(doc, eventName);
    }

    public TableInfo getTableInfo() {
	return tableInfo;
    }

    /**
     * Answer is history table object isn't corrupted. 
     * (It is when set incorrect time o it is first constructed).
     */
    public boolean isCorrect() {
	return interval != null;
    }

    /**
     * Return interval for current time.
     * This method return interval for time that define when setTime() or setNowTime() methods was call last.
     */
    public DateInterval getInterval() {
	return interval;
    }

    /**
     * Return time snapshot
     */
    public Date getTime() {
	return time;
    }

    public boolean isNowSnapshot() {
	return nowSnapshot;
    }

    /**
     * Set interval for now time.
     */
    public boolean setNowTime() {
	// The interval is computed under the lock, but views are updated outside it.
	DateInterval nInterval = null;
	synchronized(this) {
	    // A now snapshot is never refreshed here; setTime or cleanTime must be called first to
	    // reset it.
	    if (nowSnapshot) {
		return true;
	    }
	    nInterval = ClientHistoricalTable.getSnapshotInterval(doc, eventName);
	    // If there is no interval yet and none can be found, the state is left unchanged and false
	    // is returned.
	    if (nInterval == null && interval == null) {
		return false;
	    }
	    interval = nInterval;
	    time = null;
	    nowSnapshot = true;
	}
	updateView();
	return nInterval != null;
    }

    /**
     * Set snapshot time.
     * @param time Time to snapshot. If time is null, method will be work as cleanTime method.
     * @return True if success. 
     */
    public boolean setTime(Date time) {
        DateInterval nInterval = null;
        synchronized(this) {
            // A null time clears the snapshot; it does nothing if the object is already cleared
            // and not a now snapshot.
            if (time == null) {
        	if (!nowSnapshot && this.time == null) {
        	    return true;
        	}
            } else {
        	nInterval = ClientHistoricalTable.getSnapshotInterval(doc, eventName, time);
        	// If there is no interval for the time but an interval was set before, the state is
        	// still cleared to a null interval, and false is returned.
        	if (nInterval == null) {
        	    if (interval == null) {
        		return false;
        	    }
        	} else if (nInterval.equals(interval)) {
        	    this.time = new UnmutableDate(time);
        	    nowSnapshot = false;
        	    return true;
        	}
            }
            this.time = time != null ? new UnmutableDate(time) : null;
            interval = nInterval;
            nowSnapshot = false;
        }
        updateView();
        return nInterval != null;
    }

    /**
     * Set null-snapshot. This method corresponds setTime(null).
     */
    public void cleanTime() {
	setTime(null);
    }

    /**
     * Reinit all active views when interval is changed.
     */
    private void updateView() {
	// Views that were collected by the garbage collector come back as null and are skipped; the
	// rest get a fresh object for their own sort column, or none if the interval is null.
	for(int i = 0; i < viewObjects.size(); ++i) {
	    SnapshotViewObject shv = viewObjects.get(i);
	    if (shv != null) {
		if (interval == null) {
		    shv.setHTObject(null);
		} else {
		    HTObject htObj = ClientHistoricalTable.getHistorizeObject(doc, eventName, time, shv.getSortedColumn());
		    shv.setHTObject(htObj);
		}
	    }
	}
    }

    /**
     * Create new view for interval. 
     * Note: View object has weak reference. When there isn't strong ref, view is disposed.
     * @param sortColumn Sort column.
     */
    public synchronized SnapshotViewObject getViewObject(int sortColumn) {
	// At most one live view exists per sort column; an existing one is reused.
	for(int i = 0; i < viewObjects.size(); ++i) {
	    SnapshotViewObject shv = viewObjects.get(i);
	    if (shv != null && shv.getSortedColumn() == sortColumn) {
		return shv;
	    }
	}
	SnapshotViewObject retval = new SnapshotViewObject(this, sortColumn);
	viewObjects.add(retval);
	if (interval != null) {
	    HTObject htObj = ClientHistoricalTable.getHistorizeObject(doc, eventName, time, sortColumn);
	    retval.setHTObject(htObj);
	}
	return retval;
    }

    public String getEventName() {
	return eventName;
    }
}
