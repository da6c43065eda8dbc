/*
 * Describes a boolean search field shown as a checkbox, offering equality and emptiness operators
 * whose indexes match SQLStatement. Both Boolean and any Number are accepted as values, and when
 * stepped a number is treated as either zero or non-zero.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FinderDataType;

public class BooleanType extends FinderDataType {
    /**
     * Cached boxed results that nextValue returns for numeric input.
     */
    private static final Integer ZERO=0, ONE=1;
    
    private static final List<String> options;

    static {
        String sopt[]={"not equal", "equal", "is empty", "is not empty"};
        options=Collections.unmodifiableList(Arrays.asList(sopt));
    }
    
    public final static int NE=0;
    public final static int EQ=1;
    public final static int EMPTY=2;
    public final static int NOT_EMPTY=3;
    
    /**
     * EQ is 1, a valid index, so the default resolves to '{field} = {first}'.
     */
    public final static int DEFAULT_OPERATION=EQ;
    
    private static final String[] SQLStatement={
        "{field} <> {first}",
        "{field} = {first}",
        "{field} IS NULL",
        "{field} IS NOT NULL"
    };
    
    @Override
    public List<String> getFindOptions() {
        return options;
    }

    @Override
    public String getVisualFacetClassName() {
        return "so.kernel.core.client.facets.VisualFacetJCheckbox";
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
        // Unlike the SQL templates, the OR form puts {first} in quotes.
        return "{field} = '{first}'";
    }

    @Override
    public Component createVisualComponent() {
        return new JCheckBox();
    }

    @Override
    public Data createData() {
        return new DataField();
    }

    @Override
    public Object[] createPrefix(Data data, Component comp) {
        // The prefix holds only the Data and the suffix only the component, whereas CharType's
        // prefix carries both plus the integer 1.
        return new Object[]{data};
    }

    @Override
    public Object[] createSufix(Data data, Component comp) {
        return new Object[]{comp};
    }

    @Override
    public int getDefaultOperation() {
        return DEFAULT_OPERATION;
    }

    @Override
    public boolean isSupported(Object value) {
        if ((value instanceof Boolean) || (value instanceof Number)) return (true);
        return false;
    }

    @Override
    public Class<?> getValueClass() {
        return Boolean.class;
    }

    /**
     * Toggles the value: TRUE gives FALSE, and FALSE gives TRUE.
     */
    @Override
    public Object nextValue(Object value) {
        if (value instanceof Boolean) {
            if (Boolean.TRUE.equals(value)) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        if (value instanceof Number) {
            Number n=(Number) value;
            // intValue truncates, so 0.7 counts as zero and yields ONE, while 2 or -1 yield ZERO.
            if (n.intValue()==0) {
                return ONE;
            }
            return ZERO;
        }
        // Null and values of other types pass through unchanged.
        return value;
    }

    @Override
    public boolean isEmpty(Object value) {
        // Repeats the isSupported test inline, so null and any non-Boolean, non-Number value count
        // as empty.
        return !((value instanceof Boolean) || (value instanceof Number));
    }
}
