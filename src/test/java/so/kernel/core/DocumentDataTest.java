/*
 * Exercises an order document built with a list-backed message container: looking up key, normal
 * and nested fields by name and path, reading and writing typed values, tracking original content,
 * vetoing a change through a rule and freezing the document. Both tests start from a fresh
 * document, so neither depends on the other's changes.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import so.kernel.core.events.DataChangingEvent;
import so.util.calendar.DateValue;

/** Define and navigate a document, and its values, change state and freeze. */
class DocumentDataTest {

    static {
        // Runs once when the class is initialised, so these kernel settings are in place before
        // either test creates a document; only the client mode is active.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    @Test
    void defineAndNavigate() {
        Order o = Order.create(new ListMessageContainer());
        DataField id = o.getKeys().de("ID");
        // A key field is reachable both through the keys set and directly with de on the document;
        // both return the same object.
        assertSame(id, o.de("ID"));
        assertSame(o.getNormal().de("CUSTOMER"), o.de("CUSTOMER"));
        DataField city = o.ds("ADDR").de("CITY");
        // A dotted path and an array of path parts resolve to the same field, and an unknown last
        // part gives null rather than an exception.
        assertSame(city, o.getNormal().getData("ADDR.CITY"));
        assertSame(city, o.getNormal().getData(new Object[] {"ADDR", "CITY"}));
        assertNull(o.getNormal().getData("ADDR.NONE"));
        assertInstanceOf(SubDataSet.class, o.ds("LINES"));
        assertInstanceOf(KNumberedSubDataSet.class, o.ds("NOTES"));
        assertSame(o, city.getDocument());
        assertSame(o.getNormal(), city.getAncestor("normal"));
        // The long name joins the document name, the normal set, the sub set and the field with
        // dots; getNames returns the same four parts as an array.
        assertEquals("Order.normal.ADDR.CITY", city.getLongName());
        assertArrayEquals(new Object[] {"Order", "normal", "ADDR", "CITY"}, city.getNames());
        // The document was already defined by create, so a second defineDOM fails with
        // InternalError.
        assertThrows(InternalError.class, o::defineDOM);
    }

    @Test
    void typedValuesChangeStateAndFreeze() throws Exception {
        Order o = Order.create(new ListMessageContainer());
        DataField amount = o.de("AMOUNT");
        // A field that has not been written since the document was built still reports its
        // original content.
        assertTrue(amount.hasOriginalContent());
        assertTrue(amount.setString("12"));
        // Content set as the string "12" is not read as a number: getInt with a default returns
        // the default 7, and getInt without one throws.
        assertEquals(7, amount.getInt(7));
        assertThrows(IllegalStateException.class, amount::getInt);
        assertTrue(amount.setInteger(12));
        assertEquals(12L, amount.getLong());
        assertEquals(new BigDecimal(12), amount.getBigDecimal());
        assertTrue(amount.setBigDecimal(new BigDecimal("2.50")));
        // BigDecimal 2.50 read as an int is truncated to 2, and read as a double gives 2.5.
        assertEquals(2, amount.getInt());
        assertEquals(2.5, amount.getDouble(), 0);
        assertTrue(amount.setDouble(3.0));
        assertEquals(3, amount.getContentInteger());
        assertEquals("3.0", amount.getString());
        assertFalse(amount.hasOriginalContent());
        // One changed field is enough for its enclosing normal set to report changed content as
        // well.
        assertFalse(o.getNormal().hasOriginalContent());

        DataField when = o.add("WHEN");
        when.setDateType();
        // A Date written to a date-typed field is held as a DateValue, which is still a Date with
        // the same milliseconds (one day after the epoch here).
        when.setContent(new Date(86_400_000L));
        assertInstanceOf(DateValue.class, when.getContent());
        assertEquals(86_400_000L, ((Date) when.getContent()).getTime());

        // Taking the current values as the new originals makes the amount field count as unchanged
        // again.
        o.getNormal().changeOriginalContent();
        assertTrue(amount.hasOriginalContent());
        amount.setContent(3.00000001);
        // 3.00000001 differs from the stored 3.0 by 1e-8, below the 1e-7 tolerance, so the field
        // still counts as original.
        assertTrue(amount.hasOriginalContent(), "numbers equal within 1e-7");

        // The rule is attached for DATA_CHANGING only and vetoes just the new content "no".
        amount.addRule(new Rule() {
            @Override
            protected void apply(KernelEvent e) {
                if ("no".equals(((DataChangingEvent) e).getNewContent())) {
                    ((DataChangingEvent) e).veto();
                }
            }
        }, KernelEventConstants.DATA_CHANGING);
        // setContent surfaces the veto as a PropertyVetoException, setString reports it by
        // returning false, and the field keeps its previous value.
        assertThrows(PropertyVetoException.class, () -> amount.setContent("no"));
        assertFalse(amount.setString("no"));
        assertEquals(3.00000001, amount.getDouble(), 0);

        // After freezing, every write fails with UnsupportedOperationException, both on the amount
        // field and on another field of the document.
        o.freeze();
        assertThrows(UnsupportedOperationException.class, () -> amount.setInteger(1));
        assertThrows(UnsupportedOperationException.class, () -> o.de("CUSTOMER").setContent("x"));
    }
}
