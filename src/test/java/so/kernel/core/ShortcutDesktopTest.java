package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/** J15, shortcuts: a document's shortcut and its folder saved to a desktop stream (client role off: see BinderShortcut). */
class ShortcutDesktopTest {

    static {
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    @Test
    void documentShortcutAndFolderComeBack() throws Exception {
        BinderShortcut folder = new BinderShortcut("Orders", null, null, null, null, new DocumentKey[0], null, "all orders", 5, 0);
        folder.setFolder(true);
        BinderShortcut sc = new BinderShortcut("Order O-7", "Order", Order.class.getName(), null, null,
                new DocumentKey[] {new DocumentKey("ID", "O-7")}, "order.png", "an order", 9, 5);
        sc.setParentFolder(folder);
        sc.setAccesses(List.of(3, 7));
        sc.setSSP("ssp-1");
        sc.setProperty("colour", "blue");
        Order doc = Order.create(null);
        doc.setParentShortcut(sc);
        doc.getKeys().de("ID").setContent("O-7");

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        out.writeObject(sc);
        out.writeObject(doc);
        out.close();

        DesktopInputStream in = new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray()));
        BinderShortcut scBack = (BinderShortcut) in.readObject();
        Order docBack = (Order) in.readObject();
        assertEquals(9, scBack.getShortcutId());
        assertEquals(5, scBack.getParentFolderId());
        assertEquals("Order", scBack.getBinderName());
        assertEquals(Order.class, scBack.getBinderClass());
        assertEquals("O-7", scBack.getKeys().de("ID").getContent());
        assertEquals("an order", scBack.getDescription());
        assertEquals(List.of(3, 7), scBack.getAccesses().stream().sorted().toList());
        assertEquals("ssp-1", scBack.getSSP());
        assertTrue(scBack.getParentFolder().isFolder());
        assertEquals(5, scBack.getParentFolder().getShortcutId());
        assertEquals("O-7", docBack.getKeys().de("ID").getContent());
        assertEquals("Order", docBack.getName());
        assertEquals(9, docBack.getParentShortcut().getShortcutId());
        assertEquals("blue", docBack.getParentShortcut().getProperty("colour"));
    }
}
