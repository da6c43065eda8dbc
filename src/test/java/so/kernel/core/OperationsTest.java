/*
 * Builds a small binder operations tree and checks lookup, cloning, serialization, refusal of
 * duplicates and a group's ULA flag. The tree holds a create operation with events and roles, an
 * Edit group holding update, lock and unlock, and a find operation. size counts top-level entries
 * while getOperations flattens groups, which gives 3 against 5 for this tree. findOperation
 * returns the group holding an id and null for a top-level operation.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import so.kernel.core.events.EventConstants;
import so.kernel.stubs.InMemoryServer;

/** The operations model of a binder. */
class OperationsTest {

    static {
        // Set in a static initializer so all four modes are disabled before any kernel class is
        // initialized.
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
    }

    private static Operations tree() {
        Operations ops = new Operations();
        // Event 101 is made both visible and the start event, role 5 allowed and role 9 denied;
        // all four are checked after two round trips.
        Operation create = new Operation(Operation.CREATE_OPERATION_ID, Operation.CREATE_OPERATION_NAME);
        create.addVisibleEventID(101, "Print");
        create.setStartEvent(101);
        create.addRole(5);
        create.addDenyRole(9);
        ops.add(create);
        // Grouping update, lock and unlock under Edit lets findOperation name Edit as the holder
        // of any of them.
        OperationClass edit = new OperationClass("Edit", "img/edit.gif");
        edit.add(new Operation(Operation.UPDATE_OPERATION_ID, Operation.UPDATE_OPERATION_NAME));
        edit.add(new LockOperation());
        edit.add(new UnlockOperation());
        ops.add(edit);
        ops.add(new FindOperation());
        return ops;
    }

    @Test
    void operationTreeIsBuiltSearchedClonedAndSent() {
        Operations ops = tree();
        assertEquals(3, ops.size());
        // Three top-level entries, one of them a group of three, flatten to five operations.
        assertEquals(5, ops.getOperations().length);
        assertTrue(ops.getOperation(Operation.LOCK_OPERATION_ID) instanceof LockOperation);
        assertSame(ops.get("Edit"), ops.findOperation(Operation.UNLOCK_OPERATION_ID));
        // Create sits at the top level and has no enclosing group, so the answer is null.
        assertNull(ops.findOperation(Operation.CREATE_OPERATION_ID));
        assertTrue(ops.getOperation(Operation.FIND_OPERATION_ID) instanceof FindOperation);

        // Removing lock from the clone leaves the original with five, and the create operations
        // are distinct objects, so the clone copies the operations, not only the list.
        Operations copy = (Operations) ops.clone();
        assertTrue(copy.removeOperation(Operation.LOCK_OPERATION_ID));
        assertEquals(5, ops.getOperations().length);
        assertNotSame(ops.getOperation(Operation.CREATE_OPERATION_ID), copy.getOperation(Operation.CREATE_OPERATION_ID));

        // twice over the wire, as the server sends a binder's operations
        Operations back = InMemoryServer.wire(InMemoryServer.wire(ops));
        assertEquals(5, back.getOperations().length);
        Operation lock = back.getOperation(Operation.LOCK_OPERATION_ID);
        // Lock and unlock each carry one event of their own, which must survive the double
        // transfer.
        assertEquals(1, lock.eventsNumber());
        assertTrue(lock.isCommitEvent(EventConstants.LOCK_REQUESTED));
        assertTrue(lock.isAutoFinish());
        Operation unlock = back.getOperation(Operation.UNLOCK_OPERATION_ID);
        assertEquals(1, unlock.eventsNumber());
        assertEquals(EventConstants.UNLOCK_REQUESTED, unlock.getEventAt(0));
        Operation create = back.getOperation(Operation.CREATE_OPERATION_ID);
        assertEquals(Collections.singletonList(101), Collections.list(create.getVisibleEvents()));
        assertTrue(create.isStartEvent(101));
        assertTrue(create.isUseRole(5));
        assertTrue(create.isDenyRole(9));
        assertEquals("Edit", back.findOperation(Operation.UPDATE_OPERATION_ID).getName());
    }

    @Test
    void addRefusesADuplicateIdOrName() {
        Operations ops = tree();
        // The first add repeats an id under a new name, the second a name under a new id; both are
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ops.add(new Operation(Operation.LOCK_OPERATION_ID, "Seal")));
        assertThrows(IllegalArgumentException.class, () -> ops.add(new Operation(40, Operation.FIND_OPERATION_NAME)));
        OperationClass more = new OperationClass("More", null);
        more.add(new Operation(41, "Archive"));
        more.add(new Operation(42, "Archive"));
        // A group with two members of the same name is refused as a whole: size stays 3 and the
        // group is not in the list.
        assertThrows(IllegalArgumentException.class, () -> ops.add(more));
        assertEquals(3, ops.size());
        assertFalse(ops.contains(more));
        // A single Archive with id 41 is accepted afterwards, so the refused group left nothing
        // registered.
        ops.add(new Operation(41, "Archive"));
        assertTrue(ops.contains(41));
    }

    @Test
    void anOperationWithoutAHumanNamePrintsEmpty() {
        assertEquals("", new Operation().toString());
    }

    @Test
    void ulaFlagOfAGroupFollowsItsMembers() {
        OperationClass group = new OperationClass("Tools", null);
        Operation ula = new Operation(43, "Export");
        ula.setEnableULA(true);
        group.add(new Operation(44, "Print"));
        group.add(ula);
        // The group reports ULA while one member has it; removing that member through the group's
        // iterator clears the flag.
        assertTrue(group.isEnabledULA());
        Iterator<Operation> it = group.iterator();
        it.next();
        it.next();
        it.remove();
        assertFalse(group.isEnabledULA());
    }
}
