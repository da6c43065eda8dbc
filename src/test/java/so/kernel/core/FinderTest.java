/*
 * Exercises the finder model. A FinderInfo subclass declares search fields, view fields, sorts and
 * colors, and the tests check the FindItemStructure array it yields and the SQL template each
 * field's type gives for its chosen operation. They also check how a FindOperation binds to its
 * finder, and that criteria, operations and a status structure keep their state after Java
 * serialization. Type names are built from the T prefix and resolved through
 * FinderDataType.createFinderDataType, which the tests expect to return null for names that are no
 * finder type. roundTrip writes and reads an object through in-memory object streams.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import so.kernel.core.search.GCFOrderFindItemStructure;
import so.kernel.core.search.SearchCriteria;
import so.kernel.core.search.SearchCriterion;
import so.kernel.core.search.StatusFindItemStructure;
import so.kernel.core.types.BigDecimalType;
import so.kernel.core.types.DateType;
import so.kernel.core.types.GenderType;
import so.kernel.core.types.IntegerType;
import so.kernel.core.types.StringType;

class FinderTest {

    static {
        // All four modes are disabled in a static initializer, so the values are in place before
        // the first kernel class is initialized.
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * Package prefix for finder data type names; appending a short name such as Date gives the
     * full name passed to the model and to createFinderDataType.
     */
    private static final String T = "so.kernel.core.types.";

    /** The application's finder: what a caller of the library writes. */
    public static class PersonFinder extends FinderInfo {
        private static final long serialVersionUID = 1L;

        @Override
        protected void define_FinderModel() {
            // The order of these calls fixes the field indices used by the tests: born 0, age 1,
            // salary 2, name 3, gender 4, status 5, and the GCF order structure set below 6.
            addFinder_SearchFld("born", "Born", T + "Date");
            // The fourth argument sets the field's starting operation, later read back as GE.
            addFinder_SearchFld("age", "Age", T + "Integer", IntegerType.GE);
            addFinder_SearchFld("salary", "Salary", T + "BigDecimal", "#,##0.00");
            // Restricts the field to these two operations; their positions in this array, 0 and 1,
            // are what getOperationInAllowedSpace reports.
            addFinder_SearchFld("name", "Name", T + "String", new int[] {StringType.START_WITH, StringType.EQ});
            addFinder_SearchFld("gender", "Gender", T + "Gender");
            addFinder_SearchFld(new StatusFindItemStructure(new String[] {"Open", "Closed"}));
            setGCFOrder(new GCFOrderFindItemStructure());
            addFinder_ViewFld("name", "Name", 120);
            addFinder_ViewFld("born", "Born", "yyyy-MM-dd");
            addStatus_ViewFld();
            setSort("name", UP);
            // The default sort is born with name as its grouping entry; the test reads both names
            // back from getDefaultSort, also after serialization.
            setDefaultSort(getList("born", "name"), DOWN);
            setOrderBy("born", false);
            // Rows with status Closed get a gray background and white foreground; the foreground
            // is checked directly and the background after a round trip.
            finderResultSetColor("Closed", Color.GRAY, Color.WHITE);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(o);
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            return (T) ois.readObject();
        }
    }

    private static String sql(FindItemStructure fis) {
        // Resolves the field's type by name and asks it for the SQL template of the field's
        // current operation, with {field}, {first} and {second} marking where column and values
        // go.
        return FinderDataType.createFinderDataType(fis.getType()).getSQLStatement(fis.getOperation());
    }

    @Test
    void finderModelGivesCriteriaAndTheirSqlStatements() throws Exception {
        PersonFinder finder = new PersonFinder();
        FindItemStructure[] flds = finder.getSearchFldsInfo();
        // Six search fields plus the GCF order structure make seven.
        assertEquals(7, flds.length);
        assertEquals("born", flds[0].getNickName());
        assertEquals(GCFOrderFindItemStructure.GCF_ORDER_OBJ, flds[6].getNickName());
        assertEquals("#,##0.00", flds[2].getFormat());
        assertEquals("born", finder.getDefaultSort().getName());
        assertEquals("name", finder.getDefaultSort().getGroupingSortList()[0].getName());
        assertTrue(finder.isDescendingOrderBy("born"));
        assertEquals(Color.WHITE, finder.getFinderResultStatusForeground("Closed", false));

        // a field that already carries a value is hidden when the finder joins its operation
        flds[4].setFirstValue(Boolean.TRUE);
        FindOperation fo = new FindOperation(finder);
        assertEquals(Operation.FIND_OPERATION_ID, fo.getID());
        assertSame(finder, fo.getFinderInfo());
        assertSame(fo, finder.getFindOperation());
        assertTrue(flds[4].isHidden());
        assertFalse(flds[0].isHidden());
        // A finder takes only one FindOperation; constructing a second one for it throws an Error.
        assertThrows(Error.class, () -> new FindOperation(finder));

        FindItemStructure born = flds[0], age = flds[1], salary = flds[2], name = flds[3], gender = flds[4];
        born.setOperation(DateType.BETWEEN);
        Date d = new Date(0);
        born.setFirstValue(d);
        // nextValue of the epoch date is the next day, 86400000 ms later, the value checked again
        // after the round trip.
        born.setSecondValue(born.nextValue(d));
        assertTrue(born.secondFieldPresent(born.getOperation()));
        assertEquals("{field} BETWEEN {first} AND {second}", sql(born));

        // the default operation given to the field, not the type's ANY
        assertEquals(IntegerType.GE, age.getOperation());
        assertEquals("{field} >= {first}", sql(age));
        // For the integer type nextValue adds one, so 1 gives 2.
        assertEquals(2, age.nextValue(1));

        salary.setOperation(BigDecimalType.EMPTY);
        assertEquals("{field} IS NULL", sql(salary));
        // EMPTY compares with no value, so fieldsPresent reports no input fields for it.
        assertFalse(salary.fieldsPresent(salary.getOperation()));

        // only the allowed operations are offered, and a name maps back to its operation
        assertEquals(Arrays.asList("starts with", "equals"), name.getFindOptions());
        assertTrue(name.setOperation("equals"));
        assertEquals(StringType.EQ, name.getOperation());
        // equals is the second of the two allowed operations, so its position in the allowed list
        // is 1.
        assertEquals(1, name.getOperationInAllowedSpace());
        assertEquals("{field} = '{first}'", sql(name));
        // A name outside the allowed list is answered with false, while the next line shows an
        // operation constant outside it throws instead.
        assertFalse(name.setOperation("contains substring"));
        assertThrows(RuntimeException.class, () -> name.setOperation(StringType.CONT_SUBSTR));
        name.setFirstValue("Smith");

        assertTrue(gender.setOperation("Female"));
        assertEquals(GenderType.FEMALE, gender.getOperation());
        // Choosing Female makes the gender template compare with true.
        assertEquals("{field} = true", sql(gender));

        name.setOrStatement(age);
        // Once name has age as its OR partner, the test expects an AND partner to be refused.
        assertThrows(IllegalArgumentException.class, () -> name.setAndStatement(salary));

        SearchCriteria criteria = new SearchCriteria(fo);
        for (FindItemStructure f : new FindItemStructure[] {born, age, salary, name, gender}) {
            // Each criterion is keyed by the field's nickname and holds what prepareSend returns;
            // after the round trip the same nicknames fetch them back.
            criteria.addCriterion(new SearchCriterion(f.getNickName(), f.prepareSend()));
        }
        // The criteria take their id from fo, whose id is FIND_OPERATION_ID; the test expects that
        // to be 5.
        assertEquals(Integer.valueOf(5), criteria.getFindOperationId());
        assertFalse(criteria.isDefaultFindOperation());

        // the criteria cross the wire: each structure gets its type back and keeps its values
        SearchCriteria back = roundTrip(criteria);
        assertEquals(5, back.criteria().size());
        FindItemStructure b = back.getCriterion("born").getCriterion();
        assertEquals("{field} BETWEEN {first} AND {second}", sql(b));
        // Epoch plus one day, the second value set before sending.
        assertEquals(new Date(86400000L), b.getSecondValue());
        assertTrue(b.secondFieldPresent(b.getOperation()));
        FindItemStructure n = back.getCriterion("name").getCriterion();
        assertEquals("Smith", n.getFirstValue());
        assertEquals(1, n.getOperationInAllowedSpace());
        assertEquals("age", n.getOrStatement().getNickName());
        assertTrue(back.getCriterion("gender").getCriterion().isHidden());
        // isEmpty judges the given value by the field's type, and TEN is a real decimal, so it is
        // not empty.
        assertFalse(back.getCriterion("salary").getCriterion().isEmpty(BigDecimal.TEN));

        // the operation carries its finder over the wire, and the finder its operation
        finder.setMaximizable(true);
        finder.setCustomPrintDocumentIdentifier("persons");
        FindOperation fo2 = roundTrip(fo);
        FinderInfo f2 = fo2.getFinderInfo();
        assertSame(fo2, f2.getFindOperation());
        assertTrue(f2.isMaximizable());
        assertEquals("persons", f2.getCustomPrintDocumentIdentifier());
        f2.setOrderBy("name", true);
        // born was already an order-by column, so adding name gives a count of two.
        assertEquals(2, f2.getOrderedByCount());
        FindItemStructure[] flds2 = f2.getSearchFldsInfo();
        assertEquals(7, flds2.length);
        assertEquals(Arrays.asList("starts with", "equals"), flds2[3].getFindOptions());
        assertEquals("born", f2.getDefaultSort().getName());
        assertEquals(Color.GRAY, f2.getBackgroundColor("Closed"));
    }

    @Test
    void typesTellSupportedAndEmptyValues() {
        FinderDataType bd = FinderDataType.createFinderDataType(T + "BigDecimal");
        assertTrue(bd.isSupported("12.50"));
        assertTrue(bd.isSupported(7));
        assertFalse(bd.isSupported("twelve"));
        // An unparsable string counts as empty for BigDecimal, so isEmpty is more than a null
        // check.
        assertTrue(bd.isEmpty("twelve"));
        assertTrue(bd.isEmpty(null));
        assertFalse(bd.isEmpty(new BigDecimal("0.5")));

        FinderDataType in = FinderDataType.createFinderDataType(T + "Integer");
        assertTrue(in.isSupported("42"));
        assertFalse(in.isSupported("4x2"));
        assertTrue(in.isEmpty(null));

        FinderDataType dt = FinderDataType.createFinderDataType(T + "Date");
        assertTrue(dt.isSupported(new java.sql.Timestamp(0)));
        // Date accepts date objects such as a Timestamp but not text, even text in date form.
        assertFalse(dt.isSupported("2020-01-01"));
        assertTrue(dt.isEmpty(null));

        FinderDataType st = FinderDataType.createFinderDataType(T + "String");
        assertTrue(st.isEmpty(""));
        assertFalse(st.isEmpty("a"));
        assertTrue(st.isEmptyCondition(StringType.EMPTY));

        FinderDataType g = FinderDataType.createFinderDataType(T + "Gender");
        assertTrue(g.isSupported(Boolean.FALSE));
        // For Gender a Boolean is supported while a string such as Male counts as empty.
        assertTrue(g.isEmpty("Male"));
        // one instance per name
        assertSame(g, FinderDataType.createFinderDataType(T + "Gender"));
    }

    @Test
    void unknownTypeNamesGiveNoType() {
        assertNull(FinderDataType.createFinderDataType(T + "Nothing"));
        // java.lang.annotation.ElementType exists but is no finder type
        assertNull(FinderDataType.createFinderDataType("java.lang.annotation.Element"));
        // A structure whose type does not resolve answers without throwing: no options, a
        // unsupported and empty, and no input fields for operation 0.
        FindItemStructure fis = new FindItemStructure("x", "X", T + "Nothing");
        assertNull(fis.getFindOptions());
        assertFalse(fis.isSupported("a"));
        assertTrue(fis.isEmpty("a"));
        assertFalse(fis.fieldsPresent(0));
    }

    @Test
    void statusStructureSurvivesTheWire() throws Exception {
        StatusFindItemStructure status = new StatusFindItemStructure(new String[] {"Open"});
        status.setFirstValue("Open");
        StatusFindItemStructure back = roundTrip(status);
        // The nickname is the fixed STATUS_OBJ, and equals is the only operation offered.
        assertEquals(StatusFindItemStructure.STATUS_OBJ, back.getNickName());
        assertEquals(Arrays.asList("equals"), back.getFindOptions());
        assertTrue(back.fieldsPresent(0));
        assertFalse(back.isEmpty(back.getFirstValue()));
        // a language change reaches the restored structure as it reaches the original
        assertDoesNotThrow(() -> back.languageChanged(Locale.FRENCH));
    }
}
