/*
 * Tests the lightweight document classes. It builds an LDocument with a key, a plain field and a
 * numbered set of Row documents, and checks that inserts and deletes keep the ranks in 1..n order.
 * It then checks that the whole tree survives a write and read through the desktop object streams.
 * The row and texts helpers build rows and flatten a set into its TEXT values, checking each rank
 * on the way.
 */
package so.kernel.core.lightweight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/** Lightweight documents. */
class LightweightTest {

    static {
        // The static block sets these properties when the test class is initialised, before any
        // test method touches the kernel classes.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /** A lightweight row: key RNK and a TEXT field. */
    public static class Row extends LNumberedDocument {
        private static final long serialVersionUID = 1L;

        @Override
        public void define_DataModel() {
            add("TEXT");
        }
    }

    private static Row row(String text) {
        Row r = new Row();
        r.de("TEXT").setString(text);
        return r;
    }

    private static String texts(LNumberedSet set) {
        StringBuilder sb = new StringBuilder();
        // Ranks are 1-based, so the loop runs from 1 to countDocuments inclusive. The assert
        // checks that each document reports the rank it was fetched at, so a result like "abcd"
        // proves both the order and the ranks.
        for (int i = 1; i <= set.countDocuments(); i++) {
            Row r = (Row) set.getDocumentRank(i);
            assertEquals(i, r.getRankOfDocument());
            sb.append(r.de("TEXT").getContentString());
        }
        return sb.toString();
    }

    @Test
    void numberedSetInsertsDeletesRanksAndSurvivesDesktopSaveAndLoad() throws Exception {
        LDocument doc = new LDocument("Memo");
        doc.key("ID").setString("7");
        doc.add("TITLE").setString("hello");
        LNumberedSet set = new LNumberedSet("ROWS", new Row());
        doc.addDataNormal(set);
        assertSame(set, doc.ds("ROWS"));
        assertEquals("7", doc.de("ID").getContentString());

        assertTrue(set.addDocument(row("a")));
        assertTrue(set.addDocument(row("c")));
        // insertDocumentAt returns the rank given to the new row: "b" inserted at 2 pushes "c"
        // from rank 2 to rank 3.
        assertEquals(2, set.insertDocumentAt(row("b"), 2));
        // The cast holds because the set was built with a Row prototype and createDocument hands
        // back a Row.
        Row d = (Row) set.createDocument();
        d.de("TEXT").setString("d");
        set.addDocument(d);
        assertEquals("abcd", texts(set));
        assertTrue(set.containsDocument(d));
        assertEquals(4, d.getRankOfDocument());

        // Deleting by rank removes "b" at rank 2, and "c" and "d" move up to ranks 2 and 3.
        assertTrue(set.deleteDocument(2));
        assertEquals("acd", texts(set));
        assertTrue(set.deleteDocument(d));
        assertEquals("ac", texts(set));
        // An out-of-range rank gives false, not an exception. With only ranks 1 and 2 left, rank 3
        // yields null.
        assertFalse(set.deleteDocument(9));
        assertNull(set.getDocumentRank(3));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bytes);
        out.writeObject(doc);
        out.close();
        LDocument back = (LDocument) new DesktopInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        LNumberedSet set2 = (LNumberedSet) back.ds("ROWS");
        assertEquals("ac", texts(set2));
        assertEquals("hello", back.de("TITLE").getContentString());
        // Inserting at rank 1 after the reload checks that the restored set still renumbers: z
        // becomes 1, a 2 and c 3.
        set2.insertDocumentAt(row("z"), 1);
        assertEquals("zac", texts(set2));
    }
}
