package so.aref;

import java.io.Serializable;
import java.util.Date;

import so.util.calendar.UnmutableDate;

/**
 * Validity interval of a snapshot: start inclusive, end exclusive, a null end is open to the
 * future. The type tells the precision of the bounds (that of the table's date-interval column).
 * equals with a Date tests whether the interval contains it; intervals are ordered by start.
 */
public class DateInterval implements Comparable<DateInterval>, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type { DATETIME, DATE, TIME }

	private final Type type;
	private final UnmutableDate start, end;

	public DateInterval(Type type, Date start, Date end) {
		if (start == null) {
			throw new IllegalArgumentException("DateInterval: the start date MUST NOT BE null");
		}
		// An equal start and end are accepted; because the end is exclusive, such an interval
		// contains no date.
		if (end != null && start.after(end)) {
			throw new IllegalArgumentException("The start date must be before or equal to end date. Start=" + start + " End=" + end);
		}
		this.type = type;
		this.start = new UnmutableDate(start);
		this.end = end != null ? new UnmutableDate(end) : null;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Date) {
			Date d = (Date) o;
			// Example: with start 10 ms and end 20 ms, the interval contains 10 and 19 but not 20.
			return !start.after(d) && (end == null || end.after(d));
		} else if (o instanceof DateInterval) {
			DateInterval other = (DateInterval) o;
			// The type is not compared.
			return start.equals(other.start) && (end == null ? other.end == null : end.equals(other.end));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 29 * start.hashCode() + (end != null ? end.hashCode() : 0);
	}

	public int compareTo(DateInterval other) {
		return start.compareTo(other.start);
	}

	@Override
	public String toString() {
		// An open end prints as nothing after the comma, e.g. IVDATE[1000,].
		return "IV" + type + "[" + start.getTime() + "," + (end != null ? String.valueOf(end.getTime()) : "") + "]";
	}
}
