package so.util.calendar;

import java.util.Date;

/** Content of a date-typed data field: a Date marked as already converted. */
public class DateValue extends Date {

    private static final long serialVersionUID = 1L;

    /**
     * time is in milliseconds since the epoch, as for java.util.Date.
     */
    public DateValue(long time) {
        super(time);
    }
}
