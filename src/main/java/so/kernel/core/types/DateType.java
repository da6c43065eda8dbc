/*
 * Describes a date/time search field: operator labels with matching SQL templates, a popup editor
 * loaded by reflection, and value checks and stepping for the java.util and java.sql date types.
 * createVisualComponent resolves the editor class once into a static field shared by every
 * instance, then instantiates it on each call, returning null if either step fails. nextValue
 * advances a calendar field chosen per type and always returns a new object of the input's own
 * type.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FinderDataType;

public class DateType extends FinderDataType {
    private static final List<String> options;
    
    public final static int ANY=-1;
    public final static int LS=0;
    public final static int LE=1;
    public final static int GR=2;
    public final static int GE=3;
    public final static int NE=4;
    public final static int EQ=5;
    public final static int BETWEEN=6;
    public final static int EMPTY=7;
    public final static int NOT_EMPTY=8;
    
    /**
     * ANY falls outside SQLStatement, so the default operation maps to a null template.
     */
    public final static int DEFAULT_OPERATION=ANY;

    static {
        String sopt[]={"before", "before or equals", "after", "after or equals", "not equal", 
            "equal", "between", "is empty", "is not empty"};
        options=Collections.unmodifiableList(Arrays.asList(sopt));
    }
    
    private static final String[] SQLStatement={
        "{field} < {first}",
        "{field} <= {first}",
        "{field} > {first}",
        "{field} >= {first}",
        "{field} <> {first}",
        "{field} = {first}",
        "{field} BETWEEN {first} AND {second}",
        "{field} IS NULL",
        "{field} IS NOT NULL"
    };

    @Override
    public List<String> getFindOptions() {
        return options;
    }

    @Override
    public String getVisualFacetClassName() {
        return "so.kernel.core.client.facets.VisualFacetCalendarChooser";
    }

    @Override
    public String getSQLStatement(int option) {
        if (option>=0 && option<SQLStatement.length) {
            return (SQLStatement[option]);
        }
        return null;
    }

    @Override
    public String getORStatement() {
        return "{field} = '{first}'";
    }

    @Override
    public Component createVisualComponent() {
        Component comp=null;
        // The lookup runs only while the cached class is null. A failed lookup leaves it null, so
        // later calls try again.
        if (cKPopupBox==null) {
            synchronized (DateType.class) {
                try {
                    cKPopupBox=Class.forName("so.swing.KPopupBox");
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(DateType.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (cKPopupBox!=null) {
            try {
                // The class needs an accessible no-argument constructor. On failure the error is
                // logged and null is returned.
                comp=(Component) cKPopupBox.newInstance();
            } catch (InstantiationException e) {
                Logger.getLogger(DateType.class.getName()).log(Level.SEVERE, null, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(DateType.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return comp;
    }

    /**
     * Shared by all instances and written inside the class-level lock.
     */
    private static Class<?> cKPopupBox=null;

    @Override
    public Data createData() {
        return new DataField();
    }

    @Override
    public boolean isSupported(Object value) {
        // The java.sql types extend java.util.Date, so the second test alone would also accept
        // them. Null is rejected.
        if ((value instanceof Date) || (value instanceof Time) || (value instanceof Timestamp)) return (true);
        if ((value instanceof java.util.Date) || (value instanceof Calendar)) return (true);
        return false;
    }

    @Override
    public Object nextValue(Object value) {
        // The java.sql subclasses are tested before java.util.Date so each keeps its own type; in
        // any other order they would come back as plain java.util.Date.
        if (value instanceof Date) {
            Date date=(Date) value;
            Calendar cal=Calendar.getInstance();
            cal.setTime(date);
            // roll changes one field without carrying into the next, so December 31 becomes
            // January 1 of the same year.
            cal.roll(Calendar.DAY_OF_YEAR, true);
            return new Date(cal.getTime().getTime());
        }
        if (value instanceof Time) {
            Time time=(Time) value;
            Calendar cal=Calendar.getInstance();
            cal.setTime(time);
            // Rolling the hour does not carry into the day: 23:15 becomes 00:15 on the same date,
            // in the default time zone.
            cal.roll(Calendar.HOUR_OF_DAY, true);
            return new Time(cal.getTime().getTime());
        }
        if (value instanceof Timestamp) {
            Timestamp time=(Timestamp) value;
            Calendar cal=Calendar.getInstance();
            cal.setTime(time);
            cal.roll(Calendar.HOUR_OF_DAY, true);
            // The result is built from milliseconds, so any sub-millisecond nanos of the input are
            // not carried over.
            return new Timestamp(cal.getTime().getTime());
        }
        if (value instanceof java.util.Date) {
            java.util.Date date=(java.util.Date) value;
            Calendar cal=Calendar.getInstance();
            cal.setTime(date);
            cal.roll(Calendar.DAY_OF_YEAR, true);
            return cal.getTime();
        }
        if (value instanceof Calendar) {
            Calendar cal=(Calendar) value;
            // The Calendar is cloned first so the caller's instance is not rolled in place.
            cal=(Calendar) cal.clone();
            cal.roll(Calendar.DAY_OF_YEAR, true);
            return cal;
        }
        
        return value;
    }

    @Override
    public int getDefaultOperation() {
        return DEFAULT_OPERATION;
    }

    @Override
    public boolean isEmpty(Object value) {
        return !isSupported(value);
    }

    @Override
    public Class<?> getValueClass() {
        return java.util.Date.class;
    }
}
