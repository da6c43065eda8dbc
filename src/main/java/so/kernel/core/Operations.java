/*
 * Keeps a top-level list of single Operations and OperationClass groups, and can flatten it into
 * all Operations including group members. Every add validates new operations against all
 * operations already present, including those inside groups, rejecting a repeated instance, a
 * repeated id or a repeated name; for a group, members are also checked against each other.
 * Lookups and removal by id or object search top-level Operations and inside groups in list order.
 * Cloning deep-copies entries and re-adds them through add, while externalizing writes a count
 * followed by each entry.
 */
package so.kernel.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Operations implements Externalizable, Cloneable, Iterable<AbstractOperation> {
    private static final long serialVersionUID = 2220261462532687579L;

    /**
     * Top-level entries; add and check cast any element that is not an Operation to
     * OperationClass.
     */
    private List<AbstractOperation> elements = new ArrayList<AbstractOperation>();

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public boolean contains(final AbstractOperation item) {
        // Matches through each element's own equals, so an Integer id finds an entry only as far
        // as that equals accepts it.
        return indexOf(item, 0) >= 0;
    }

    public boolean contains(final Integer id) {
        return indexOf(id, 0) >= 0;
    }

    public boolean contains(final int id) {
        return contains(Integer.valueOf(id));
    }

    public int indexOf(final Object elem) {
        return indexOf(elem, 0);
    }

    /**
     * Linear scan from index upward returning the first match or -1; a negative index makes
     * elements.get throw.
     */
    public int indexOf(final Object elem, final int index) {
        final int count = elements.size();
        for (int i = index; i < count; i++) {
            if (elements.get(i).equals(elem)) {
                return i;
            }
        }
        return -1;
    }

    public AbstractOperation getAt(final int index) {
        return elements.get(index);
    }

    public AbstractOperation removeAt(final int index) {
        return elements.remove(index);
    }

    public boolean remove(final AbstractOperation item) {
        // Removes only the first matching entry; later matches stay.
        final int i = indexOf(item);
        if (i >= 0) {
            removeAt(i);
            return true;
        }
        return false;
    }

    public boolean remove(final Integer id) {
        final int i = indexOf(id);
        if (i >= 0) {
            removeAt(i);
            return true;
        }
        return false;
    }

    public boolean remove(final int id) {
        return remove(Integer.valueOf(id));
    }

    public void removeAll() {
        elements.clear();
    }

    public Iterator<AbstractOperation> iterator() {
        return elements.iterator();
    }

    public AbstractOperation[] toArray() {
        return elements.toArray(new AbstractOperation[elements.size()]);
    }

    /**
     * Throws if target is already present as the same instance anywhere in the flattened list,
     * then walks every entry for id or name clashes.
     */
    private void check(final Operation target) {
        for (Operation op : getOperations()) {
            // Identity comparison: an equal but distinct object passes this step and is judged by
            // id and name in the walk below.
            if (op == target) {
                throw new IllegalArgumentException("The \"" + op.getName() + "\" has been added!");
            }
        }
        for (AbstractOperation ao : elements) {
            check(ao, target);
        }
    }

    private void check(final AbstractOperation ao, final Operation target) {
        if (ao instanceof OperationClass) {
            final OperationClass oc = (OperationClass) ao;
            final int size = oc.size();
            for (int i = 0; i < size; i++) {
                check(oc.getOperationAt(i), target);
            }
        } else {
            final Operation op = (Operation) ao;
            // The target itself is skipped, which lets a group check its own members against one
            // another.
            if (op != target) {
                // Same id with a different name and same id with the same name both throw, with
                // different messages.
                if (op.getID() == target.getID()) {
                    if (!op.getName().equals(target.getName())) {
                        throw new IllegalArgumentException("There is another operation with same id but differen name! \"" + op.getName() + "\" != \"" + target.getName() + "\"");
                    } else {
                        throw new IllegalArgumentException("The \"" + op.getName() + "\" has been added!");
                    }
                } else if (op.getName().equals(target.getName())) {
                    throw new IllegalArgumentException("There is another operation with diferent id and same name! \"" + op.getName() + "\" ---> " + target.getID() + " != " + op.getID());
                }
            }
        }
    }

    public void add(final AbstractOperation item) {
        if (item instanceof Operation) {
            check((Operation) item);
        } else {
            // Any AbstractOperation that is not an Operation must be an OperationClass here, or
            // the cast throws ClassCastException.
            final OperationClass oc = (OperationClass) item;
            final Iterator<Operation> it = oc.iterator();
            while (it.hasNext()) {
                final Operation op = it.next();
                // Each member is checked against what is already stored, then against its siblings
                // within oc.
                check(op);
                check(oc, op);
            }
        }
        // Appended only after all checks pass, so a throwing check leaves the list unchanged.
        elements.add(item);
    }

    public AbstractOperation get(final String name) {
        for (AbstractOperation ao : elements) {
            // Matches top-level entries only, groups included, through their equals against the
            // name.
            if (ao.equals(name)) {
                return ao;
            }
        }
        return null;
    }

    public Operation get(final int id) {
        for (AbstractOperation ao : elements) {
            // Only top-level Operations are compared by getID; members of groups are not reached
            // here, unlike getOperation.
            if (ao instanceof Operation) {
                final Operation op = (Operation) ao;
                if (op.getID() == id) {
                    return op;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh array each call: top-level Operations and group members in list order, with
     * each group expanded in place.
     */
    public Operation[] getOperations() {
        final List<Operation> v = new ArrayList<Operation>();
        for (AbstractOperation ao : elements) {
            if (ao instanceof Operation) {
                v.add((Operation) ao);
            } else if (ao instanceof OperationClass) {
                final OperationClass oc = (OperationClass) ao;
                final Iterator<Operation> it = oc.iterator();
                while (it.hasNext()) {
                    v.add(it.next());
                }
            }
        }
        return v.toArray(new Operation[v.size()]);
    }

    public Operation getOperation(final int id) {
        return getOperation((Integer) (id));
    }

    public Operation getOperation(final Object obj) {
        for (AbstractOperation ao : elements) {
            if (ao instanceof Operation && ao.equals(obj)) {
                return (Operation) ao;
            } else if (ao instanceof OperationClass) {
                final OperationClass oc = (OperationClass) ao;
                final Operation op = oc.getOperation(obj);
                if (op != null) {
                    return op;
                }
            }
        }
        return null;
    }

    public OperationClass findOperation(final int id) {
        return findOperation((Integer) (id));
    }

    public OperationClass findOperation(final Object obj) {
        for (AbstractOperation ao : elements) {
            if (ao instanceof Operation && ao.equals(obj)) {
                // A match at top level has no owning group, so null is returned even though the
                // operation exists; null also means not found.
                return null;
            } else if (ao instanceof OperationClass) {
                final OperationClass oc = (OperationClass) ao;
                final Operation op = oc.getOperation(obj);
                if (op != null) {
                    return oc;
                }
            }
        }
        return null;
    }

    public boolean removeOperation(final int id) {
        return removeOperation((Integer) (id));
    }

    public boolean removeOperation(final Object obj) {
        final Iterator<AbstractOperation> it = elements.iterator();
        while (it.hasNext()) {
            final AbstractOperation ao = it.next();
            if (ao instanceof Operation && ao.equals(obj)) {
                // A top-level operation is removed through the iterator so the list changes
                // without a concurrent-modification error.
                it.remove();
                return true;
            } else if (ao instanceof OperationClass) {
                final OperationClass oc = (OperationClass) ao;
                final Operation op = oc.getOperation(obj);
                if (op != null) {
                    // Removes from the first group holding a match, which also clears that group's
                    // cached flag; the group stays even if it becomes empty.
                    return oc.remove(op);
                }
            }
        }
        return false;
    }

    public Object clone() {
        try {
            final Object obj = super.clone();
            final Operations ops = (Operations) obj;

            ops.elements = new ArrayList<AbstractOperation>(elements.size());

            for (AbstractOperation ao : elements) {
                // Going through add re-runs the clash checks on each clone against those already
                // copied.
                ops.add((AbstractOperation) ao.clone());
            }
            return obj;
        } catch (CloneNotSupportedException e) {
            // Returns null if the superclass refuses to clone.
            return null;
        }
    }

    public void writeExternal(final ObjectOutput out) throws IOException {
        final int count = elements.size();
        // Layout is a count followed by each entry; readExternal relies on this order.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(elements.get(i));
        }
    }

    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        final int count = in.readInt();
        // Entries read back are appended directly, without the clash checks that add performs.
        elements = new ArrayList<AbstractOperation>(count + 1);
        for (int i = 0; i < count; i++) {
            elements.add((AbstractOperation) in.readObject());
        }
    }
}
