package so.kernel.core.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static so.kernel.core.xml.Document2XMLSpec.de;
import static so.kernel.core.xml.Document2XMLSpec.ds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.kernel.core.DataSet;
import so.kernel.core.KDocument;
import so.kernel.core.KSubDocument;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;

class Document2XMLTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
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
            add("QTY");
            add("WHEN").setDateType();
            add("CODES");
            add("NOTE");
            itm("LINES", new Line());
        }
    }

    /**
     * The 123 milliseconds check that the date survives at millisecond precision.
     */
    private static final Date WHEN = new Date(1700000000123L);
    /**
     * The negative entry checks that signs survive the array text.
     */
    private static final int[] CODES = {1, -2, 300};

    private static Order order() throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        doc.getKeys().de("ID").setContent("A-1");
        doc.de("QTY").setContent(7);
        doc.de("WHEN").setContent(WHEN);
        doc.de("CODES").setContent(CODES);
        SubDataSet lines = (SubDataSet) doc.ds("LINES");
        for (int i = 1; i <= 2; i++) {
            SubDocument l = lines.createSubDocument();
            l.de("NO").setContent(i);
            l.de("TEXT").setContent("line " + i);
            lines.add(l);
        }
        return doc;
    }

    // the data read back, after the document itself has been changed
    private static void assertReadBack(Order doc, byte[] xml, Document2XMLSpec spec, Object... rows) throws Exception {
        // QTY is changed before reading, so a 7 in the result can only have come from the XML.
        doc.de("QTY").setContent(8);
        DataSet back = doc.readDocumentFromXML(new ByteArrayInputStream(xml), spec);
        assertEquals("Order", back.getName());
        assertEquals("A-1", back.getValue("keys.ID"));
        assertEquals(7, back.getValue("normal.QTY"));
        assertEquals(WHEN.getTime(), ((Date) back.getValue("normal.WHEN")).getTime());
        assertArrayEquals(CODES, (int[]) back.getValue("normal.CODES"));
        // NOTE is never set. It must read back as null, and the spec writes it as an empty
        // <note/>.
        assertNull(back.getValue("normal.NOTE"));
        List<Object> got = new ArrayList<Object>();
        for (DataSet r : Collections.list(((SubDataSet) back.getData("normal.LINES")).<DataSet>getAllElements())) {
            got.add(r.getValue("keys.NO"));
            got.add(r.getValue("normal.TEXT"));
        }
        assertEquals(List.of(rows), got);
    }

    @Test
    void wholeDataWithoutSpec() throws Exception {
        Order doc = order();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.exportDocumentToXML(out);
        String xml = out.toString(StandardCharsets.UTF_8);
        assertTrue(xml.contains("<de name=\"QTY\" type=\"Integer\">7</de>"), xml);
        // An int[] field is written as the ArrayFormat text of the array.
        assertTrue(xml.contains("<de name=\"CODES\" type=\"int[]\">" + new ArrayFormat(int.class).format(CODES) + "</de>"), xml);
        assertReadBack(doc, out.toByteArray(), null, 1, "line 1", 2, "line 2");
    }

    @Test
    void withSpec() throws Exception {
        Document2XMLSpec spec = new Document2XMLSpec();
        Document2XMLSpec.Element root = spec.createRoot("order");
        spec.setAttributeString(root, "id", de("ID"));
        spec.setInt(spec.createElement(root, "qty", ds("normal").de("QTY")));
        spec.setDate(spec.createElement(root, "when", de("WHEN")), "yyyy-MM-dd HH:mm:ss.SSS");
        spec.setArray(spec.createElement(root, "codes", de("CODES")), int.class);
        spec.setString(spec.createElement(root, "note", de("NOTE")));
        Document2XMLSpec.Element line = spec.createElement(root, "line", de("LINES"));
        // Reversing the rows makes the XML order differ from the stored order. The read-back then
        // shows that rows follow the XML.
        line.setSorter(sds -> {
            List<DataSet> l = Collections.list(((SubDataSet) sds).<DataSet>getAllElements());
            Collections.reverse(l);
            return l;
        });
        spec.setAttributeInt(line, "no", de("NO"));
        spec.setString(spec.createElement(line, "text", de("TEXT")));

        Order doc = order();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.exportDocumentToXML(out, spec);
        String xml = out.toString(StandardCharsets.UTF_8);
        // Formatted with the default time zone, the same one the spec's pattern uses when writing.
        String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(WHEN);
        assertTrue(xml.contains("<order id=\"A-1\"><qty>7</qty><when>" + when + "</when><codes><![CDATA["
                + new ArrayFormat(int.class).format(CODES) + "]]></codes><note/>"
                + "<line no=\"2\"><text>line 2</text></line><line no=\"1\"><text>line 1</text></line></order>"), xml);
        // Rows come back in the order they appear in the XML: 2 first, then 1.
        assertReadBack(doc, out.toByteArray(), spec, 2, "line 2", 1, "line 1");
    }
}
