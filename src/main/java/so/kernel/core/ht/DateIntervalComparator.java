/*
 * Orders DateInterval keys, including the thread's probe instances, so that a sorted map works
 * whichever side of a comparison a probe appears on.
 */
package so.kernel.core.ht;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * This comparator manages comparison of
 * all formes of object DateInterval
 *
 */
public class DateIntervalComparator implements Comparator<DateInterval>, Serializable {
    private static final long serialVersionUID = -496413818738419967L;
    public static final DateIntervalComparator COMP = new DateIntervalComparator();

    protected DateIntervalComparator() {
    }

    @Override
    public int compare(DateInterval obj, DateInterval obj1) {
        // A null first argument swaps the arguments and negates the result.
        if (obj == obj1) {
            return 0;
        } else if (obj == null && obj1 != null) {
            return -1 * compare(obj1, obj);
        }
        boolean b = DateInterval.isTemp(obj);
        boolean b1 = DateInterval.isTemp(obj1);
        if (!b) {
            return obj.compareTo(obj1);
        } else if (!b1 && obj1 != null) {
            // compareTo is read from the real interval's side, so the sign is flipped when the
            // probe comes first.
            return -1 * obj1.compareTo(obj);
        } else {
            Date d = DateInterval.getTempDate(obj);
            Date d1 = DateInterval.getTempDate(obj1);
            // Two probes compare by their dates. Example: TEMP at 5 against TEMP1 at 20 gives -1.
            // A probe without a date sorts after one with a date.
            if (d != null && d1 != null) {
                return d.compareTo(d1);
            } else if (d != null) {
                if (d1 == null) {
                    return -1;
                }
            } else if (d1 != null) {
                return 1;
            } else if (obj == obj1) {
                return 0;
            }
        }
        return 1;
    }
}
