/*
 * Describes a single-character search field edited in a text field, with operators whose indexes
 * match both options and SQLStatement. Every template quotes its values, the type reports itself
 * as a string type, and it names EMPTY and NOT_EMPTY as its emptiness conditions. A string is
 * accepted when it trims to at most one character, and nextValue steps to the following char.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FinderDataType;

public class CharType extends FinderDataType {
    private static final List<String> options;

    static {
        String sopt[]={"less than", "less than or equal", "greater than", "greater than or equal", "not equal", 
            "equal", "between", "is empty", "is not empty"};
        options=Collections.unmodifiableList(Arrays.asList(sopt));
    }
    
    public final static int LS=0;
    public final static int LE=1;
    public final static int GR=2;
    public final static int GE=3;
    public final static int NE=4;
    public final static int EQ=5;
    public final static int BETWEEN=6;
    public final static int EMPTY=7;
    public final static int NOT_EMPTY=8;
    
    public final static int DEFAULT_OPERATION=EQ;
    
    /**
     * The empty and non-empty templates treat the empty string like NULL, so a stored '' matches
     * EMPTY.
     */
    private static final String[] SQLStatement={
        "{field} < '{first}'",
        "{field} <= '{first}'",
        "{field} > '{first}'",
        "{field} >= '{first}'",
        "{field} <> '{first}'",
        "{field} = '{first}'",
        "{field} BETWEEN '{first}' AND '{second}'",
        "({field} IS NULL OR {field} = '')",
        "({field} IS NOT NULL AND {field} <> '')"
    };
    
    @Override
    public boolean isStringType() {
        return true;
    }

    @Override
    public boolean isEmptyCondition(int option) {
        return option==EMPTY;
    }

    @Override
    public boolean isNonEmptyCondition(int option) {
        return option==NOT_EMPTY;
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
        return new JTextField();
    }

    @Override
    public Data createData() {
        return new DataField();
    }

    @Override
    public Object[] createPrefix(Data data, Component comp) {
        // The prefix carries the Data, the editor component and the integer 1, in that order.
        return new Object[]{data, comp, 1};
    }

    @Override
    public int getDefaultOperation() {
        return DEFAULT_OPERATION;
    }

    @Override
    public boolean isSupported(Object value) {
        if (value instanceof Character) return (true);
        if (value instanceof String) {
            String str=(String) value;
            // Blank strings and '' trim to length 0 and pass, so ' x ' and '' are both supported.
            if (str.trim().length()<=1) return (true);
        }
        return false;
    }

    @Override
    public Class<?> getValueClass() {
        return Character.class;
    }

    @Override
    public Object nextValue(Object value) {
        if (value instanceof Character) {
            Character ch=(Character) value;
            // ch+1 is an int that is cast back to char, so 'a' gives 'b' and the largest char
            // value wraps around to zero.
            return (char) (ch+1);
        }
        if (value instanceof String) {
            String str=((String) value).trim();
            // Returns a Character, not a String, so ' a' yields 'b'. A blank string falls through
            // and is returned untrimmed.
            if (str.length()>0) return (char)(str.charAt(0)+1);
        }
        return value;
    }

    @Override
    public boolean isEmpty(Object value) {
        if (value instanceof Character) return false;
        // Only a string that trims to exactly one character is non-empty, so '' passes isSupported
        // yet still counts as empty here.
        if (value instanceof String) return (((String) value).trim().length()!=1);
        return true;
    }
}
