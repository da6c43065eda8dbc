/*
 * Checks drawers that keep invoice documents as shortcuts on a server. A helper builds an invoice,
 * wraps it in a shortcut carrying a byte page and adds it to a drawer, and desktopCopy round-trips
 * any object through the desktop streams. The tests check that a restored drawer loads the page
 * back, that an update reaches the server as a gzipped, hex-encoded shortcut, that copies of a
 * saved drawer get fresh ids, and that removeAll empties a drawer and its sub drawers but no other
 * drawer. One in-memory server serves every test in the class.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import so.kernel.core.events.EventConstants;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.stubs.InMemoryServer;

/** Drawers whose documents the server keeps. */
class DrawerTest {

    static {
        // Set once at class initialisation so all four kernel modes are disabled before any drawer
        // or document is created.
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
    }

    /**
     * Built once for the whole class; the second argument 7 is the user id that the read request
     * below puts into its keys.
     */
    private static final InMemoryServer SERVER = new InMemoryServer("anna", 7);
    /**
     * The page mixes boundary byte values (0, -1, 127, -128) so a round trip that altered signed
     * bytes would show.
     */
    private static final byte[] PAGE = {0, 1, -1, 127, -128, 16};

    /**
     * Builds invoice number no with shortcut number 30 + no (31 for no = 1), names the shortcut
     * "invoice no", gives it PAGE as its buffer and adds it to the drawer's normal set.
     */
    private static DrawerShortcut document(Drawer drawer, int no) {
        Document doc = (Document) BinderManager.createBinder(
                BinderShortcutTest.shortcut(30 + no, BinderShortcutTest.Invoice.class.getName(), no));
        DrawerShortcut dsc = new DrawerShortcut("invoice " + no, doc);
        dsc.setBuffer(PAGE);
        drawer.addDataNormal(dsc);
        return dsc;
    }

    @SuppressWarnings("unchecked")
    private static <T> T desktopCopy(Object o) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        out.writeObject(o);
        out.close();
        return (T) new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
    }

    @Test
    void aDrawerRestoredFromTheDesktopLoadsWhatTheFirstStored() throws Exception {
        Drawer drawer = new Drawer();
        int id = drawer.getDrawerId();
        DrawerShortcut stored = document(drawer, 1);
        // A second entry, built with a null last argument, so the drawer holds more than the one
        // stored invoice.
        drawer.addDataNormal(new DrawerShortcut("all invoices", BinderShortcutTest.shortcut(40, "x.Invoice", null)));

        // Copying hands the saved id to the copy and gives the original drawer a new one, as the
        // next two asserts check.
        Drawer second = desktopCopy(drawer);
        assertEquals(id, second.getDrawerId());
        assertNotEquals(id, drawer.getDrawerId());
        DrawerShortcut restored = (DrawerShortcut) second.getNormal().getData(stored.getName());
        // The restored shortcut arrives without its page; loadShortcut fetches the page and
        // returns the same shortcut object, now filled.
        assertNull(restored.getBuffer());
        assertSame(restored, second.loadShortcut(restored));
        assertArrayEquals(PAGE, restored.getBuffer());

        // an update sends the shortcut again and keeps the document
        restored.setDescription("paid");
        // The update sends the changed shortcut to the server; the read below asks the drawer
        // table for it by user id, drawer id and item name.
        second.updateShortcut(restored);
        DataSet keys = new DataSet("keys");
        keys.addData(new DataField(Drawer.USER_ID, 7));
        keys.addData(new DataField(Drawer.DRAWER_ID, id));
        keys.addData(new DataField(Drawer.ITEM_NAME, restored.getName().toString()));
        DataSet answer = (DataSet) SERVER.applyEvent("drawer", 0, new ServerEvent(keys, EventConstants.READ_REQUESTED)).getSource();
        // The server keeps the shortcut as hex text of a gzipped desktop stream, so it is decoded
        // in that order: hex, gunzip, read object.
        byte[] gz = HexFormat.of().parseHex((String) answer.getValue("normal." + Drawer.SHORTCUT));
        DrawerShortcut sent = (DrawerShortcut) new DesktopInputStream(new GZIPInputStream(new ByteArrayInputStream(gz))).readObject();
        assertEquals("paid", sent.getDescription());
        // A fresh copy of the restored shortcut still loads PAGE, which shows the update kept the
        // stored document.
        DrawerShortcut again = desktopCopy(restored);
        assertSame(again, second.loadShortcut(again));
        assertArrayEquals(PAGE, again.getBuffer());

        // After removal the shortcut can no longer be loaded, so loadShortcut returns null.
        second.removeShortcut(restored);
        assertNull(second.loadShortcut(again));
    }

    @Test
    void twoDrawersLoadedFromOneSavedDrawerGetDifferentIds() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        out.writeObject(new Drawer());
        out.close();
        Drawer first = (Drawer) new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        Drawer second = (Drawer) new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        // Both drawers are read from the same bytes, yet each gets its own id on reading.
        assertNotEquals(first.getDrawerId(), second.getDrawerId());
    }

    @Test
    void removeAllEmptiesTheDrawerAndItsSubDrawers() {
        Drawer drawer = new Drawer();
        Drawer sub = new Drawer();
        drawer.addDataNormal(sub);
        DrawerShortcut top = document(drawer, 2);
        DrawerShortcut inner = document(sub, 3);
        DrawerShortcut kept = document(new Drawer(), 4);
        // Position 0 holds a shortcut rather than the sub drawer that was added before it.
        assertTrue(drawer.getNormal().getDataAt(0) instanceof DrawerShortcut);

        // removeAll reaches the sub drawer too, but leaves the separate drawer holding kept
        // untouched.
        drawer.removeAll();
        assertNull(drawer.loadShortcut(top));
        assertNull(sub.loadShortcut(inner));
        // A shortcut's parent is the drawer's normal set, whose parent is the drawer itself.
        assertTrue(kept.getParent().getParent() instanceof Drawer);
        Drawer other = (Drawer) kept.getParent().getParent();
        assertSame(kept, other.loadShortcut(kept));
    }
}
