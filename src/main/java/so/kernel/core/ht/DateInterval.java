/*
 * Represents a span of time from an inclusive start to an exclusive end, where a null end means
 * the span never ends; equals(Date) is the containment test. Besides ordinary instances, each
 * thread owns two reusable probes: TEMP stands for its start date and TEMP1 for its end date.
 * equals, compareTo and DateIntervalComparator recognise the probes by identity and compare a
 * point with an interval, which lets subMap cut a SortedMap keyed by intervals at two dates.
 * Serialization writes the start millis, a flag for the end, then the end millis.
 */
package so.kernel.core.ht;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.SortedMap;

import so.util.calendar.UnmutableDate;

/**
 * This class represents an interval of Dates
 * Can be open-ended
 */
public class DateInterval implements Comparable<DateInterval>, Serializable {
    private static final long serialVersionUID = -8272570404480277143L;
    protected static final ThreadLocal<DateInterval> TEMP = new ThreadLocal<DateInterval>();
    protected static final ThreadLocal<DateInterval> TEMP1 = new ThreadLocal<DateInterval>();
    private UnmutableDate start, end;

    /**
     * A start equal to the end is accepted and gives an interval that contains no date, since
     * end.after(date) fails for the start itself.
     */
    public DateInterval(Date start, Date end) {
        if (start == null) {
            throw new IllegalArgumentException("DateInterval: the start date MUST NOT BE null");
        }
        this.start = new UnmutableDate(start);
        this.end = end != null ? new UnmutableDate(end) : null;
        if (end != null && start.after(end)) {
            throw new IllegalArgumentException(
                    "Illegal argument of Interval contructor. The start date must be before or equal to end date."
                    + " Start=" + start + "  End=" + end);
        }
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * An open-ended sub fits only into an open-ended interval. Example: [10,20) contains [12,20)
     * but not [12, open).
     */
    public boolean isSubinterval(DateInterval sub) {
        if (end == null) {
            return !sub.start.before(start);
        } else if (sub.end != null) {
            return !sub.start.before(start) && !sub.end.after(end);
        } else {
            return false;
        }
    }

    /**
     * True only for a partial overlap where each interval sticks out on a different side.
     * Comparisons are strict, so shared endpoints, containment or two open-ended intervals give
     * false. Example: [0,10) and [5,15) interweave, while [0,10) and [2,8) do not.
     */
    public boolean isInterweaving(DateInterval other) {
        if (end == null) {
            if (other.end == null) {
                return false;
            } else {
                return start.after(other.start) && start.before(other.end);
            }
        } else if (other.end == null) {
            return other.start.after(start) && other.start.before(end);
        } else {
            return start.after(other.start) && start.before(other.end) && end.after(other.end)
                    || other.start.after(start) && other.start.before(end) && other.end.after(end);
        }
    }

    /**
     * Splits at a contained date into [start,time) and [time,end); a date outside returns this
     * interval alone. With time equal to start, the first part is the empty [start,start).
     */
    public DateInterval[] devide(Date time) {
        if (!equals(time)) {
            return new DateInterval[]{this};
        } else {
            return new DateInterval[]{new DateInterval(start, time), new DateInterval(time, end)};
        }
    }
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(start.getTime());
        out.writeBoolean(end != null);
        if (end != null) {
            out.writeLong(end.getTime());
        }
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        start = new UnmutableDate(new Date(in.readLong()));
        if (in.readBoolean()) {
            end = new UnmutableDate(new Date(in.readLong()));
        } else {
            end = null;
        }
    }
    /**
     * Example for [10,20): 10 and 19 are contained and 20 is not; with an open end, every date
     * from 10 on is contained.
     */
    public boolean equals(Date other) {
        return !start.after(other) && (end == null || end.after(other));
    }
    @Override
    public boolean equals(Object o) {
        // A probe is replaced by its date, so comparing with TEMP tests containment of its start
        // and comparing with TEMP1 tests containment of its end.
        if (o != null && o == TEMP.get()) {
            o = TEMP.get().start;
        } else if (o != null && o == TEMP1.get()) {
            o = TEMP1.get().end;
        }
        if (o instanceof Date) {
            return equals((Date) o);
        } else if (o instanceof DateInterval) {
            DateInterval other = (DateInterval) o;
            // Two intervals are equal when their starts match and their ends are either equal or
            // both null.
            if (end != null && other.end != null) {
                return start.equals(other.start) && end.equals(other.end);
            } else if (end != other.end) {
                return false;
            } else {
                return start.equals(other.start);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + (this.start != null ? this.start.hashCode() : 0);
        hash = 29 * hash + (this.end != null ? this.end.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(DateInterval other) {
        final boolean b;
        final Date time;
        if (other == TEMP.get()) {
            time = other.start;
            b = true;
        } else if (other == TEMP1.get()) {
            time = other.end;
            b = true;
        } else {
            time = null;
            b = false;
        }
        if (!b) {
            if (start.before(other.start)) {
                return -1;
            } else if (start.after(other.start)) {
                return 1;
            } else {
                return 0;
            }
        } else if (time != null) {
            if (end != null && !end.after(time)) {
                return -1;
            } else if (time.before(start)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }


    @Override
    public String toString() {
        if (end != null) {
            return "IV[" + start.getTime() + "," + end.getTime() + "]";
        } else {
            return "IV[" + start.getTime() + ",]";
        }
    }

    public static DateInterval getTemp() {
        return getTemp(new Date());
    }

    /**
     * Reuses the thread's probe and overwrites its start, so a returned probe changes on the next
     * call on the same thread and must not be kept as a map key.
     */
    public static DateInterval getTemp(Date date) {
        DateInterval rval = TEMP.get();
        if (rval == null) {
            rval = new DateInterval(date, null);
            TEMP.set(rval);
        } else {
            rval.start = new UnmutableDate(date);
        }
        return rval;
    }

    public static DateInterval getTemp1(Date date) {
        DateInterval rval = TEMP1.get();
        if (rval == null) {
            // On first use the probe starts at the epoch; only its end is read when it acts as a
            // probe.
            rval = new DateInterval(new Date(0), date);
            TEMP1.set(rval);
        } else {
            rval.end = date != null ? new UnmutableDate(date) : null;
        }
        return rval;
    }

    public static boolean isTemp(DateInterval di) {
        return (di == TEMP.get() || di == TEMP1.get());
    }

    public static Date getTempDate(DateInterval di) {
        if (di != null) {
            if (di == TEMP.get()) {
                return di.start;
            } else if (di == TEMP1.get()) {
                return di.end;
            }
        }
        return null;
    }

    /**
     * Makes sub map with new date interval and function subMap of SortedMap.
     * @param <T> generic type of elements
     * @param map the source map
     * @param start lower bound
     * @param end upper bound
     * @return new map that backs up subset of given map
     */
    public static <T> SortedMap<DateInterval, T> subMap(SortedMap<DateInterval, T> map, Date start, Date end) {
        // An interval k falls in the range when it compares at or above the lower probe and below
        // the upper probe. Example: keys [0,10), [10,20) and [20,30) with start 5 and end 20 keep
        // the first two, while [20,30) contains 20 and is left out. The bounds are the thread's
        // shared probes, so later getTemp or getTemp1 calls on the same thread mutate the objects
        // the view was built from.
        DateInterval diStart = getTemp(start);
        DateInterval diEnd = DateInterval.getTemp1(end);
        return map.subMap(diStart, diEnd);
    }
}
