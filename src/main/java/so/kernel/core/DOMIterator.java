package so.kernel.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is the simple iterator that iterates over the incoming data object
 * tree in the depth-first way.
 *
 */
public class DOMIterator implements Iterator<Data> {

    /**
     * Iteration modes: SDS_AS_DS walks a SubDataSet like any other DataSet, SDS_ONLY_SCAN_ALL
     * walks its "all" child instead.
     */
    public static final int SDS_AS_DS = 0;
    public static final int SDS_ONLY_SCAN_ALL = 1;
    private Data rslt = null;
    private Deque<Node> stack;
    private final int type;

    /**
     * A null root yields an empty iterator, as stack stays null.
     */
    public DOMIterator(DataSet root, int type) {
        this.type = type;
        if (null != root) {
            stack = new ArrayDeque<>();
            Node node = new Node(root);
            stack.push(node);
        }
    }

    /**
     * Drops the subtree currently being walked, the top of the stack, together with any prefetched
     * item, then reports whether more items remain.
     */
    public boolean skipTree() {
        if ((null != stack) && !stack.isEmpty()) {
            stack.pop();
            rslt = null;
            return hasNext();
        }
        return false;
    }

    /**
     * Close an iterator and release its state.
     */
    public void close() {
        if (null != stack) {
            stack.clear();
        }
        rslt = null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        if ((null == stack) || stack.isEmpty()) {
            return false;
        }
        // The next item is prefetched and held in rslt so repeated hasNext calls do not advance.
        boolean rval = null != rslt;
        if (!rval) {
            rslt = nextItem();
            rval = null != rslt;
        }
        return rval;
    }

    @Override
    public Data next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Data rval = rslt;
        rslt = null;
        return rval;
    }

    /**
     * Depth-first pre-order: each DataSet is returned first and then pushed, so its children
     * follow it.
     */
    private Data nextItem() {
        Data rval = null;

        boolean finished = false;
        while (!stack.isEmpty() && !finished) {
            Node node = stack.peek();
            if (hasNext(node.root, node.pos)) {
                rval = next(node.root, node.pos);
                node.pos++;

                if (rval instanceof DataSet) {
                    node = new Node((DataSet) rval);
                    stack.push(node);
                }
                finished = true;
            } else {
                stack.pop();
            }
        }
        return rval;
    }

    protected boolean hasNext(DataSet root, int pos) {

        if (root instanceof SubDataSet && type == SDS_ONLY_SCAN_ALL) {
            DataSet all = root.getDataSet("all");
            return pos < all.sizePos();
        } else {
            return pos < root.sizePos();
        }
    }

    protected Data next(DataSet root, int pos) {
        if (root instanceof SubDataSet && type == SDS_ONLY_SCAN_ALL) {
            root = root.getDataSet("all");
        }
        return root.getDataPos(pos);
    }

    static class Node {

        DataSet root;
        int pos = 0;

        Node(DataSet root) {
            this.root = root;
        }
    }
}
