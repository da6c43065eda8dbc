/*
 * Checks ClientBinderInfo against an in-memory server. The server holds the "Invoices" binder's
 * operations, statuses and role accesses, shortcut 21 of that binder, and shortcut 22 of a binder
 * "Orphans" for which it holds no operations. The tests show how a shortcut's grants, a role's
 * accesses and the binder's operations combine into rights. Ids and binders the server cannot
 * answer for give false, null or an empty result.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import so.kernel.stubs.InMemoryServer;

/** Binder information and permissions, as the server gives them. */
class ClientBinderInfoTest {

    static {
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
    }

    public static class Invoice extends BinderShortcutTest.Invoice {
        public Invoice() {
            // The added FinderInfo is what getFinderInfo(21) returns, since shortcut 21 names this
            // class.
            define_Finder(new FinderInfo());
        }
    }

    private static final InMemoryServer SERVER = new InMemoryServer("anna", 7);
    private static final int CREATE = Operation.CREATE_OPERATION_ID, VIEW = Operation.VIEW_OPERATION_ID,
            OPEN = Operation.UPDATE_OPERATION_ID, DELETE = Operation.DELETE_OPERATION_ID;

    @BeforeAll
    static void library() {
        Operations ops = new Operations();
        ops.add(new Operation(CREATE, Operation.CREATE_OPERATION_NAME));
        ops.add(new Operation(VIEW, Operation.VIEW_OPERATION_NAME));
        // "Edit" groups OPEN and DELETE, giving four operations in all: CREATE, VIEW, OPEN and
        // DELETE. findOperation(DELETE) yields the group "Edit", while getOperation(OPEN) yields
        // the operation itself.
        OperationClass edit = new OperationClass("Edit", null);
        edit.add(new Operation(OPEN, Operation.UPDATE_OPERATION_NAME));
        Operation delete = new Operation(DELETE, Operation.DELETE_OPERATION_NAME);
        // a library operation with a deny role: with no RoleOpManagerSpi nothing denies it
        delete.setInLibrary(true);
        delete.addDenyRole(6);
        edit.add(delete);
        ops.add(edit);
        SERVER.setOperations("Invoices", ops);
        SERVER.setStatuses("Invoices", "open", "paid");
        // Role 5 may CREATE and VIEW, and role 6 is given nothing.
        SERVER.addRoleAccess("Invoices", 5, CREATE, VIEW);
        SERVER.addBinderShortcut(BinderShortcutTest.shortcut(21, Invoice.class.getName(), null));
        // Shortcut 21 is granted CREATE, OPEN and DELETE but not VIEW, which is what the rights
        // checks below return.
        SERVER.grantShortcut(21, CREATE, OPEN, DELETE);
        BinderShortcut orphan = BinderShortcutTest.shortcut(22, Invoice.class.getName(), null);
        // Shortcut 22 is moved to "Orphans", a binder without operations on the server, and is
        // granted CREATE anyway.
        orphan.getData("binderName").tryToSetContent("Orphans");
        SERVER.addBinderShortcut(orphan);
        SERVER.grantShortcut(22, CREATE);
    }

