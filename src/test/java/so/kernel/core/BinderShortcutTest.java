/*
 * Covers binder shortcuts: how BinderManager.createBinder turns one into a defined document
 * carrying its keys, that a folder accepts only shortcuts, and how
 * TemplatesFolder.setDocLibraryTree works. That method keeps the shortcuts whose class loads as a
 * binder, takes their rights from the operations and accesses they carry, and makes their binder
 * names known to ClientBinderInfo. The shortcut helper is shared with ClientBinderInfoTest.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Binder shortcuts, binder creation, folders and the document library tree. */
class BinderShortcutTest {

    static {
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
    }

    public static class Invoice extends KDocument {
        public Invoice() {
            super("Invoice");
        }

        @Override
        public void define_DataModel() {
            // NO and YEAR are the keys shortcut() fills; TOTAL is a plain field used to see that
            // the data model was defined.
            key("NO");
            key("YEAR");
            add("TOTAL");
        }
    }

    public static class Shelf extends Folder {
        public Shelf() {
            super("Shelf");
        }

        @Override
        public void initializeData() {
        }
    }

    /**
     * With no null, the keys stay empty, which makes the shortcut a template. Otherwise NO gets
     * the given value and YEAR a fixed one. The id is used both for the name "sc"+id and as the
     * shortcut id.
     */
    static BinderShortcut shortcut(int id, String binderClass, Object no) {
        DataSet keys = new DataSet("keys");
        if (no != null) {
            keys.addData(new DataField("NO", no));
            keys.addData(new DataField("YEAR", 2024));
        }
        return new BinderShortcut("sc" + id, "Invoices", binderClass, "x.ClientInvoice", "x.VisualInvoice", keys,
                "img/invoice.gif", "Invoices of the year", id, 1);
    }

    @Test
    void createBinderDefinesTheDocumentWithTheShortcutsKeys() {
        BinderShortcut sc = shortcut(11, Invoice.class.getName(), 17);
        assertFalse(sc.isTemplate());
        assertEquals("Invoices of the year", sc.getDescription());

        Binder b = BinderManager.createBinder(sc);
        Invoice doc = (Invoice) b;
        assertEquals("Invoices", doc.getName());
        assertEquals(17, doc.getKeys().getValue("NO"));
        assertEquals(2024, doc.getKeys().getValue("YEAR"));
        assertTrue(doc.getNormal().getData("TOTAL") instanceof DataField);
        // the binder holds a copy of the shortcut
        sc.setDescription("changed");
        assertEquals("Invoices of the year", doc.getParentShortcut().getDescription());
        assertEquals(11, doc.getParentShortcut().getShortcutId());

        assertTrue(shortcut(12, Invoice.class.getName(), null).isTemplate());
        assertNull(BinderManager.createBinder(shortcut(13, "x.NoSuchBinder", 1)));
    }

    @Test
    void folderHoldsOnlyShortcuts() {
        Shelf shelf = new Shelf();
        BinderShortcut sc = shortcut(14, Invoice.class.getName(), 1);
        shelf.addDataShortcut(sc);
        // A plain field is not accepted, so the normal set holds only the shortcut.
        shelf.addDataNormal(new DataField("note", "x"));
        assertEquals(1, shelf.getNormal().size());
        assertSame(sc, shelf.getNormal().getDataAt(0));
    }

    @Test
    void docLibraryTreeKeepsTheShortcutsThatRegister() {
        Operations ops = new Operations();
        // The operations are the binder's valid ones. The accesses grant only CREATE and UPDATE,
        // so VIEW is valid but refused.
        ops.add(new Operation(Operation.CREATE_OPERATION_ID, Operation.CREATE_OPERATION_NAME));
        ops.add(new Operation(Operation.VIEW_OPERATION_ID, Operation.VIEW_OPERATION_NAME));
        ops.add(new Operation(Operation.UPDATE_OPERATION_ID, Operation.UPDATE_OPERATION_NAME));
        BinderShortcut good = shortcut(15, Invoice.class.getName(), null);
        good.setOperations(ops);
        good.setAccesses(Arrays.asList(Operation.CREATE_OPERATION_ID, Operation.UPDATE_OPERATION_ID));
        // String loads but is not a binder, and "x.NoSuchBinder" does not load; both are dropped,
        // so only good stays in the tree.
        BinderShortcut notABinder = shortcut(16, String.class.getName(), null);
        BinderShortcut missing = shortcut(17, "x.NoSuchBinder", null);

        TemplatesFolder tree = new TemplatesFolder();
        tree.setDocLibraryTree(new BinderShortcut[]{notABinder, good, missing});
        assertEquals(1, tree.getNormal().size());
        assertSame(good, tree.getNormal().getDataAt(0));
        assertEquals(0, tree.getKeys().getValue("userId"));

        // the rights came with the tree: no server is asked
        assertTrue(good.checkAccessRight(Operation.UPDATE_OPERATION_ID));
        assertFalse(good.checkAccessRight(Operation.VIEW_OPERATION_ID));
        // Only the kept shortcut is registered, so id 16 has no binder name.
        assertEquals("Invoices", ClientBinderInfo.getBinderName(15));
        assertNull(ClientBinderInfo.getBinderName(16));
    }
}
