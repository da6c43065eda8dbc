/*
 * Extends AbstractSnapshot with two mutable dates, a caller-set timestamp and a last-used time;
 * both stay null until they are set.
 */
package so.kernel.core.aref.db.fs;

import java.util.Date;

import so.aref.DateInterval;
import so.aref.db.AbstractSnapshot;

/**
 * Snapshot with a timestamp and the time it was last used.
 */
public class FSSnapshot extends AbstractSnapshot {
    private Date usedTime;
    private Date timestamp;

    public FSSnapshot(int id, DateInterval interval) {
        super(id, interval);
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getUsedTime() {
        return usedTime;
    }

    /**
     * Stamps the current system time.
     */
    public void markUsed() {
        usedTime = new Date();
    }

    public void setUsedTime(Date usedTime) {
        this.usedTime = usedTime;
    }
}
