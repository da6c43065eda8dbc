/*
 * Exercises aref tables as a document reads them from an in-memory server, through the cache and
 * transport chosen in system properties. There are plain reference tables of codes and historized
 * tables whose rows carry a validity interval. The document's binder decides which server table
 * answers, so one table id gives different content for "Orders" and "Shop". The tests cover
 * unsorted and sorted models, answers from the client cache, snapshots that follow a chosen time
 * or the present, and a refresh that reaches a model already handed out.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import so.aref.DateInterval;
import so.aref.msg.RefreshContent;
import so.kernel.core.aref.ArefModel;
import so.kernel.core.aref.HTArefSnapshotObject;
import so.kernel.core.aref.RefArefSnapshotObject;
import so.kernel.core.aref.SortArefModel;
import so.kernel.core.aref.TableManager;
import so.kernel.stubs.InMemoryServer;

/** Aref tables loaded through their cache and transport from the stand-in server. */
class ArefTablesTest {

    static {
        // Done in a static block so the properties are set when the test class loads, before any
        // test method uses kernel classes.
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.core.aref.cache.spi", "so.kernel.core.aref.spi.MemoryCacheSpi");
        System.setProperty("so.kernel.core.aref.transport.spi", "so.kernel.core.aref.spi.ServerTransportSpi");
    }

    private static final int CODES = 401;
    private static final int RATES = 402;
    private static final Date JAN = new Date(1704067200000L); // 2024-01-01
    private static final Date JUL = new Date(1719792000000L); // 2024-07-01
    /**
     * One day in milliseconds, used to step just inside an interval.
     */
    private static final long DAY = 86400000L;

