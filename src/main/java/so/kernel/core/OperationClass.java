/*
 * Groups Operations under a named entry with an icon, keeping them in insertion order and
 * answering lookups by position or by equality. A lazily computed flag records whether any member
 * reports isEnabledULA. Under the instance lock, add clears that flag unless it is TRUE, remove
 * and the iterator's remove always clear it, and isEnabledULA rebuilds it. Serialization writes
 * the human name, then each member, then a null marker; reading accepts that null-terminated run
 * or a single List.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.i18n.IntlObj;

public final class OperationClass extends AbstractOperation implements Iterable<Operation> {
    private static final long serialVersionUID = 1999390390679742992L;

    /**
     * Member operations in insertion order; clone replaces this list with one holding cloned
     * members.
     */
    private List<Operation> operations = new ArrayList<Operation>();

    /**
     * Localized display name; when null, getHumanName falls back to getName().
     */
    private IntlObj humanName;
    /**
     * Cached result of isEnabledULA: null means not yet computed, TRUE or FALSE is the last
     * computed result.
     */
    private Boolean enabledULA;

    public OperationClass() {
    }

    public OperationClass(final String name, final String icon) {
        // The localized name comes from Operation.lng applied to the same key used as the internal
        // name.
        this(name, icon, Operation.lng(name));
    }

    public OperationClass(final String name, final String icon, final IntlObj humanName) {
        super(name, icon);

        this.humanName = humanName;
    }

    public void add(final Operation op) {
        synchronized (this) {
            // Adding an operation cannot turn a TRUE result false, so a TRUE cache is kept; a
            // FALSE cache may now be wrong and is cleared.
            if (!Boolean.TRUE.equals(enabledULA)) {
                enabledULA = null;
            }
        }
        operations.add(op);
    }

    public boolean remove(final Operation op) {
        synchronized (this) {
            // Removal may take away the only enabled member, so any cached value is dropped.
            enabledULA = null;
        }
        return operations.remove(op);
    }

    public synchronized Iterator<Operation> iterator() {
        final Iterator<Operation> it = operations.iterator();

        return new Iterator<Operation>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Operation next() {
                return it.next();
            }

            public void remove() {
                synchronized (OperationClass.this) {
                    it.remove();
                    // As in remove(Operation), a removal can make a cached TRUE wrong.
                    enabledULA = null;
                }
            }
        };
    }

    public Operation[] getOperations() {
        return operations.toArray(new Operation[operations.size()]);
    }

    public int operationNumber() {
        return operations.size();
    }

    public Operation getOperationAt(final int index) {
        return operations.get(index);
    }

    public int size() {
        return operations.size();
    }

    public Operation getOperation(final int id) {
        // Boxes the id so the lookup matches through each member's equals against an Integer.
        return getOperation((Integer) (id));
    }

    public Operation getOperation(final Object obj) {
        for (Operation op : operations) {
            // Returns the first member whose equals accepts obj, or null when none does.
            if (op.equals(obj)) {
                return op;
            }
        }
        return null;
    }

    public String getHumanName() {
        return humanName != null ? humanName.toString() : getName();
    }

    public synchronized boolean isEnabledULA() {
        if (enabledULA == null) {
            final Operation[] ops = getOperations();
            boolean found = false;
            // The update step reads member i before advancing, so the loop ends right after the
            // first enabled member; e.g. for results false, true, false it checks indices 0 and 1
            // only.
            for (int i = 0; !found && i < ops.length; found = ops[i].isEnabledULA(), i++) {
            }
            if (found) {
                enabledULA = Boolean.TRUE;
            } else {
                enabledULA = Boolean.FALSE;
            }
        }
        // Unboxes the cached Boolean, which has just been set if it was null.
        return enabledULA;
    }

    public String toString() {
        String str = "";
        final String name = getHumanName();
        if (name != null) {
            str = name;
        }
        // Empty string when neither a human name nor a name is available.
        return str;
    }

    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(humanName);

        for (Operation op : operations) {
            out.writeObject(op);
        }

        // Null terminator that readExternal's while loop stops on.
        out.writeObject(null);
    }

    public boolean equals(Object obj) {
        // Only OperationClass and String arguments reach the inherited comparison; anything else
        // is unequal.
        if (
                !(obj instanceof OperationClass) &&
                        !(obj instanceof String)
                ) {
            return false;
        }

        return super.equals(obj);
    }

    public Object clone() {
        final Object obj = super.clone();
        final OperationClass oc = (OperationClass) obj;

        final int size = operations.size();
        // A new list of cloned members, so adding or removing on the clone leaves this instance's
        // list unchanged.
        oc.operations = new ArrayList<Operation>(size);
        for (int i = 0; i < size; i++) {
            oc.operations.add((Operation) operations.get(i).clone());
        }

        return obj;
    }

    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        humanName = (IntlObj) in.readObject();

        final Object obj = in.readObject();
        // A single List holds all members in one object; otherwise the first object starts a
        // null-terminated run as written by writeExternal.
        if (obj instanceof List) {
            List<Object> v = (List<Object>) obj;
            for (Object object : v) {
                operations.add((Operation) object);
            }
        } else {
            Operation op = (Operation) obj;
            while (op != null) {
                operations.add(op);
                op = (Operation) in.readObject();
            }
        }
    }
}
