/*
 * Describes a gender search field stored as a boolean column, whose two options, Male and Female,
 * map by index to comparisons with false and true. Only Boolean values are accepted, and stepping
 * leaves a value unchanged.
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

public class GenderType extends FinderDataType {
    public final static int MALE=0;
    public final static int FEMALE=1;
    
    /**
     * MALE is index 0, so the default condition is '{field} = false'.
     */
    public final static int DEFAULT_OPERATION=MALE;
    
    private static final List<String> options;

    static {
        String sopt[]={"Male", "Female"};
        options=Collections.unmodifiableList(Arrays.asList(sopt));
    }
    
    private static final String[] SQLStatement={
        "{field} = false",
        "{field} = true"
    };
    
    @Override
    public List<String> getFindOptions() {
        return options;
    }

    @Override
    public String getVisualFacetClassName() {
        return "so.kernel.core.client.facets.VisualFacetJTextComponent";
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
        // No OR form is provided, so callers get an empty string.
        return "";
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
        // Numbers and strings are rejected, so isEmpty reports them, and null, as empty.
        return (value instanceof Boolean);
    }

    @Override
    public Class<?> getValueClass() {
        return Boolean.class;
    }

    @Override
    public Object nextValue(Object value) {
        // Identity: there is no next gender.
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
}
