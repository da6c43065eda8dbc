/*
 * Serializable request holding a command code from the GET_ constants plus an optional time,
 * interval and hash. With neither time nor interval, it asks for the current snapshot. The time is
 * stored as an UnmutableDate.
 */
package so.kernel.core.ht;

import java.io.Serializable;
import java.util.Date;

import so.util.calendar.UnmutableDate;

/**
 * If it is not defined(for the last request)
 * time and interval must be the same
 */
public class HTRequest implements Serializable {
    private static final long serialVersionUID = 8646163362366265570L;

    public static final int GET_INFO = 0;
    public static final int GET_ID = 1;
    public static final int GET_DATA = 2;
    public static final int GET_SUBSTITUTE = 3;
    public static final int GET_TABLE_INFO = 4;

    private int cmd;
    private UnmutableDate time;
    private DateInterval interval;
    private byte hash[];

    public HTRequest(int cmd) {
        this.cmd = cmd;
    }
    public HTRequest(int cmd, Date time) {
        this(cmd);
        this.time = time != null ? new UnmutableDate(time) : null;
    }
    public HTRequest(int cmd, DateInterval interval) {
        this(cmd);
        this.interval = interval;
    }
    public HTRequest(int cmd, byte hash[]) {
        this.cmd = cmd;
        this.hash = hash != null ? hash : null;
    }
    public HTRequest(int cmd, byte hash[], Date time) {
        this(cmd);
        this.hash = hash != null ? hash.clone() : null;
        this.time = time != null ? new UnmutableDate(time) : null;
    }
    public HTRequest(int cmd, byte hash[], DateInterval interval) {
        this(cmd);
        this.hash = hash != null ? hash.clone() : null;
        this.interval = interval;
    }
    public int getRequestCommand() {
        return cmd;
    }
    public boolean isNowSnapshot() {
        return time == null && interval == null;
    }
    public Date getTime() {
        // For an interval request, the interval start serves as the request time.
        return interval != null ? interval.getStart() : time;
    }
    /**
     * Returns a copy, so callers cannot change the stored hash through the result.
     */
    public byte[] getHash() {
        return hash != null ? hash.clone() : null;
    }
}
