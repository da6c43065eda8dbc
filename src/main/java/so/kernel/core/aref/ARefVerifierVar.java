/*
 * Lookup contract over an event's rows, taken from either the current snapshot or the one at a
 * given time, that matches columns to values; iterators returned by find are handed back through
 * closeIterator.
 */
package so.kernel.core.aref;

import java.util.Date;
import java.util.Iterator;

import so.aref.ArefRow;

public interface ARefVerifierVar {
    Iterator<Object> find(String eventName,boolean isNowSnapshot,Date time,String columnName,String[] columns,Object[] values);
    Iterator<ArefRow> find(String eventName,boolean isNowSnapshot,Date time,String[] columns,Object[] values);
    boolean contains(String eventName,boolean isNowSnapshot,Date time,String[] columns,Object[] values);
    
    void closeIterator(Iterator<?> it);
}
