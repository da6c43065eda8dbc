package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import so.kernel.stubs.InMemoryServer;

/** J13: documents committed and looked up through a Transaction, against the stand-in server. */
class TransactionTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    public static class Line extends KSubDocument {
        @Override
        public void define_DataModel() {
            key("NO");
            add("TEXT");
        }
    }

    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("CUSTOMER");
            add("AMOUNT");
            itm("LINES", new Line());
        }
    }

    private static final AtomicInteger IDS = new AtomicInteger();

    private final InMemoryServer server = new InMemoryServer("tester", 1);

    /** The caller's part: a document with its keys, a transaction for the operation, started. */
    private Order open(String id, String opName) throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        doc.initialize();
        doc.getKeys().de("ID").setContent(id);
        Operation op = new Operation(Operation.CREATE_OPERATION_NAME.equals(opName) ? Operation.CREATE_OPERATION_ID
                : Operation.UPDATE_OPERATION_ID, opName);
        Transaction t = new Transaction(IDS.incrementAndGet(), 0, 0, op, doc.getName(), null, 0);
        t.addTransactionListener(server);
        doc.setTransaction(t);
        assertNull(t.startTransaction(doc).getException());
        return doc;
    }

    private static Operation op(Order doc) {
        return (Operation) doc.getStartedOperation();
    }

    private static void addLine(Order doc, int no, String text) throws Exception {
        SubDataSet lines = (SubDataSet) doc.ds("LINES");
        SubDocument l = lines.createSubDocument();
        l.de("NO").setContent(no);
        l.de("TEXT").setContent(text);
        lines.add(l);
    }

    private static String lineText(Order doc, int no) {
        SubDataSet lines = (SubDataSet) doc.ds("LINES");
        for (Data d : lines.getAll()) {
            DataSet row = (DataSet) d;
            if (Integer.valueOf(no).equals(row.de("NO").getContent())) {
                return (String) row.de("TEXT").getContent();
            }
        }
        return null;
    }

    @Test
    void committedDocumentIsReadBackByTheNextTransaction() throws Exception {
        Order doc = open("A-1", Operation.CREATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent("Smith");
        doc.de("AMOUNT").setContent(12);
        addLine(doc, 1, "bolts");
        addLine(doc, 2, "nuts");
        assertTrue(doc.process(op(doc)));
        assertTrue(doc.isDocumentCommited());
        assertNull(doc.getTransaction());

        Order again = open("A-1", Operation.UPDATE_OPERATION_NAME);
        assertEquals("Smith", again.de("CUSTOMER").getContent());
        assertEquals(12, again.de("AMOUNT").getContent());
        assertEquals("nuts", lineText(again, 2));
        // an update sends only the changed rows, which replace the stored ones
        SubDataSet lines = (SubDataSet) again.ds("LINES");
        assertEquals(0, lines.countAdd());
        DataSet row = lines.getAll().getDataSetAt(0);
        lines.delete(row);
        addLine(again, 3, "washers");
        again.de("CUSTOMER").setContent("Jones");
        assertTrue(again.process(op(again)));

        Order third = open("A-1", Operation.UPDATE_OPERATION_NAME);
        assertEquals("Jones", third.de("CUSTOMER").getContent());
        assertEquals(2, ((SubDataSet) third.ds("LINES")).countAll());
        assertEquals("washers", lineText(third, 3));
        assertNull(lineText(third, (Integer) row.de("NO").getContent()));
    }

    @Test
    void refusedCommitKeepsTheTransactionAndTheStoredDocument() throws Exception {
        Order first = open("B-1", Operation.CREATE_OPERATION_NAME);
        first.de("CUSTOMER").setContent("Smith");
        assertTrue(first.process(op(first)));

        Order second = open("B-1", Operation.CREATE_OPERATION_NAME);
        second.de("CUSTOMER").setContent("Other");
        assertFalse(second.process(op(second)));
        assertFalse(second.isDocumentCommited());
        assertTrue(second.getTransaction() != null);

        assertEquals("Smith", open("B-1", Operation.UPDATE_OPERATION_NAME).de("CUSTOMER").getContent());
    }
}