    @Test
    void aShortcutFromTheServerAnswersItsBindersInformationAndRights() {
        // Registering fetches shortcut 21 from the server. After that, name, class, statuses and
        // operations are answered by shortcut id or by binder name.
        assertTrue(ClientBinderInfo.regBinderShortcut(21));
        assertEquals("Invoices", ClientBinderInfo.getBinderName(21));
        assertEquals(Invoice.class.getName(), ClientBinderInfo.getAllBinderClassNames(21));
        assertArrayEquals(new String[]{"open", "paid"}, ClientBinderInfo.getStatuses("Invoices"));
        assertEquals(4, ClientBinderInfo.getValidOperations("Invoices").getOperations().length);
        // The same Operations object comes back by binder name and by shortcut id.
        assertSame(ClientBinderInfo.getValidOperations("Invoices"), ClientBinderInfo.getValidOperations(21));
        assertTrue(ClientBinderInfo.getFinderInfo(21) instanceof FinderInfo);

        DataSet keys = new DataSet("keys");
        keys.addData(new DataField("NO", 17));
        // The new shortcut takes the given keys and the grants of shortcut 21. The array form
        // answers one boolean per requested id, in the order asked.
        BinderShortcut sc = ClientBinderInfo.createBinderShortcut(21, keys);
        assertEquals(17, sc.getKeys().getValue("NO"));
        assertTrue(sc.checkAccessRight(CREATE));
        assertFalse(sc.checkAccessRight(VIEW));
        assertArrayEquals(new boolean[]{true, false, true, true}, ClientBinderInfo.checkAccessRight(21, new int[]{CREATE, VIEW, OPEN, DELETE}));
        // A document made from the shortcut checks rights just as the shortcut does.
        Document doc = (Document) BinderManager.createBinder(sc);
        assertTrue(doc.checkAccessRight(OPEN));
        assertFalse(doc.checkAccessRight(VIEW));

        // the operations the desktop reads through JNDI
        Operations ops = sc.getOperations();
        assertEquals(Operation.UPDATE_OPERATION_NAME, ops.getOperation(OPEN).getName());
        assertEquals("Edit", ops.findOperation(DELETE).getName());

        // OPEN is not among role 5's accesses, so it is false. In the two-dimensional form there
        // is one row per role and one column per operation, so roles[1][0] is role 6 asking for
        // VIEW.
        assertArrayEquals(new boolean[]{true, true, false}, ClientBinderInfo.checkRole("Invoices", 5, new int[]{CREATE, VIEW, OPEN}));
        boolean[][] roles = ClientBinderInfo.checkRole("Invoices", new int[]{5, 6}, new int[]{VIEW});
        assertTrue(roles[0][0]);
        assertFalse(roles[1][0]);
    }

    @Test
    void roleOpManagerWithoutAProviderKnowsNothing() {
        Operation delete = ClientBinderInfo.getValidOperations("Invoices").getOperation(DELETE);
        RoleOpManager roles = RoleOpManager.getInstance();
        // Without a provider, the deny of role 6 on DELETE is reported as UKNOWN and gives no
        // access.
        assertEquals(RoleOpManager.AccessState.UKNOWN, roles.containsRole("Invoices", delete, 6));
        assertFalse(roles.accessedAnyRole("Invoices", delete, new int[]{6}));
    }

    @Test
    void whatTheServerCannotAnswerIsRefused() {
        // No shortcut 99 exists on the server, so every query about it is refused.
        assertFalse(ClientBinderInfo.regBinderShortcut(99));
        assertNull(ClientBinderInfo.getBinderName(99));
        assertNull(ClientBinderInfo.createBinderShortcut(99));
        assertFalse(ClientBinderInfo.checkAccessRight(99, CREATE));
        assertNull(ClientBinderInfo.checkAccessRight(99, new int[]{CREATE}));

        // a binder the server has no operations for grants nothing
        assertTrue(ClientBinderInfo.regBinderShortcut(22));
        assertFalse(ClientBinderInfo.checkAccessRight(22, CREATE));
        assertNull(ClientBinderInfo.createBinderShortcut(22).getOperations());
        assertNull(ClientBinderInfo.getValidOperations("Orphans"));
        assertArrayEquals(new String[0], ClientBinderInfo.getStatuses("Orphans"));
        assertArrayEquals(new boolean[]{false}, ClientBinderInfo.checkRole("Orphans", 5, new int[]{CREATE}));
    }

    @Test
    void accessesSentWithAShortcutNeedTheBindersOperations() {
        // Even when a shortcut sent in the tree lists CREATE among its accesses, the shortcut is
        // kept but the right is refused, because the server has no operations for "Drafts".
        BinderShortcut sc = BinderShortcutTest.shortcut(23, Invoice.class.getName(), null);
        sc.getData("binderName").tryToSetContent("Drafts");
        sc.setAccesses(Arrays.asList(CREATE));
        TemplatesFolder tree = new TemplatesFolder();
        tree.setDocLibraryTree(new BinderShortcut[]{sc});
        assertEquals(1, tree.getNormal().size());
        assertFalse(sc.checkAccessRight(CREATE));
    }
}
