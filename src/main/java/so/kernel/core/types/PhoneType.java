/*
 * Describes a phone-number field for the finder: values must be Strings, are edited in a bordered
 * JTextField and held in a DataField, and are searched with seven text options whose index picks a
 * SQL template with {field} and {first} placeholders. At class load a reflective read may replace
 * the default PHONE_NUMBERS count of 3 with a value taken from LimitedDocument. createSufix hands
 * that count out together with the 30-character MAX_LEN.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FinderDataType;
import so.util.StringUtil;

/**
 * SO Framework tool for Enterprise information system.
 * 
 * Telephone number.
 * 
 */
public class PhoneType extends FinderDataType {

    /**
     * Not final because the static block may overwrite it; it stays 3 when the lookup fails, or
     * when the field is null or not a Number.
     */
    private static Integer PHONE_NUMBERS = 3;
    private static final Integer MAX_LEN = 30;
    private static final List<String> options;

    static {
	AccessController.doPrivileged(new PrivilegedAction<Void>() {
	    public Void run() {
		try {
		    // Any Throwable here, such as a missing class or field, is swallowed, so loading
		    // PhoneType never fails because of this lookup.
		    Class<?> clazz = Class.forName("so.kernel.core.client.facets.LimitedDocument");
		    Field field = clazz.getDeclaredField("PHONE_NUMBERS");
		    field.setAccessible(true);
		    Object val = field.get(null);
		    if (val != null && val instanceof Number) {
			// A Number is narrowed with intValue, so a Long 5 becomes 5 and any fraction is
			// truncated.
			PHONE_NUMBERS = ((Number) val).intValue();
		    }
		} catch (Throwable e) {
		}
		return null;
	    }
	});

	// Positions in this list match the option constants START_WITH through NOT_EMPTY and the
	// SQLStatement indexes.
	options = Collections.unmodifiableList(Arrays.asList("starts with", "ends with", "contains substring", "equals",
		"expression", "is empty", "is not empty"));
    }

    public static final int ANY = -1;
    public static final int START_WITH = 0;
    public static final int ENDS_WITH = 1;
    public static final int CONT_SUBSTR = 2;
    public static final int EQ = 3;
    public static final int EXPRESSION = 4;
    public static final int EMPTY = 5;
    public static final int NOT_EMPTY = 6;
    public static final int DEFAULT_OPERATION = ANY;
    /**
     * Indexed by option; for example START_WITH 0 yields "{field} like '{first}%'", a prefix
     * match.
     */
    private static final String[] SQLStatement = new String[] { "{field} like '{first}%'", "{field} like '%{first}'",
	    "{field} like '%{first}%'", "{field} = '{first}'", "{field} like '{first}'",
	    "({field} IS NULL OR {field} = '')", "({field} IS NOT NULL AND {field} <> '')" };

    public PhoneType() {
    }

    @Override
    public boolean isStringType() {
	return true;
    }

    @Override
    public boolean isEmptyCondition(int option) {
	return option == EMPTY;
    }

    @Override
    public boolean isNonEmptyCondition(int option) {
	return option == NOT_EMPTY;
    }

    @Override
    public List<String> getFindOptions() {
	return options;
    }

    @Override
    public String getVisualFacetClassName() {
	return "so.kernel.core.client.facets.VisualFacetJTextField";
    }

    @Override
    public String getSQLStatement(int option) {
	// ANY, the default operation, is -1, so it falls outside the range and gets null, as does any
	// index above 6.
	if (option >= 0 && option < SQLStatement.length) {
	    return SQLStatement[option];
	} else {
	    return null;
	}
    }

    @Override
    public String getORStatement() {
	return "{field} = '{first}'";
    }

    @Override
    public Component createVisualComponent() {
	JTextField res = new JTextField();
	res.setBorder(getVisualComponentBorder());
	return res;
    }

    @Override
    public Data createData() {
	return new DataField();
    }

    @Override
    public Object[] createSufix(Data data, Component comp) {
	// Ignores both arguments; the array always holds MAX_LEN first, then PHONE_NUMBERS.
	return new Object[] { MAX_LEN, PHONE_NUMBERS };
    }

    @Override
    public boolean isSupported(Object value) {
	if (value instanceof String) {
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public Class<?> getValueClass() {
	return String.class;
    }

    @Override
    public Object nextValue(Object value) {
	return value;
    }

    @Override
    public int getDefaultOperation() {
	return DEFAULT_OPERATION;
    }

    @Override
    public boolean isEmpty(Object value) {
	// Null and non-String values count as empty.
	if (value instanceof String && !StringUtil.isEmptyString((String) value)) {
	    return false;
	} else {
	    return true;
	}
    }
}
