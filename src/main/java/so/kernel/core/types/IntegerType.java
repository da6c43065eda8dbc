/*
 * Describes an integer search field: operator labels whose positions match the operation constants
 * and SQL templates, a bordered text editor, a value check and a step-by-one helper. A chosen
 * operator index picks both its label and its template, leaving the placeholders for the caller,
 * and isEmpty is the negation of isSupported.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FinderDataType;

public class IntegerType extends FinderDataType {
    private static final List<String> options;

    static {
        String sopt[]={"less than", "less than or equal", "greater than", "greater than or equal", "not equal", 
            "equal", "between", "is empty", "is not empty"};
        options=Collections.unmodifiableList(Arrays.asList(sopt));
    }
    
    /**
     * ANY and DEFAULT_OPERATION are both -1, which getSQLStatement maps to null.
     */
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
    
    public final static int DEFAULT_OPERATION=ANY;
    
    /**
     * The templates use unquoted placeholders, and BETWEEN takes both {first} and {second}.
     */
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
        return "so.kernel.core.client.facets.VisualFacetJInteger";
    }

    @Override
    public String getSQLStatement(int option) {
        // Valid indexes run from 0 to 8, and any other index gives null.
        if (option>=0 && option<SQLStatement.length) {
            return (SQLStatement[option]);
        }
        return null;
    }

    @Override
    public String getORStatement() {
        return "{field} = {first}";
    }

    @Override
    public Component createVisualComponent() {
        JTextField res=new JTextField();
        res.setBorder(getVisualComponentBorder());
        return (res);
    }

    @Override
    public Data createData() {
        return new DataField();
    }

    @Override
    public boolean isSupported(Object value) {
        if (value instanceof Number) return (true);
        if (value instanceof String) {
            try {
                // Parsing uses BigDecimal, so fractional strings such as '2.5' pass here even
                // though getValueClass reports BigInteger.
                BigDecimal res=new BigDecimal((String) value);
                return (true);
            } catch (NumberFormatException e) {
                return (false);
            }
        }
        return false;
    }

    @Override
    public Class<?> getValueClass() {
        return BigInteger.class;
    }

    @Override
    public Object nextValue(Object value) {
        // Integral boxes step within their own width and wrap: Short 32767 gives -32768, and
        // Integer.MAX_VALUE gives Integer.MIN_VALUE.
        if (value instanceof Byte) {
            byte b=(Byte) value;
            b++;
            return (Byte) b;
        }
        if (value instanceof Short) {
            short b=(Short) value;
            b++;
            return (Short) b;
        }
        if (value instanceof Integer) {
            int b=(Integer) value;
            b++;
            return (Integer) b;
        }
        if (value instanceof Long) {
            long b=(Long) value;
            b++;
            return (Long) b;
        }
        // BigInteger grows without overflow, and add returns a new object while leaving the input
        // unchanged.
        if (value instanceof BigInteger) {
            BigInteger b=(BigInteger) value;
            b=b.add(BigInteger.ONE);
            return b;
        }
        // Floating and decimal values are also stepped by one, so 2.5 becomes 3.5 rather than
        // being rounded.
        if (value instanceof Float) {
            Float b=(Float) value;
            b++;
            return b;
        }
        if (value instanceof Double) {
            Double b=(Double) value;
            b++;
            return b;
        }
        if (value instanceof BigDecimal) {
            BigDecimal b=(BigDecimal) value;
            b=b.add(BigDecimal.ONE);
            return b;
        }
        // Anything else, null included, is returned as is.
        return (value);
    }

    @Override
    public int getDefaultOperation() {
        return DEFAULT_OPERATION;
    }

    @Override
    public boolean isEmpty(Object value) {
        // Null and unparsable strings are empty, while any Number, even 0, is not.
        return !isSupported(value);
    }
}
