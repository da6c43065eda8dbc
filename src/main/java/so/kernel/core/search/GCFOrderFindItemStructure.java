/*
 * Defines a search criterion that orders results by last action time, keyed by a shared marker
 * object, with a label from the "Desktop" i18n group. Its private finder data type lists nine
 * option labels and holds one SQL template per option, matched by position. The first six
 * templates are fixed strings. The last three, and the OR form, insert the user's value through
 * '{first}'. Values are Strings typed into a text field.
 */
package so.kernel.core.search;

import java.awt.Component;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import so.i18n.IntlObj;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderDataType;
import so.util.StringUtil;

public class GCFOrderFindItemStructure extends FindItemStructure {

    private static final long serialVersionUID = -6473447734739462613L;

    /**
     * Marker key shared by every instance. Equality is by class, so a deserialized copy still
     * equals this constant. The fixed hashCode keeps hashing consistent with that equality.
     */
    public static final Object GCF_ORDER_OBJ = new SerializableImpl();

    private static class SerializableImpl implements Serializable {

        private static final long serialVersionUID = 5312317719678995319L;

        public int hashCode() {
            return 19088743;
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                return obj.getClass().equals(getClass());
            }
        }
    }

    /**
     * The codes 0 through 8 match the positions of OPTIONS and SQLStatement. ANY (-1) lies outside
     * both.
     */
    public static final int ANY = -1;
    public static final int CREATED = 0;
    public static final int UPDATED = 1;
    public static final int MODIFIED = 2;
    public static final int CREATED_BY_ME = 3;
    public static final int UPDATED_BY_ME = 4;
    public static final int MODIFIED_BY_ME = 5;
    public static final int CREATED_BY_USER = 6;
    public static final int UPDATED_BY_USER = 7;
    public static final int MODIFIED_BY_USER = 8;
    public static final int DEFAULT_OPERATION = ANY;

    public GCFOrderFindItemStructure() {
        super(GCF_ORDER_OBJ, lngI18n("Order by last action time"), "");
    }

    public GCFOrderFindItemStructure(int[] allowed) {
        super(GCF_ORDER_OBJ, lngI18n("Order by last action time"), "", allowed);
    }

    public GCFOrderFindItemStructure(int defOp) {
        super(GCF_ORDER_OBJ, lngI18n("Order by last action time"), "", defOp);
    }

    public GCFOrderFindItemStructure(int defOp, int[] allowed) {
        super(GCF_ORDER_OBJ, lngI18n("Order by last action time"), "", defOp, allowed);
    }

    protected FinderDataType createFinderDataType(String name) {
        return new GcfOrderType();
    }

    /**
     * Wraps the label in an IntlObj under the "Desktop" group so it can be localized.
     */
    public static IntlObj lngI18n(String property) {
        return new IntlObj("Desktop", property);
    }

    private static class GcfOrderType extends FinderDataType {

        private static final List<String> OPTIONS = Collections.unmodifiableList(
                Arrays.asList(new String[]{"Created", "Updated", "Modified", "Created by me", "Updated by me", "Modified by me", "Created by user", "Updated by user", "Modified by user"}));
        private final String[] SQLStatement;

        public GcfOrderType() {
            SQLStatement = new String[]{
                        "{field} = fake", //new documents
                        "{field} = fake", //updated documents
                        "{field} = fake", //modified documents
                        "{field} = fake", //created by me
                        "{field} = fake", //updated by me
                        "{field} = fake", //modified by me
                        "{field} = '{first}'", //created by user
                        "{field} = '{first}'", //updated by user
                        "{field} = '{first}'" //modified by user
                    };
        }

        public List<String> getFindOptions() {
            return OPTIONS;
        }

        public String getVisualFacetClassName() {
            return "so.kernel.core.client.facets.VisualFacetJTextField";
        }

        /**
         * Any index outside 0 to 8, including ANY, returns null instead of throwing.
         */
        public String getSQLStatement(int SQLStart) {
            if (SQLStart < 0 || SQLStart >= SQLStatement.length) {
                return null;
            } else {
                return SQLStatement[SQLStart];
            }
        }

        public String getORStatement() {
            return "{field} = '{first}'";
        }

        public Component createVisualComponent() {
            JTextField res = new JTextField();
            res.setBorder(getVisualComponentBorder());
            return res;
        }

        public Data createData() {
            return new DataField();
        }

        /**
         * Only String values are accepted, matching getValueClass.
         */
        public boolean isSupported(Object val) {
            return val instanceof String;
        }

        public Class<?> getValueClass() {
            return String.class;
        }

        /**
         * Values have no successor, so the value is returned unchanged.
         */
        public Object nextValue(Object value) {
            return value;
        }

        public int getDefaultOperation() {
            return ANY;
        }

        /**
         * Non-String values, and strings that StringUtil.isEmptyString counts as empty, are
         * treated as empty.
         */
        public boolean isEmpty(Object value) {
            if (!(value instanceof String) || StringUtil.isEmptyString((String) value)) {
                return true;
            } else {
                return false;
            }
        }
    }

}