    private static InMemoryServer server;

    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
        }

        @Override
        public void initializeArefTablesObject() {
            // The attribute names "codes" and "rates" are bound to their tables before the
            // inherited initialization runs.
            setArefReferenceTableObject("codes", "CODES");
            setArefHistorizeTableObject("rates", "RATES");
            super.initializeArefTablesObject();
        }
    }

    @BeforeAll
    static void server() {
        server = new InMemoryServer("anna", 7);
        Properties substitute = new Properties();
        substitute.setProperty("name", "NAME_EN");
        for (String binder : new String[] {"Orders", "Shop"}) {
            // Each binder gets its own CODES table, numbered by its name's length (6 for "Orders",
            // 4 for "Shop"). addArefRow and RefreshContent name the table by that number. The
            // substitute properties map "name" to NAME_EN, which is why the tests can read a
            // "name" column.
            server.putArefTable(binder, CODES, binder.length(), false, substitute, "CODE", "NAME_EN");
            server.addArefRow(binder.length(), null, null, "FR", "France");
            server.addArefRow(binder.length(), null, null, "DE", "Germany");
            server.addArefRow(binder.length(), null, null, "IT", "Italy");
        }
        // RATES exists only for "Orders" and is historized. EUR has two intervals that meet at
        // JUL, while CHF has one that starts at JAN and never ends.
        server.putArefTable("Orders", RATES, 20, true, new Properties(), "CUR", "RATE");
        server.addArefRow(20, JAN, JUL, "EUR", 1.10);
        server.addArefRow(20, JUL, null, "EUR", 1.05);
        server.addArefRow(20, JAN, null, "CHF", 0.95);
    }

    /** A document of the binder whose operation (the transaction's) names the tables. */
    static Order order(String binder) {
        Order doc = new Order();
        doc.defineDOM();
        // The binder given here and in the transaction selects which server table answers.
        doc.setParentShortcut(new BinderShortcut("orders", binder, null, null, null, new DataSet("keys"), null, "orders", 5, 0));
        Operation op = new Operation(1, "open");
        // The operation maps each table id to the name the document's aref attributes use.
        op.addEventID(CODES, "CODES");
        op.addEventID(RATES, "RATES");
        doc.setTransaction(new Transaction(1, 0, 0, op, binder, null, 5));
        return doc;
    }

    @Test
    void plainTableReadIntoAModel() {
        ArefModel model = order("Orders").getArefReferenceModel("codes", -1);
        assertEquals(3, model.getRowCount());
        assertEquals("Germany", model.getValueAt(1, "name"));
        assertEquals(2, model.indexOf("IT", "CODE"));

        SortArefModel byCode = new SortArefModel(model, 0);
        assertEquals("DE", byCode.getValueAt(0, "CODE"));
        assertEquals("Italy", byCode.getValueAt(2, "name"));
        assertEquals("DE", order("Orders").getArefReferenceModel("codes", 0).getValueAt(0, "CODE"));

        // the server's table changes; a second document is answered from the client's cache
        server.putArefTable("Orders", CODES, 6, false, new Properties(), "CODE", "NAME_EN");
        server.addArefRow(6, null, null, "ES", "Spain");
        ArefModel again = order("Orders").getArefReferenceModel("codes", -1);
        // Still three rows starting with France, not the single ES row the server now holds under
        // number 6.
        assertEquals(3, again.getRowCount());
        assertEquals("France", again.getValueAt(0, "name"));
    }

    @Test
    void historizedSnapshotFollowsTheTime() {
        Order doc = order("Orders");
        HTArefSnapshotObject rates = (HTArefSnapshotObject) doc.getArefHistorizeSO("rates");
        // setTime returns whether an interval holds the given time. One day after JAN falls in the
        // first interval, and that interval ends at JUL because the EUR row changes there, even
        // though CHF runs on.
        assertTrue(rates.setTime(new Date(JAN.getTime() + DAY)));
        assertEquals(new DateInterval(DateInterval.Type.DATETIME, JAN, JUL), rates.getInterval());
        // View 0 is sorted on its first column, so CHF is row 0 and EUR row 1.
        ArefModel model = rates.getViewObject(0).getModel();
        assertEquals(2, model.getRowCount());
        assertEquals("CHF", model.getValueAt(0, "CUR"));
        assertEquals(1.10, model.getValueAt(1, "RATE"));

        // The model fetched before is updated in place: one day after JUL, its EUR row shows 1.05.
        assertTrue(rates.setTime(new Date(JUL.getTime() + DAY)));
        assertEquals(1.05, model.getValueAt(1, "RATE"));
        // A time before JAN has no interval, so setTime returns false; getSnapshotInterval
        // likewise returns null for time zero.
        assertFalse(rates.setTime(new Date(JAN.getTime() - 1)));
        assertNull(TableManager.getSnapshotInterval(doc, "RATES", new Date(0)));

        // The present lies in the open interval that starts at JUL and has no end.
        assertTrue(rates.setNowTime());
        assertEquals(new DateInterval(DateInterval.Type.DATETIME, JUL, null), rates.getInterval());
        assertEquals(1.05, doc.getArefHistorizeModel("rates", -1).getValueAt(0, "RATE"));

        // the thread that follows the current snapshots keeps no JVM alive
        List<Thread> sid = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Update ARef SID")).toList();
        // Exactly one such thread is expected, shared by all the snapshots made so far.
        assertEquals(1, sid.size());
        assertTrue(sid.get(0).isDaemon());
    }

    @Test
    void fixedTimeInTheCurrentIntervalLeavesNowMode() {
        HTArefSnapshotObject rates = (HTArefSnapshotObject) order("Orders").getArefHistorizeSO("rates");
        assertTrue(rates.setNowTime());
        Date time = new Date(JUL.getTime() + DAY);
        // Any fixed time, even one inside the current open interval, ends following the present;
        // the snapshot then keeps the exact time it was given.
        assertTrue(rates.setTime(time));
        assertFalse(rates.isNowSnapshot());
        assertEquals(time, rates.getTime());
    }

    @Test
    void refreshReachesASnapshotMadeBeforeItsTableLoaded() {
        // This snapshot object is built directly for a "Shop" document. Its model is taken first,
        // and then the server's table 4 is replaced.
        RefArefSnapshotObject codes = new RefArefSnapshotObject(order("Shop"), "CODES");
        ArefModel model = codes.getViewObject(-1).getModel();
        assertEquals(3, model.getRowCount());

        server.putArefTable("Shop", CODES, 4, false, new Properties(), "CODE", "NAME_EN");
        server.addArefRow(4, null, null, "ES", "Spain");
        // Refreshing number 4 reloads the "Shop" table, and the model already held shows the one
        // new row. In plainTableReadIntoAModel, without a refresh, the cached rows stayed.
        TableManager.refresh(new RefreshContent(4));
        assertEquals(1, model.getRowCount());
        assertEquals("ES", model.getValueAt(0, "CODE"));
    }
}
