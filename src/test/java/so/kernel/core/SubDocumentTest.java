/*
 * Tests the row sets of Order: LINES rows keyed by NO with their own QTY rule, and NOTES rows
 * whose RNK key follows their position. line adds a keyed row and key builds a lookup key for get;
 * ranks checks the rank invariant while rendering the notes as a string.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sub-documents and numbered sub-documents. */
class SubDocumentTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * The key is set before add so the set can find the row under it; add must accept the row.
     */
    private static SubDocument line(SubDataSet lines, int no) {
        SubDocument row = lines.createSubDocument();
        row.getKeys().de("NO").setInteger(no);
        assertTrue(lines.add(row));
        return row;
    }

    private static DataSet key(int no) {
        DataSet k = new DataSet();
        k.addData(new DataField("NO", no));
        return k;
    }

    @Test
    void rowsAddModifyDeleteWithTheirRules() {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        // Valid header values keep the document-level rules quiet, so the final documentVerify
        // depends only on the rows.
        o.de("CUSTOMER").setString("ACME");
        o.de("AMOUNT").setInteger(1);
        SubDataSet lines = (SubDataSet) o.ds("LINES");
        SubDocument r1 = line(lines, 1);
        r1.de("QTY").setInteger(3);
        SubDocument r2 = line(lines, 2);
        assertEquals(2, lines.countAdd());
        assertEquals(2, lines.countAll());
        assertSame(r2, lines.get(key(2)));
        assertTrue(lines.modify(r1));
        assertEquals(0, lines.countModify(), "an added row stays in add");

        // the row's own rule (Line.define_DocumentRules, set up on add) runs on its field
        r2.de("QTY").setInteger(0);
        assertEquals(Data.ErrorStatus.ERROR, r2.de("QTY").getErrorStatus());
        assertTrue(mc.texts().contains("QTY must be > 0"), mc.texts().toString());
        // A row's error makes the whole document fail verification.
        assertFalse(o.documentVerify());

        // a key that another row has is vetoed; a free one rehashes the row
        assertFalse(r2.getKeys().de("NO").setInteger(1));
        assertTrue(r2.getKeys().de("NO").setInteger(5));
        assertSame(r2, lines.get(key(5)));
        // Rekeying moves the row: it is found under 5 and no longer under 2.
        assertNull(lines.get(key(2)));

        // Deleting a row that was only added drops it rather than marking it deleted, so the
        // second delete finds nothing; with the bad row gone the document verifies.
        assertTrue(lines.delete(r2));
        assertEquals(1, lines.countAll());
        assertEquals(0, lines.countDelete(), "a deleted added row is gone");
        assertFalse(lines.delete(r2));
        assertTrue(o.documentVerify(), mc.texts().toString());
    }

    /**
     * Walks ranks 1 to countDocuments, asserts each row's RNK equals its position and appends its
     * TEXT, or - for a row without text.
     */
    private static String ranks(KNumberedSubDataSet notes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= notes.countDocuments(); i++) {
            KNumberedSubDocument d = notes.getDocument(i);
            assertEquals(i, d.getKeys().de(KNumberedSubDocument.RNK).getInt());
            sb.append(d.de("TEXT").getString("-"));
        }
        return sb.toString();
    }

    @Test
    void numberedRowsKeepTheirRank() {
        Order o = Order.create(new ListMessageContainer());
        KNumberedSubDataSet notes = (KNumberedSubDataSet) o.ds("NOTES");
        notes.addDocument().de("TEXT").setString("a");
        // at(3) creates the rows up to rank 3, leaving rank 2 without text: a-c.
        notes.at(3).de("TEXT").setString("c");
        assertEquals("a-c", ranks(notes));
        // Inserting at 2 pushes the old ranks 2 and 3 to 3 and 4, giving ab-c; inserting before c,
        // then at rank 4, moves it to 5.
        notes.insertDocumentAt(2).de("TEXT").setString("b");
        assertEquals("ab-c", ranks(notes));
        KNumberedSubDocument c = notes.getDocument(4);
        notes.insertDocumentBefore(c).de("TEXT").setString("x");
        assertEquals("ab-xc", ranks(notes));
        assertTrue(notes.deleteDocument(1));
        assertEquals("b-xc", ranks(notes));
        // trim drops the row without text, so c moves from rank 4, after the deletion, to 3; rank
        // 9 does not exist, so deleting it fails.
        notes.trim();
        assertEquals("bxc", ranks(notes));
        assertEquals(3, c.getRankOfDocument());
        assertFalse(notes.deleteDocument(9));
    }
}
