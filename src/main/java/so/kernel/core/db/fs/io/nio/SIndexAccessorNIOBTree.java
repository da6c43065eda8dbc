/*
 * Keeps a secondary index on one column of an FSTable as a B-tree in 1024-byte blocks of its own
 * file. Each node holds up to 92 row indexes in column order plus the size of every child subtree,
 * so an element's sorted position can be found or inserted by counting. Column values are not
 * stored; they are fetched through the RowsIndexAccessor and RowsDataAccessor last passed to
 * insertRow, findPosition or findPositionGT, so one of these must run before any call that
 * compares values. Inserts come either by value (insertRow) or by target position (flush with
 * [position, row] pairs); both descend, split full nodes on the way back up and grow a new root
 * when the old root splits. Node, entry and pointer data are cached through weak references, while
 * every change is written to the file channel as it is made, so a cleared cache is simply re-read
 * from the block.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.utl.TreeMapIntInt;

public class SIndexAccessorNIOBTree extends IndexNIOAccessor implements SIndexAccessor {
	// File header: root block id (4 bytes), first free block id (4 bytes).
	// Block layout: n (1 byte), parent id (3 bytes), N entries (4 bytes each),
	// N + 1 child ids (3 bytes each), N + 1 subtree counts (4 bytes each).
	private static final int BLOCK_SIZE = 1024;
	/**
	 * Eight header bytes hold the root id and the free block id, so block id k starts at byte 8 +
	 * (k - 1) * 1024.
	 */
	private static final int BLOCK_START = 1 + 1 + 2 + 4;
	private static final int PARENT_START = 1;

	private static final int ENTRY_START = 4;
	/**
	 * 4 + 92 * 4 = 372: child ids begin right after the last entry slot.
	 */
	private static final int PTR_START = 4 + 368;
	/**
	 * 372 + 93 * 3 = 651; the 93 counts end at 651 + 93 * 4 = 1023, which still fits in one
	 * 1024-byte block.
	 */
	private static final int COUNT_START = 4 + 368 + 279;
	/**
	 * At most 92 entries, so n always fits in the signed count byte that the Node constructors
	 * read back with in.get().
	 */
	private static final int N = 92;
    /**
     * Covers every block byte except n and the parent id, which setN and setParent write
     * themselves.
     */
    private static final byte[] ZERO_BUFFER = new byte[BLOCK_SIZE - 4];

	private final int scolumn;

	/**
	 * Milliseconds spent in findPosition and findPositionGT, added up across calls.
	 */
	private long bsearch = 0;
	/**
	 * Milliseconds spent in flush(int[][], int), added up across calls.
	 */
	private long flush = 0;

	private int rootBlockId = 0;

	private TreeMapIntInt elementsInSubBlock;

	private FSTable table;
	private RowsDataAccessor rd;
	private RowsIndexAccessor ri;

    /**
     * Null while the tree is empty; its block id is kept at header offset 0.
     */
    private Node root;
    /**
     * Head of the chain of reusable blocks, mirrored at header offset 4; 0 means a new block is
     * appended instead.
     */
    private int freeNodeId = 0;

	/**
	 * Only the file and the column are fixed here; table, rd and ri are set later by the insert
	 * and search calls.
	 */
	public SIndexAccessorNIOBTree(File dir, FSTable table, int scolumn) {
		super(new File(dir, table.getSIndex(scolumn)));
		this.scolumn = scolumn;
	}
	
	@Override
	protected void openImpl() throws IOException {
		super.openImpl();
        if (getChannel().size() > BLOCK_START) {
			in.setPosition(0);
            int nid = in.getInt();
            if (nid != 0) {
                root = new Node(nid, null);
            }
            freeNodeId = in.getInt();
		} 
	}

    /**
     * Nulls sort after every non-null and equal each other, so comp(null, 5) = 1 and comp(5, null)
     * = -1; a non-Comparable left operand always reports greater.
     */
    private int comp(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
        }
        if (o1 instanceof Comparable) {
            return ((Comparable)o1).compareTo(o2);
        }
        return 1;
    }

	/**
	 * The sign is taken from the row's value against the value stored at data position pos.
	 */
	private int compRow(FSTable table, RowsDataAccessor rd, int pos, Row row)
			throws IOException {
		Object val = rd.getValue(table, pos, scolumn);
		return comp(row.get(scolumn), val);
	}

	/**
	 * indexOfImpl uses this equals test, so a match must satisfy equals and not only compareTo
	 * returning 0.
	 */
	protected boolean eq(Object e1, Object e2) {
		return ((e1 == null && e2 == null) || (e1 != null && e1.equals(e2)));
	}

	/**
	 * Positive when val sorts after entry index; reading the entry's value may go through ri and
	 * rd.
	 */
	private int compareEntry(Node node, int index, Object val)
			throws IOException {
		Object rval = node.getEntryValue(index);
		return comp(val, rval);
	}
	
	/**
	 * Same formula as Node.setId: id 1 maps to byte 8, id 2 to byte 1032.
	 */
	private int convertBlockIdToPos(int id) {
		return ((id - 1) << 10) + BLOCK_START;
	}

    /**
     * Upper-bound binary search: returns the first index whose value is strictly greater, so equal
     * values are placed after existing ones. For entries 1,2,2,3 and value 2: m=1 gives 0, s=2;
     * m=2 gives 0, s=3; m=3 gives -1, e=2; the result is 3.
     */
    int searchNodeGT(Node node, Entry entry) throws IOException {
		if (node == null) {
			return 0;
		}
		int n = node.getN();
		if (n == 0) {
			return 0;
		}
		Object val = entry.getValue();
		int s = 0, e = n - 1, m, cmp;
		while (s <= e) {
			m = (s + e) >> 1;
            cmp = compareEntry(node, m, val);
			if (cmp >= 0) {
				s = m + 1;
			} else {
				e = m - 1;
			}
		}
		return s;
	}
    
    /**
     * Returns the index of an equal entry found by the binary search, or the insertion index when
     * there is none; for entries 1,3 and value 2, m=0 sets s=1 and m=1 sets e=0, giving 1.
     */
    private int searchNode(Node node, Entry entry) throws IOException {
        if (node == null) {
            return 0;
        }
        int n = node.getN();
        if (n == 0) {
            return 0;
        }
        Object val = entry.getValue();
        int s = 0, e = n - 1, m, cmp;
        while (s <= e) {
            m = (s + e) >> 1;
            cmp = compareEntry(node, m, val);
            if (cmp > 0) {
                s = m + 1;
            } else if (cmp < 0) {
                e = m - 1;
            } else {
                return m;
            }
        }
        return s;
    }

    /**
     * Size of a subtree from one block only: its n entries plus the stored counts of its n+1
     * children, without recursing. For n=2 with counts 3,0,4 the size is 9. A node with n == 0
     * counts as 0 and its counts are not read.
     */
    private int computeNodeCount(Node node) throws IOException {
        if (node == null) {
            return 0;
        }
        int n = node.getN();
        if (n == 0) {
            return 0;
        }
        int i, count = n;
        for (i = 0; i <= n; i++) {
            count += node.getCount(i);
        }
        return count;
    }

	/**
	 * Returns true when the subtree absorbed e, so the caller only adds one to that child's count.
	 * Returns false when the caller must place y[0] with x[0] as its right child at the slot it
	 * descended through. A null node is below a leaf and hands e up with no right child.
	 */
	boolean insertImpl(Node node, Entry e, Node[] x, Entry[] y) throws IOException {
        if (node == null) {
            x[0] = null;
            y[0] = e;
            return false;
        }
        int index = searchNodeGT(node, e);
        return insertImpl(node, index, e, x, y);
    }


    private boolean insertImpl(Node node, int index, Entry e, Node[] x, Entry[] y) throws IOException {
        int n;

        // Absorbed below: the child at index has exactly one more element.
        if (insertImpl(node.getNode(index), e, x, y)) {
            node.setCount(index, node.getCount(index) + 1);
            return true;
        }
        // Room left: open slot index, put the promoted entry there and its right node at index +
        // 1.
        if ((n = node.getN()) < N) {
            node.moveUp(index, n);
            node.setEntry(index, y[0]);
            node.setNode(index + 1, x[0]);
            if (x[0] != null) {
                x[0].setParent(node);
            }
            node.setN(++n);
            
            // A split below moved part of the child at index into x[0], so both counts are
            // recomputed rather than incremented.
            node.setCount(index, computeNodeCount(node.getNode(index)));
            node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
            
            return true;
        }
        // node is full: split it and pass the middle entry up
        int i;
        // Of the 93 entries in order, the last one, its right child and that child's count do not
        // fit; they become the tail of the new right node.
        Node nFinal = x[0];
        Entry eFinal = y[0];
        int ncFinal = -1;
        // The new entry lands inside the node, so the old last entry and last child are pushed out
        // by the shift and saved above.
        if (index < N) {
            eFinal = node.getEntry(N - 1);
            nFinal = node.getNode(N);
            ncFinal = node.getCount(N);
            node.moveUp(index, N - 1);
            node.setEntry(index, y[0]);
            node.setNode(index + 1, x[0]);
            if (x[0] != null) {
                x[0].setParent(node);
            }
            node.setCount(index, computeNodeCount(node.getNode(index)));
            node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
        } else {
            // The new entry is itself the last of the 93; only the left child's count changes
            // here, and the right one is computed at ncFinal below.
            node.setCount(index, computeNodeCount(node.getNode(index)));
        }

        // With h = 46 the left node keeps entries 0..45, entry 46 moves up, and the right node
        // gets entries 47..91 plus eFinal: 46 + 1 + 46 = 93.
        Node nNode = new Node();
        int h = N / 2;
        int nn = 0;
        for (i = h + 1; i < N; i++) {
            nNode.setEntry(nn, node.getEntry(i));
            nNode.setNode(nn, node.getNode(i));
            if (nNode.getNode(nn) != null) {
                nNode.getNode(nn).setParent(nNode);
            }
            nNode.setCount(nn, node.getCount(i));

            nn++;
        }

        // After the shift, slot N holds the child that sits left of eFinal.
        nNode.setNode(nn, node.getNode(N));
        if (nNode.getNode(nn) != null) {
            nNode.getNode(nn).setParent(nNode);
        }
        nNode.setCount(nn, node.getCount(N));

        nNode.setEntry(nn, eFinal);
        nNode.setNode(nn + 1, nFinal);
        if (nFinal != null) {
            nFinal.setParent(nNode);
        }
        if (ncFinal == -1) {
            ncFinal = computeNodeCount(nNode.getNode(nn + 1));
        }
        nNode.setCount(nn + 1, ncFinal);

        nn++;
        nNode.setN(nn);
        // Shrinking n hides slots h and above without clearing them, so entry h can still be read
        // just below.
        node.setN(h);

        // Passes the new right node and the middle entry to the caller; false tells it to place
        // them.
        x[0] = nNode;
        y[0] = node.getEntry(h);
        return false;
    }

	/**
	 * When the root splits, or the tree is empty, a new root is built with the promoted entry
	 * between the old root and the new node. On the first insert x is null and y is e, so the new
	 * root is a leaf with one entry and null children.
	 */
	void insert(Entry e) throws IOException {
		Node[] nodeOut = new Node[1];
		Entry[] entryOut = new Entry[1];
		if (!insertImpl(root, e, nodeOut, entryOut)) {
			Node oldRoot = root;
			root = new Node();
			root.setNode(0, oldRoot);
            if (oldRoot != null) {
                oldRoot.setParent(root);
            }
            root.setCount(0, computeNodeCount(oldRoot));

			root.setEntry(0, entryOut[0]);
			root.setNode(1, nodeOut[0]);
            if (nodeOut[0] != null) {
                nodeOut[0].setParent(root);
            }
            root.setCount(1, computeNodeCount(nodeOut[0]));
			root.setN(1);
			
			in.free();
			ByteBuffer buf = ByteBuffer.allocateDirect(4);
			buf.putInt(root.id);
			buf.flip();
			// The root id goes to header offset 0 so that openImpl finds it after reopening.
			getChannel().write(buf, 0);
		}
	}
	
	/**
	 * start is the position of the subtree's first element; child i covers count..ncount-1 and
	 * entry i sits at ncount. Descending into child i when sindex <= ncount makes the new element
	 * take position sindex and pushes the old one right. For a leaf root with positions 0,1,2 and
	 * sindex 1: i=0 fails and count becomes 1; i=1 matches, and the null child makes the parent
	 * insert at slot 1. sindex equal to the size appends through the last child; anything larger
	 * throws.
	 */
	boolean insertImpl(Node node, int start, int sindex, Entry e, Node[] x, Entry[] y) throws IOException {
		if (node == null) {
			x[0] = null;
			y[0] = e;
			return false;
		}
		int i;
        int count = start;
		for (i = 0; i < node.n; i++) {
			int ncount = count + node.getCount(i);
			if (count <= sindex && sindex <= ncount) {
				return insertImpl(node, count, i, sindex, e, x, y);
			}
			count = ncount + 1;
		}
		if (count <= sindex && sindex <= count + node.getCount(node.n)) {
			return insertImpl(node, count, node.n, sindex, e, x, y);
		}
		throw new RuntimeException("Alert ");
	}

    /**
     * Same as the value-keyed step, but the descent below follows positions instead of
     * comparisons.
     */
    private boolean insertImpl(Node node, int start, int index, int sindex, Entry e, Node[] x, Entry[] y) throws IOException {
        int n;

        if (insertImpl(node.getNode(index), start, sindex, e, x, y)) {
            node.setCount(index, node.getCount(index) + 1);
            return true;
        }
        if ((n = node.getN()) < N) {
            node.moveUp(index, n);
            node.setEntry(index, y[0]);
            node.setNode(index + 1, x[0]);
            if (x[0] != null) {
                x[0].setParent(node);
            }
            node.setN(++n);
            
            node.setCount(index, computeNodeCount(node.getNode(index)));
            node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
            
            return true;
        }
        // node is full: split it and pass the middle entry up
        int i;
        // Same split as the value-keyed variant: 93 entries become 46 left, one promoted and 46
        // right.
        Node nFinal = x[0];
        Entry eFinal = y[0];
        int ncFinal = -1;
        if (index < N) {
            eFinal = node.getEntry(N - 1);
            nFinal = node.getNode(N);
            ncFinal = node.getCount(N);
            node.moveUp(index, N - 1);
            node.setEntry(index, y[0]);
            node.setNode(index + 1, x[0]);
            if (x[0] != null) {
                x[0].setParent(node);
            }
            node.setCount(index, computeNodeCount(node.getNode(index)));
            node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
        } else {
            node.setCount(index, computeNodeCount(node.getNode(index)));
        }

        Node nNode = new Node();
        int h = N / 2;
        int nn = 0;
        for (i = h + 1; i < N; i++) {
            nNode.setEntry(nn, node.getEntry(i));
            nNode.setNode(nn, node.getNode(i));
            if (nNode.getNode(nn) != null) {
                nNode.getNode(nn).setParent(nNode);
            }
            nNode.setCount(nn, node.getCount(i));

            nn++;
        }

        nNode.setNode(nn, node.getNode(N));
        if (nNode.getNode(nn) != null) {
            nNode.getNode(nn).setParent(nNode);
        }
        nNode.setCount(nn, node.getCount(N));

        nNode.setEntry(nn, eFinal);
        nNode.setNode(nn + 1, nFinal);
        if (nFinal != null) {
            nFinal.setParent(nNode);
        }
        if (ncFinal == -1) {
            ncFinal = computeNodeCount(nNode.getNode(nn + 1));
        }
        nNode.setCount(nn + 1, ncFinal);

        nn++;
        nNode.setN(nn);
        node.setN(h);

        x[0] = nNode;
        y[0] = node.getEntry(h);
        return false;
    }

	/**
	 * The entry carries only the row index; its value is loaded through ri and rd when it is first
	 * compared or printed. Root growth matches insert(Entry).
	 */
	private void insert(int sindex, int rowIndex) throws IOException {
		Node[] nodeOut = new Node[1];
		Entry[] entryOut = new Entry[1];
		Entry e = new Entry(rowIndex);
		if (!insertImpl(root, 0, sindex, e, nodeOut, entryOut)) {
			Node oldRoot = root;
			root = new Node();
			root.setNode(0, oldRoot);
            if (oldRoot != null) {
                oldRoot.setParent(root);
            }
			root.setCount(0, computeNodeCount(oldRoot));

			root.setEntry(0, entryOut[0]);
			root.setNode(1, nodeOut[0]);
            if (nodeOut[0] != null) {
                nodeOut[0].setParent(root);
            }
            root.setCount(1, computeNodeCount(nodeOut[0]));
			root.setN(1);

			in.free();
			ByteBuffer buf = ByteBuffer.allocateDirect(4);
			buf.putInt(root.id);
			buf.flip();
			getChannel().write(buf, 0);
		}
	}


	/**
	 * Searches for target in order from position fromIndex and returns the global position of a
	 * match, or -1.
	 */
	protected int indexOfImpl(Node node, int start, Object target, int fromIndex, boolean first) throws IOException {
		if (node == null) {
			return -1;
		}

        int count = start;
        int n = node.getN();
        int i;
		for (i = 0; i < n; i++) {
            int ncount = count + node.getCount(i);
			// Some of child i's positions, and entry i's position ncount, lie at or after
			// fromIndex.
			if (fromIndex < ncount) {
                int cmp = compareEntry(node, i, target);
                if (cmp == 0) {
                    // With first set, an equal entry is returned at once and its left child is not
                    // searched.
                    if (first) {
                        if (eq(target, node.getEntryValue(i))) {
                            return ncount;
                        }
                    }
                }
				// target <= entry i, so matches can sit in child i. When target < entry i nothing
				// further right can match, so the child's result, even -1, is final.
				if (cmp <= 0) {
                    int rval = indexOfImpl(node.getNode(i), count, target, fromIndex, first);
                    if (rval != -1 || cmp < 0) {
                        return rval;
                    }
				}
			}
			count = ncount + 1;
			// Entry i itself qualifies only when its position ncount is at or after fromIndex.
			if (fromIndex < count && eq(target, node.getEntryValue(i))) {
				return ncount;
			}
		}
        // The last child holds values after every entry of this node.
        int ncount = count + node.getCount(n);
		if (fromIndex < ncount) {
			return indexOfImpl(node.getNode(n), count, target, fromIndex, first);
		}
		return -1;
	}

	/**
	 * With values in order, returns the first position at or after fromIndex whose value is
	 * strictly greater than target, or the subtree's end when there is none. For values 1,2,2,3
	 * and target 2, only entry 3 compares less and its null child returns start 3. A null node
	 * returns start, the gap's own position.
	 */
	protected int lastIndexOfImpl(Node node, int start, Object target, int fromIndex) throws IOException {
		if (node == null) {
			return start;
		}

        int count = start;
        int n = node.getN();
        int i;
		for (i = 0; i < n; i++) {
            int ncount = count + node.getCount(i);
			if (fromIndex <= ncount) {
                int cmp = compareEntry(node, i, target);
                if (cmp < 0) {
                    // If fromIndex falls inside child i the search continues there; otherwise
                    // fromIndex is entry i's own position, which is the answer.
                    return fromIndex < ncount ? lastIndexOfImpl(node.getNode(i), count, target, fromIndex) : ncount;
                }
			}
			count = ncount + 1;
		}
        int ncount = count + node.getCount(n);
		if (fromIndex < ncount) {
			return lastIndexOfImpl(node.getNode(n), count, target, fromIndex);
		}
		return ncount;
	}

	/**
	 * Finds the entry at a global position with the same range walk as the positional insert: with
	 * child counts 3 and 2, entry 0 is at position 3 and child 1 covers positions 4 and 5. Returns
	 * null when target is outside the subtree.
	 */
	Entry getEntryImpl(Node node, int start, int target) throws IOException {
		if (node == null) {
			return null;
		}
		int i;
        int count = start;
		for (i = 0; i < node.n; i++) {
            int ncount = count + node.getCount(i);
			if (count <= target && target < ncount) {
                return getEntryImpl(node.getNode(i), count, target);
			}
            count = ncount;
            
            ncount = count + 1;
			if (count <= target && target < ncount) {
				return node.getEntry(i);
			}
            count = ncount;
		}
		if (count <= target && target < count + node.getCount(node.n)) {
            return getEntryImpl(node.getNode(node.n), count, target);
		}
		return null;
	}

	/**
	 * Same walk as getEntryImpl, but returns the node holding the entry and its slot in retval[0],
	 * which is where next() starts.
	 */
	Node getNodeImpl(Node node, int start, int target, int[] retval) throws IOException {
        if (node == null) {
            return null;
        }
        int i;
        int count = start;
        for (i = 0; i < node.n; i++) {
            int ncount = count + node.getCount(i);
            if (count <= target && target < ncount) {
                return getNodeImpl(node.getNode(i), count, target, retval);
            }
            count = ncount;
            
            ncount = count + 1;
            if (count <= target && target < ncount) {
                retval[0] = i;
                return node;
            }
            count = ncount;
        }
        if (count <= target && target < count + node.getCount(node.n)) {
            return getNodeImpl(node.getNode(node.n), count, target, retval);
        }
        return null;
	}


	/**
	 * In-order successor: moves node[0] and index[0] to the next entry and returns it, or null
	 * after the last entry.
	 */
	private Entry next(Node[] node, int[] index) throws IOException {
        if (node[0] == null) {
            return null;
        }
        index[0]++;
        // The child at the new index may exist, so the successor is the leftmost entry of its
        // leftmost leaf.
        if (index[0] <= node[0].n) {
            Node p = node[0];
            int i = index[0];
            Node p1;
            while ((p1 = p.getNode(i)) != null) {
                p = p1;
                i = 0;
            }
            boolean found = p != node[0];
            node[0] = p;
            index[0] = i;
            // After a descent the answer is entry 0 of the leaf. Without one this is a leaf, and
            // index == n means it is used up.
            if (found || index[0] < node[0].n) {
                return node[0].getEntry(index[0]);
            }
        }
        // Climbs by matching block ids rather than object identity, since parents and children may
        // be reloaded as separate objects. Entry i of the parent follows child i; when the node
        // was the last child, the call repeats from (p, p.n) to climb again.
        Node p = node[0].getParent();
        if (p != null) {
            int i;
            Node pn = null;
            for (i = 0; i <= p.n; i++) {
                pn = p.getNode(i);
                if (pn != null && pn.id == node[0].id) {
                    node[0] = p;
                    index[0] = i;
                    if (i < p.n) {
                        return p.getEntry(i);
                    }
                    return next(node, index);
                }
            }
        }
        return null;
	}

	/**
	 * Position lookup from the root, counting from 0.
	 */
	private Entry getEntry(int index) throws IOException {
		return getEntryImpl(root, 0, index);
	}


	/**
	 * Keeps table, rd and ri for later value loads. The entry carries the value it was given, so
	 * the insert can compare it without reading it back. Returns rowIndex unchanged.
	 */
	@Override
	public int insertRow(FSTable table, RowsDataAccessor rd,
			RowsIndexAccessor ri, Row row, int rowIndex, int rows)
			throws IOException {
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		Object val = row.get(scolumn);
		Entry e = new Entry(rowIndex, val);
		insert(e);
		return rowIndex;
	}

	/**
	 * Same as the Row variant, with the value taken from the array.
	 */
	@Override
	public int insertRow(FSTable table, RowsDataAccessor rd,
			RowsIndexAccessor ri, Object[] values, int rowIndex, int rows)
			throws IOException {
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		Object val = values[scolumn];
		Entry e = new Entry(rowIndex, val);
		insert(e);
		return rowIndex;
	}

	public int indexOf(Object target) throws IOException {
		return indexOf(target, 0);
	}

	/**
	 * Returns -1 when no equal value lies at or after fromIndex.
	 */
	public int indexOf(Object target, int fromIndex) throws IOException {
        return indexOfImpl(root, 0, target, fromIndex, false);
	}

	public int lastIndexOf(Object target) throws IOException {
		return lastIndexOf(target, 0);
	}

	/**
	 * Returns the upper-bound position, not -1, when target is absent.
	 */
	public int lastIndexOf(Object target, int fromIndex) throws IOException {
		return lastIndexOfImpl(root, 0, target, fromIndex);
	}
	
	/**
	 * end == 0 returns 0 without searching. Otherwise the result is the first-match position from
	 * start, or -1, and the elapsed time is added to bsearch.
	 */
	@Override
	public int findPosition(FSTable table, RowsDataAccessor rdAccessor,
			RowsIndexAccessor riAccessor, Row row, int start, int end)
			throws IOException {
		if (end == 0) {
			return 0;
		}
		Object val = row.get(scolumn);
		this.table = table;
		this.rd = rdAccessor;
		this.ri = riAccessor;
		long s = System.currentTimeMillis();
		try {
			return indexOfImpl(root, 0, val, start, true);
		} finally {
			long e = System.currentTimeMillis();
			bsearch += e - s;
		}
	}

	/**
	 * end == 0 returns 0; otherwise the result is the upper-bound position from start, and the
	 * time is added to bsearch.
	 */
	@Override
	public int findPositionGT(FSTable table, RowsDataAccessor rd,
			RowsIndexAccessor ri, Object val, int start, int end)
			throws IOException {
		if (end == 0) {
			return 0;
		}
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		long s = System.currentTimeMillis();
		try {
			return lastIndexOfImpl(root, 0, val, start);
		} finally {
			long e = System.currentTimeMillis();
			bsearch += e - s;
		}
	}
	
	
	@Override
	protected long getRowIndexPos(int row) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Maps a sorted position to its row index; a position outside the tree raises IOException.
	 */
	@Override
	public int convertToRow(int srow) throws IOException {
		Entry e = getEntry(srow);
		if (e == null) {
			e = getEntry(srow);
			throw new IOException("Not found " + srow);
		}
		return e.rowIndex;
	}

	/**
	 * Each element is looked up separately, with one root-to-leaf walk per position.
	 */
	@Override
	public int[] convertToRows(int[] srows) throws IOException {
		int[] rval = new int[srows.length];
		for (int i = 0; i < rval.length; i++) {
			rval[i] = convertToRow(srows[i]);
		}
		return rval;
	}

	/**
	 * One descent locates start, and next() then walks successors instead of descending again for
	 * each position. IOException is raised when fewer than len entries follow start.
	 */
	@Override
	public int[] convertToRows(int start, int len) throws IOException {
		int[] rval = new int[len];
		int[] index = new int[1];
		Node[] node = new Node[1];
		node[0] = getNodeImpl(root, 0, start, index);
		if (node[0] == null) {
			throw new IOException("Not found " + start);
		}
		Entry e = node[0].getEntry(index[0]);
		rval[0] = e.rowIndex;
		for (int i = 1; i < len; i++) {
			e = next(node, index);
			if (e == null) {
				throw new IOException("Not found " + (start + i));
			}
			rval[i] = e.rowIndex;
		}
		return rval;
	}

	@Override
	public void flush(int[][] sindex, int rows) throws IOException {
		long s = System.currentTimeMillis();
		try {
			flush1(sindex, rows);
		} finally {
			long e = System.currentTimeMillis();
			flush += e - s;
		}
	}

	/**
	 * Checks that positions 0..rows-1 all exist and that their values never decrease under comp.
	 * Each problem is printed and the result is false; the check runs only once rd has been set.
	 */
	private boolean test(int rows) throws IOException {
		if (rd != null) {
			Entry e = getEntry(0);
			if (e == null) {
				System.out.println("Cannot find index 0");
				StringBuilder sb = new StringBuilder();
				return false;
			} else {
				Object oval = e.getValue();
				boolean error = false;
				for (int i = 1; i < rows; i++) {
					e = getEntry(i);
					if (e == null) {
						System.out.println("Cannot find index " + i);
						error = true;
					} else {
						Object val = e.getValue();
						int cmp = comp(oval, val);
						if (cmp > 0) {
							System.out.println("the index " + (i -1) + " is greater than " + i + " oldvalue=" + oval + " value=" + val);
							error = true;
						}
						oval = val;
					}
				}
				if (error) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each pair is [position, row index], applied in array order; every insert shifts later
	 * positions, so a later pair's position refers to the tree after the earlier inserts. A
	 * RuntimeException, such as a position past the end, prints the tree and is rethrown.
	 */
	private void flush1(int[][] sindex, int rows) throws IOException {
		for (int i = 0; i < sindex.length; i++) {
			try {
				insert(sindex[i][0], sindex[i][1]);
			} catch (RuntimeException e) {
				System.out.println("error in inserting of index " + sindex[i][0] + " i=" + i + " rindex=" + sindex[i][1]);
				StringBuilder sb = new StringBuilder();
				print(sb, root, 0, 0);
				System.out.println("STree " + sb.toString());
				throw e;
			}
		}
	}

	@Override
	public void append(int sindex, int rows) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Indents with single spaces, one per level unit.
	 */
	private void insertTabs(StringBuilder sb, int tab) {
		for (int i = 0; i < tab; i++) {
			sb.append(' ');
		}
	}

	/**
	 * Prints counts, child subtrees, entry positions and row indexes. Values appear only when ri
	 * is set, because Entry.getValue needs it.
	 */
	private void print(StringBuilder sb, Node node, int start, int tab) throws IOException {
		int i;
		sb.append('\n');
		insertTabs(sb, tab);
		sb.append('{');
		if (node == null) {
		} else {
            int count = start;
			sb.append("s=").append(start).append(" n=").append(node.n);
			for (i = 0; i < node.n; i++) {
                int ncount = count + node.getCount(i);                
				sb.append('\n');
				insertTabs(sb, tab + 1);
				sb.append("count[").append(i).append("]=").append(node.getCount(i));
				if (node.getNode(i) != null) {
					sb.append('\n');
					insertTabs(sb, tab + 1);
					sb.append("node[").append(i).append("]");
					print(sb, node.getNode(i), count, tab + 3);
				}
                count = ncount;
                
                ncount = count + 1;
				sb.append('\n');
				insertTabs(sb, tab + 1);
				sb.append("entry[").append(i).append("]={");
				Entry e = node.getEntry(i);
				sb.append("i=").append(count).append(",ro=").append(e.rowIndex);

				if (ri != null) {
					sb.append(",val=").append("" + e.getValue());
				}
				sb.append('}');
                count = ncount;
			}
			sb.append('\n');
			insertTabs(sb, tab + 1);
			sb.append("count[").append(node.n).append("]=").append(node.getCount(node.n));
			if (node.getNode(node.n) != null) {
				sb.append('\n');
				insertTabs(sb, tab + 1);
				sb.append("node[").append(node.n).append("]\n");
				print(sb, node.getNode(node.n), count, tab + 3);
			}
		}
		sb.append('}');
	}

	@Override
	public void init(int rows) throws IOException {
	}

	@Override
	public void add(int rindex) throws IOException {
	}

	/**
	 * Nothing is pending here: every change reaches the file as it is made.
	 */
	@Override
	public void flush() throws IOException {
	}

	// B-tree node stored in one block of the index file
	protected class Node {
		/**
		 * Block id, counted from 1, because 0 in a pointer means no node.
		 */
		private int id;
		private long pos;
		/**
		 * Cached copy of the block's count byte.
		 */
		private int n = 0;
		/**
		 * Weakly held caches; a cleared slot is read again from the block.
		 */
		WeakReference[] nodes = new WeakReference[N + 1];
		WeakReference[] entries = new WeakReference[N];
		/**
		 * Strongly held, loaded on the first getCount call.
		 */
		int[] counts;
        WeakReference parent;

		/**
		 * Takes a block from the free chain, or appends one: with a file of 8 bytes the id is 1,
		 * and with 1032 bytes it is 2.
		 */
		Node() throws IOException {
            boolean newBlock = false;
            if (freeNodeId != 0) {
                // reuse a free block; its parent field holds the next free block id
                id = freeNodeId;
                setId(id);
                in.setPosition(pos + 1);
                // A free block's parent field holds the next free block id.
                int nid = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
                freeNodeId = nid;
                
                in.free();
                ByteBuffer buf = ByteBuffer.allocateDirect(4);
                buf.putInt(freeNodeId);
                buf.flip();
                // The new chain head goes to header offset 4.
                getChannel().write(buf, 4);
                
            } else {
                newBlock = true;
                long size = getChannel().size();
                // The 8-byte header is under 1024, so the size shifted by 10 counts whole blocks
                // and the new one follows them.
                int nid = (int)((size & 0xFFFFFFFFFL) >> 10);
                setId(nid + 1);
            }
			// setN writes only on a change, so -1 forces 0 to be written, replacing any stale
			// count in a reused block.
			n = -1;

			in.free();
			setN(0);
            setParent(null);
			// Zeroing a fresh block makes its child pointers read as none and its counts as 0.
			if (newBlock) {
	            ByteBuffer buf = ByteBuffer.allocateDirect(ZERO_BUFFER.length);
	            buf.put(ZERO_BUFFER);
	            buf.flip();
	            getChannel().write(buf, pos + 4);			
	            in.free();
			}
		}
		
		/**
		 * Reads only n; other fields load on demand, and the parent stays unknown until getParent
		 * reads it.
		 */
		Node(int id) throws IOException {
			setId(id);
			in.setPosition(pos);
			n = in.get();
		}

        /**
         * Also caches the parent, so next() can climb without reading the parent id.
         */
        Node(int id, Node parent) throws IOException {
            setId(id);
            in.setPosition(pos);
            n = in.get();
            this.parent = new WeakReference(new EntryNode(parent));
        }

		private void setId(int id) {
            this.id = id;
			this.pos = BLOCK_START + ((id - 1) << 10);
		}

		int getN() {
			return n;
		}
		
		void setN(int n) throws IOException {
            if (this.n != n) {
                this.n = n;
    			in.free();
    			ByteBuffer buf = ByteBuffer.allocateDirect(1);
    			buf.put((byte) n);
    			buf.flip();
    			getChannel().write(buf, pos);
            }
		}

		/**
		 * Requires table, ri and rd to be set, since the value is read from the row data.
		 */
		Object getEntryValue(int index) throws IOException {
			Entry e = null;
			if (entries[index] != null) {
				e = (Entry) entries[index].get();
			}
			if (e == null) {
				in.setPosition(pos + ENTRY_START + index * 4);
				int rIndex = in.getInt();
				int rdPos = ri.getPosition(rIndex);
				Object val = rd.getValue(table, rdPos, scolumn);
				e = new Entry(rIndex, val);
				entries[index] = new WeakReference(e);
			}
			return e.getValue();
		}

		/**
		 * Returns only the row index; its value is resolved later by Entry.getValue.
		 */
		Entry getEntry(int index) throws IOException {
			Entry e = null;
			if (entries[index] != null) {
				e = (Entry) entries[index].get();
			}
			if (e == null) {
				in.setPosition(pos + ENTRY_START + index * 4);
				int rIndex = in.getInt();
				e = new Entry(rIndex);
				entries[index] = new WeakReference(e);
			}
			return e;
		}

		/**
		 * Writes the row index as 4 bytes in ByteBuffer's default big-endian order.
		 */
		void setEntry(int index, Entry e) throws IOException {
            entries[index] = new WeakReference(e);
			in.free();
			ByteBuffer buf = ByteBuffer.allocate(4);
			buf.putInt(e.rowIndex);
			buf.flip();
			getChannel().write(buf, pos + ENTRY_START + index * 4);
		}

		/**
		 * Child ids are 3 bytes, big-endian, with 0 meaning no child. The EntryNode wrapper lets a
		 * missing child be cached too, because a WeakReference returning null could not be told
		 * apart from a cleared one. A loaded child is given this node as its parent.
		 */
		Node getNode(int index) throws IOException {
			EntryNode node = null;
			if (nodes[index] != null) {
				node = (EntryNode) nodes[index].get();
			}
			if (node == null) {
				in.setPosition(pos + PTR_START + 3 * index);
				int nid = ((in.get() & 0xff) << 16)
						| ((in.get() & 0xff) << 8) | in.get() & 0xff;
				if (nid == 0) {
					node = new EntryNode(null);
				} else {
					node = new EntryNode(new Node(nid, this));
				}
				nodes[index] = new WeakReference(node);
			}
			return node.node;
		}

		void setNode(int index, Node node) throws IOException {
            nodes[index] = new WeakReference(new EntryNode(node));
			in.free();
            int nid = node == null ? 0 : node.id;
			ByteBuffer buf = ByteBuffer.allocateDirect(3);
			buf.put((byte) ((nid >> 16) & 0xff));
			buf.put((byte) ((nid >> 8) & 0xff));
			buf.put((byte) (nid & 0xff));
			buf.flip();
			getChannel().write(buf, pos + PTR_START + 3 * index);
		}

        /**
         * Bytes 1..3 hold the parent id; in a free block the same bytes link to the next free
         * block.
         */
        void setParent(Node node) throws IOException {
            parent = new WeakReference(new EntryNode(node));
            in.free();
            int nid = node == null ? 0 : node.id;
            ByteBuffer buf = ByteBuffer.allocateDirect(3);
            buf.put((byte) ((nid >> 16) & 0xff));
            buf.put((byte) ((nid >> 8) & 0xff));
            buf.put((byte) (nid & 0xff));
            buf.flip();
            getChannel().write(buf, pos + PARENT_START);
        }
        
        /**
         * A reloaded parent is built without its own parent, which it reads from its block when
         * asked.
         */
        Node getParent() throws IOException {
            EntryNode node = null;
            if (parent != null) {
                node = (EntryNode) parent.get();
            }
            if (node == null) {
                in.setPosition(pos + PARENT_START);
                int nid = ((in.get() & 0xff) << 16)
                        | ((in.get() & 0xff) << 8) | in.get() & 0xff;
                if (nid == 0) {
                    node = new EntryNode(null);
                } else {
                    node = new EntryNode(new Node(nid));
                }
                parent = new WeakReference(node);
            }
            return node.node;
        }

		/**
		 * The first call reads the n+1 stored counts; cache slots above n stay 0 until they are
		 * set.
		 */
		int getCount(int index) throws IOException {
			if (counts == null) {
				counts = new int[N + 1];
				in.setPosition(pos + COUNT_START);
				for (int i = 0; i <= n; i++) {
					counts[i] = in.getInt();
				}
			}
			return counts[index];
		}

		/**
		 * The cache changes only when it is loaded, and the stored value is kept either way. The
		 * child's size is then recomputed from its own block and a line is printed when the two
		 * differ; this loads the child.
		 */
		void setCount(int index, int val) throws IOException {
            if (counts != null) {
    			counts[index] = val;
            }
			in.free();
			ByteBuffer out = ByteBuffer.allocateDirect(4);
			out.putInt(val);
			out.flip();
			getChannel().write(out, pos + COUNT_START + index * 4);
			Node node = getNode(index);
			int rval = computeNodeCount(node);
			if (rval != val) {
				System.out.println("wront count " + id + " index=" + index + "count=" + val + " realCount=" + rval);
			}
		}
		
		/**
		 * Shifts entry slots index..m-1 and child and count slots index+1..m up one place, first
		 * in the cache, top down so nothing is overwritten before it is copied, then in the file.
		 * For index 1 and m 3, entries 1,2 move to 2,3 and children 2,3 move to 3,4. Entry slot
		 * index and child slot index+1 keep their old contents until the caller overwrites them.
		 */
		void moveUp(int index, int m) throws IOException {
            if (counts != null) {
                for (int i = m; i > index; i--) {
                    entries[i] = entries[i - 1];
                    nodes[i + 1] = nodes[i];
                    counts[i + 1] = counts[i];
                }
            } else {
                for (int i = m; i > index; i--) {
                    entries[i] = entries[i - 1];
                    nodes[i + 1] = nodes[i];
                }
            }
            int len = m - index;
            if (len > 0) {
                in.free();
                moveUp(ENTRY_START + index * 4, len * 4, 4);
                moveUp(PTR_START + (index + 1) * 3, len * 3, 3);
                moveUp(COUNT_START + (index + 1) * 4, len * 4, 4);
            }
		}

        /**
         * Reads len bytes at off and writes them pad bytes later; the whole range is copied into
         * the buffer first, so the overlap does no harm.
         */
        private void moveUp(int off, int len, int pad) throws IOException {
            ByteBuffer buf = ByteBuffer.allocateDirect(len);
            FileChannel channel = getChannel();
            channel.read(buf, pos + off);
            buf.flip();
            channel.write(buf, pos + off + pad);
        }

	}

	/**
	 * Wrapper that lets a weak cache hold a null node.
	 */
	private static class EntryNode {
		private final Node node;
		EntryNode(Node node) {
			this.node = node;
		}
	}

	/**
	 * Wrapper that lets a weak cache hold a null column value.
	 */
	private static class EntryVal {
		private final Object value;
		EntryVal(Object value) {
			this.value = value;
		}
	}

	/**
	 * A row index with its column value held weakly.
	 */
	private class Entry {
		private int rowIndex;
		private WeakReference value;

		Entry(int rowIndex) {
			this.rowIndex = rowIndex;
		}

		Entry(int rowIndex, Object value) {
			this.rowIndex = rowIndex;
			this.value = new WeakReference(new EntryVal(value));
		}

		/**
		 * When the value was never given or has been cleared, it is read again through ri and rd,
		 * which must have been set.
		 */
		Object getValue() throws IOException {
			EntryVal rval = null;
			if (value != null) {
				rval = (EntryVal) value.get();
			}
			if (rval == null) {
				int rdPos = ri.getPosition(rowIndex);
				Object val = rd.getValue(table, rdPos, scolumn);
				rval = new EntryVal(val);
				value = new WeakReference(rval);
			}
			return rval.value;
		}
	}
}
