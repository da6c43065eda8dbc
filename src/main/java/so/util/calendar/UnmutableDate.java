/*
 * Wraps a copy of another Date's time in a Date whose setters shown here throw
 * UnsupportedOperationException instead of changing it. Callers can read the instant as from any
 * Date, while a change through these setters fails at once.
 */
package so.util.calendar;

import java.util.Date;

/** A Date that cannot be changed: every setter throws UnsupportedOperationException. */
public class UnmutableDate extends Date {

    private static final long serialVersionUID = 1L;

    /**
     * Only the millisecond time of d is copied, so later changes to d do not reach this object; a
     * null d throws NullPointerException.
     */
    public UnmutableDate(Date d) {
        super(d.getTime());
    }

    @Override
    public void setTime(long time) {
        // Blocks the direct setter of the whole instant.
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setYear(int year) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setMonth(int month) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setDate(int date) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setHours(int hours) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setMinutes(int minutes) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setSeconds(int seconds) {
        throw new UnsupportedOperationException();
    }
}
