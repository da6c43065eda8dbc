/*
 * Keeps a secondary index on one column as a counted B-tree stored in a file of fixed 1024-byte
 * blocks after an 8-byte header that holds the root block id and the head of a free-block list.
 * Each node stores row indexes, not values, plus the number of entries under each child, so an
 * entry's place in sorted order comes from summing counts down the path. Values are fetched lazily
 * from the table through the row accessors last handed to insertRow or findPosition, and Node
 * objects cache their children, entries and parent through weak references. Single rows go in
 * through insertRow, batches of precomputed positions through flush(int[][], int), and lookups by
 * position or value walk the same counts.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.utl.TreeMapIntInt;

/**
 * File structure
 * <pre>
 * rootNodeId      32bits=[1, size/1024]
 * freeNodeId      32bits
 * 
 * NodeList (BLOCK_SIZE bytes per node)
 * 
 * n       8bits
 * pNodeId 24bits=[1, size/1024]
 * 
 * nodeId[0] 24bits=[1, size/1024]
 * count[0]  32bits
 * rindex[0] 32bits
 * 
 * nodeId[1] 24bits=[1, size/1024]
 * count[1]  32bits
 * rindex[1] 32bits
 * 
 * ...
 * 
 * nodeId[n] 24bits=[1, size/1024]
 * count[n]  32bits
 * </pre>
*/
public class SIndexAccessorNIOBTree2 extends IndexNIOAccessor implements SIndexAccessor
{
	private final static int BLOCK_SIZE = 1024;//BLOCK SIZE
	/**
	 * The 8 header bytes hold the root block id at offset 0 and the first free block id at offset
	 * 4.
	 */
	private final static int BLOCK_START = 8;//Bytes to skip before the first block
	private final static int PARENT_START = 1; //offset of parent node id
	private final static int ITEM_START = PARENT_START + 3;
	/**
	 * An item is 11 bytes: a 3-byte child block id at 0, a 4-byte subtree entry count at 3 and a
	 * 4-byte row index at 7; the last item of a node stops after its count.
	 */
	private final static int PTR_OFF = 0; //offet of node pointer
	private final static int COUNT_OFF = PTR_OFF + 3;
	private final static int ENTRY_OFF = COUNT_OFF + 4;
	private final static int ITEM_SIZE = ENTRY_OFF + 4;
	/**
	 * (1024 - 1 - 3) / 11 = 92 entries and 93 children per node, so a full node fills 4 + 92*11 +
	 * 7 = 1023 of the 1024 bytes.
	 */
	private final static int N = (BLOCK_SIZE - PARENT_START - 3)/(ITEM_SIZE);
	private final static byte[] ZERO_BUFFER = new byte[BLOCK_SIZE];
	private final static int[] COUNTS = new int[N+1];
	private final int scolumn; //sindex column
	/**
	 * Both timers accumulate milliseconds and are printed on each batch flush.
	 */
	private long bsearch = 0;
	private long flush = 0;
	private int rootBlockId = 0;
	private TreeMapIntInt elementsInSubBlock;
	/**
	 * table, rd and ri are set by insertRow and the findPosition methods; Entry.getValue reads
	 * through them, so a value lookup needs one of those calls first.
	 */
	private FSTable table;//table to index
	private RowsDataAccessor rd;
	private RowsIndexAccessor ri;
	private Node root; //root node
	/**
	 * Zero means no freed block; otherwise each free block keeps the next free id in its 3
	 * parent-id bytes.
	 */
	private int freeNodeId = 0;
	/**
	 * One direct buffer reused for every channel write; it exists only after openImpl runs.
	 */
	private ByteBuffer buf;

	/**
	 * Constructor
	 * @param dir the directory
	 * @param table table that contain the indexes
	 * @param scolumn the column to index
	 */
	public SIndexAccessorNIOBTree2(File dir, FSTable table, int scolumn)
	{
		super(new File(dir, table.getSIndex(scolumn)));
		this.scolumn = scolumn;
	}

	/**
	 * A file no larger than the header is treated as empty, leaving root null and freeNodeId zero
	 * until the first insert writes them.
	 */
	protected void openImpl() throws IOException
	{
		super.openImpl();
		buf = ByteBuffer.allocateDirect(BLOCK_SIZE);
		if (getChannel().size() > BLOCK_START)
		{
			in.setPosition(0);
			int nid = in.getInt();
			// A stored root id of 0 marks an empty tree.
			if (nid != 0)
				root = new Node(nid, null);
			freeNodeId = in.getInt();
		}
	}

	@SuppressWarnings("unchecked")
	private int comp(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return o1 == o2 ? 0 : o1 == null ? 1 : -1;
		if (o1 instanceof Comparable)
			return ((Comparable) o1).compareTo(o2);
		return 1;
	}

	/**
	 * Compares the row's indexed column with the value stored at data position pos.
	 */
	private int compRow(FSTable table, RowsDataAccessor rd, int pos, Row row) throws IOException
	{
		Object val = rd.getValue(table, pos, this.scolumn);
		return comp(row.get(this.scolumn), val);
	}

	protected boolean eq(Object e1, Object e2)
	{
		return (e1 == null && e2 == null) || (e1 != null && e1.equals(e2));
	}

	private int compareEntry(Node node, int index, Object val) throws IOException
	{
		Object rval = node.getEntryValue(index);
		return comp(val, rval);
	}

	/**
	 * Block ids start at 1, so id 2 maps to (2 - 1) * 1024 + 8 = 1032.
	 */
	private int convertBlockIdToPos(int id)
	{
		return (id - 1) * BLOCK_SIZE + BLOCK_START;
	}

	/**
	 * Upper-bound binary search: returns the first entry index whose value is strictly greater, so
	 * equal values are passed on the right. For entries 10,20,20,30 and value 20, m=1 and m=2 move
	 * s up, m=3 moves e down, giving 3.
	 */
	protected int searchNodeGT(Node node, Entry entry) throws IOException
	{
		if (node == null)
			return 0;
		int n = node.getN();
		if (n == 0)
			return 0;
		Object val = entry.getValue();
		int s = 0;
		int e = n - 1;
		for (; s <= e; )
		{
			int m = (s + e) >> 1;
			int cmp = compareEntry(node, m, val);
			if (cmp >= 0)
				s = m + 1;
			else//(cmp<0)
				e = m - 1;
		}
		return s;
	}

	/**
	 * Returns the index of an equal entry if one is hit, otherwise the insertion point.
	 */
	private int searchNode(Node node, Entry entry) throws IOException
	{
		if (node == null)
			return 0;
		int n = node.getN();
		if (n == 0)
			return 0;
		Object val = entry.getValue();
		int s = 0;
		int e = n - 1;
		for (; s <= e; )
		{
			int m = (s + e) >> 1;
			int cmp = compareEntry(node, m, val);
			if (cmp > 0)
				s = m + 1;
			else if (cmp >= 0)
				return m;
			else//(cmp<0)
				e = m - 1;
		}
		return s;
	}

	/**
	 * A subtree's size is its own n entries plus every child count; n=2 with child counts 3,0,4
	 * gives 9. Zero for null or empty nodes.
	 */
	private int computeNodeCount(Node node) throws IOException
	{
		if (node == null)
			return 0;
		int n = node.getN();
		if (n == 0)
			return 0;
		int count = n;
		for (int i = 0; i <= n; i++)
		{
			count += node.getCount(i);
		}
		return count;
	}

	/**
	 * Returns true when the subtree absorbed the entry; false means the caller must place
	 * median[0] with right[0] as its right neighbour. A null node hands the entry itself up as
	 * median with no right node.
	 */
	protected boolean insertImpl(Node node, Entry e, Node[] right, Entry[] median) throws IOException
	{
		if (node == null)
		{
			right[0] = null;
			median[0] = e;
			return false;
		}
		int index = searchNodeGT(node, e);
		return insertImpl(node, index, e, right, median);
	}

	/**
	 * Recurses into the chosen child first, then places whatever the child pushed up into this
	 * node, splitting it when full.
	 */
	private boolean insertImpl(Node node, int index, Entry e, Node[] right, Entry[] median) throws IOException
	{
		// Exactly one entry was added below, so the child count grows by one.
		if (insertImpl(node.getNode(index), e, right, median))
		{
			node.setCount(index, node.getCount(index) + 1);
			node.flush();
			return true;
		}
		int n;
		// Room left: shift slots from index upward and insert the pushed-up entry with its right
		// child after it.
		if ((n = node.getN()) < N)
		{
			node.moveUp(index, n);
			node.setEntry(index, median[0]);
			node.setNode(index + 1, right[0]);
			if (right[0] != null)
				right[0].setParent(node);
			n++;
			node.setN(n);
			// Both neighbouring counts are recomputed because the old child at index was split
			// into two nodes.
			node.setCount(index, computeNodeCount(node.getNode(index)));
			node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
			node.flush();
			return true;
		}
		Node nFinal = right[0];
		Entry eFinal = median[0];
		int ncFinal = -1;

		// Full node: the last entry and last child are saved before moveUp overwrites them, so the
		// node holds N entries after insertion and the extra pair is carried into the new right
		// node.
		if (index < N)
		{
			eFinal = node.getEntry(N - 1);
			nFinal = node.getNode(N);
			ncFinal = node.getCount(N);
			node.moveUp(index, N - 1);
			node.setEntry(index, median[0]);
			node.setNode(index + 1, right[0]);
			if (right[0] != null)
				right[0].setParent(node);
			node.setCount(index, computeNodeCount(node.getNode(index)));
			node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
		}
		else
		{
			// Index N means the pushed-up pair is itself the extra pair, and only the split
			// child's count changes.
			node.setCount(index, computeNodeCount(node.getNode(index)));
		}
		//split node
		Node nNode = new Node();
		// With N=92, h=46: the left keeps entries 0..45, entry 46 goes up as median, and the new
		// node takes 47..91 plus eFinal, 46 entries, so 46+1+46 covers all 93.
		int h = N / 2;
		int nn = 0;
		for (int i = h + 1; i < N; i++)
		{
			nNode.setEntry(nn, node.getEntry(i));
			nNode.setNode(nn, node.getNode(i));
			if (nNode.getNode(nn) != null)
				nNode.getNode(nn).setParent(nNode);
			nNode.setCount(nn, node.getCount(i));
			nn++;
		}
		nNode.setNode(nn, node.getNode(N));
		if (nNode.getNode(nn) != null)
			nNode.getNode(nn).setParent(nNode);
		nNode.setCount(nn, node.getCount(N));
		nNode.setEntry(nn, eFinal);
		nNode.setNode(nn + 1, nFinal);
		if (nFinal != null)
			nFinal.setParent(nNode);
		// -1 marks that nFinal is the freshly split right node, whose count must be computed
		// rather than copied.
		if (ncFinal == -1)
			ncFinal = computeNodeCount(nNode.getNode(nn + 1));
		nNode.setCount(nn + 1, ncFinal);
		nn++;
		nNode.setN(nn);

		right[0] = nNode;
		median[0] = node.getEntry(h);

		node.setN(h);
		node.flush();
		nNode.flush();
		return false;
	}

	/**
	 * A false return grows the tree by one level. On an empty tree the new root gets the entry
	 * with two null children and counts 0.
	 */
	protected void insert(Entry e) throws IOException
	{
		Node[] right = new Node[1];
		Entry[] median = new Entry[1];
		if (!insertImpl(root, e, right, median))
		{
			Node oldRoot = root;
			root = new Node();
			root.setNode(0, oldRoot);
			if (oldRoot != null)
				oldRoot.setParent(root);
			root.setCount(0, computeNodeCount(oldRoot));
			root.setEntry(0, median[0]);
			root.setNode(1, right[0]);
			if (right[0] != null)
				right[0].setParent(root);
			root.setCount(1, computeNodeCount(right[0]));
			root.setN(1);
			root.flush();
			buf.clear();
			// The new root id goes into header offset 0 so openImpl finds it next time.
			buf.putInt(root.id);
			buf.flip();
			getChannel().write(buf, 0);
		}
	}

	/**
	 * Batch insert: sindex rows are pairs of target position and row index, consumed in order
	 * through the cursor pindex[0]; start is the position of the first entry in this subtree.
	 * Returns true when the subtree took what it could without splitting, false when median[0] and
	 * right[0] must be placed by the caller.
	 */
	protected boolean insertImpl(Node node, int start, int[][] sindex, int[] pindex, Node[] right, Entry[] median) throws IOException
	{
		if (node == null)
		{
			right[0] = null;
			median[0] = new Entry(sindex[pindex[0]][1]);
			pindex[0]++;
			return false;
		}
		// A zero first child count is taken as a leaf.
		if (node.getCount(0) == 0)
		{
			boolean flushNode = false;
			int pos = sindex[pindex[0]][0] - start;
			// A target beyond the end of this leaf means the positions are out of step with the
			// tree.
			if (pos > node.n)
				throw new RuntimeException("Alert ");
			int oldpindex = pindex[0];
			// Each pending position inside [start, start + n] goes directly into the leaf; the
			// range grows by one per insert, so consecutive positions keep fitting until the leaf
			// is full.
			while (node.n < N && pindex[0] < sindex.length && start <= sindex[pindex[0]][0] && sindex[pindex[0]][0] <= start + node.n)
			{
				int index = sindex[pindex[0]][0] - start;
				node.moveUp(index, node.n);
				node.setEntry(index, new Entry(sindex[pindex[0]][1]));
				node.setNode(index + 1, null);
				node.setN(node.n + 1);
				node.setCount(index, 0);
				node.setCount(index + 1, 0);
				pindex[0]++;
				flushNode = true;
			}
			// Either the batch is exhausted or the next position lies outside this leaf.
			if (pindex[0] == sindex.length || node.n < N)
			{
				node.flush();
				return true;
			}
			//----- start split
			int n1 = N;
			int max = N + N + 1;
			// Counts how many further pending positions still land in this full leaf, up to 2N+1;
			// n1 starts at N.
			for (int i = pindex[0]; i < sindex.length && n1 < max && start <= sindex[i][0] && sindex[i][0] <= start + n1; i++, n1++)
			{
			}
			// No further position belongs here, so no split is needed.
			if (n1 == N)
			{
				if (oldpindex < pindex[0])
					node.flush();
				return true;//finish, push up is unnecessary; 
			}
			//----- continue push, testing if overload
			if (n1 < N + N / 2)
			{
				//partial overoload
				if (oldpindex < pindex[0])
					node.flush();
				// Fewer than N/2 extra items: let the ordinary split path place just the next
				// item, pushing up a median and a new right node.
				int index = sindex[pindex[0]][0] - start;
				return insertImpl(node, start, index, sindex, pindex, right, median);
			}
			//full overload
			right[0] = new Node();
			median[0] = null;
			for (int i = N; i < n1; i++)
			{
				int index = sindex[pindex[0]][0] - start;
				Entry e = new Entry(sindex[pindex[0]][1]);
				pindex[0]++;
				// Positions past N fall in the right leaf, shifted down by N+1 to local indexes.
				if (index > N)
				{
					index = index - N - 1;
					right[0].moveUp(index, right[0].n);
					right[0].setEntry(index, e);
					right[0].setNode(index + 1, null);
					right[0].setN(right[0].n + 1);
					right[0].setCount(index, 0);
					right[0].setCount(index + 1, 0);
				}
				else if (index == N)
				{
					// The item at position N becomes the median; an earlier median moves to the
					// front of the right leaf to keep order.
					if (median[0] != null)
					{
						right[0].moveUp(0, right[0].n);
						right[0].setEntry(0, median[0]);
						right[0].setNode(1, null);
						right[0].setN(right[0].n + 1);
						right[0].setCount(0, 0);
						right[0].setCount(1, 0);
					}
					median[0] = e;
				}
				else // index < N, median is among [0,N-1], split node has to be changed
				{
					// The item lands inside this leaf, so the last entry is bumped out as the new
					// median and the previous median moves into the right leaf.
					flushNode = true;

					if (median[0] != null)
					{
						right[0].moveUp(0, right[0].n);
						right[0].setEntry(0, median[0]);
						right[0].setNode(1, null);
						right[0].setN(right[0].n + 1);
						right[0].setCount(0, 0);
						right[0].setCount(1, 0);
					}
					median[0] = node.getEntry(N - 1);
					node.moveUp(index, N - 1);
					node.setEntry(index, e);
					node.setNode(index + 1, null);
					node.setCount(index, 0);
					node.setCount(index + 1, 0);
				}
			}

			if (flushNode)
				node.flush();
			right[0].flush();
			return false;
		}
		// Internal node: child i covers positions count..count+count[i], inclusive at the end
		// because inserting there means just before entry i.
		int count = start;
		for (int i = 0; i < node.n; i++)
		{
			if (pindex[0] >= sindex.length)
				return true;
			int ncount = count + node.getCount(i);
			if (count <= sindex[pindex[0]][0] && sindex[pindex[0]][0] <= ncount)
			{
				// After a successful descent the child count changed, so the same child is tried
				// again for the next position; a false return is passed up at once.
				if (!insertImpl(node, count, i, sindex, pindex, right, median))
				{
					return false;
				}
				//step back in nodes
				i--;
			}
			else
				count = ncount + 1;
		}
		// Positions after the last entry go to the last child.
		if (pindex[0] < sindex.length && (count <= sindex[pindex[0]][0] && sindex[pindex[0]][0] <= (count + node.getCount(node.n))))
		{
			return insertImpl(node, count, node.n, sindex, pindex, right, median);
		}
		return true;
	}

	/**
	 * Same placement and split as the single-entry variant, except the child count is recomputed
	 * since several entries may have been added below.
	 */
	private boolean insertImpl(Node node, int start, int index, int[][] sindex, int[] pindex, Node[] right, Entry[] median) throws IOException
	{
		if (insertImpl(node.getNode(index), start, sindex, pindex, right, median))
		{
			node.setCount(index, computeNodeCount(node.getNode(index)));
			node.flush();
			return true;
		}
		int n;
		if ((n = node.getN()) < N)
		{
			node.moveUp(index, n);
			node.setEntry(index, median[0]);
			node.setNode(index + 1, right[0]);
			if (right[0] != null)
				right[0].setParent(node);
			n++;
			node.setN(n);
			node.setCount(index, computeNodeCount(node.getNode(index)));
			node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
			node.flush();
			return true;
		}
		Node nFinal = right[0];
		Entry eFinal = median[0];
		int ncFinal = -1;

		if (index < N)
		{
			eFinal = node.getEntry(N - 1);
			nFinal = node.getNode(N);
			ncFinal = node.getCount(N);
			node.moveUp(index, N - 1);
			node.setEntry(index, median[0]);
			node.setNode(index + 1, right[0]);
			if (right[0] != null)
				right[0].setParent(node);
			node.setCount(index, computeNodeCount(node.getNode(index)));
			node.setCount(index + 1, computeNodeCount(node.getNode(index + 1)));
		}
		else
		{
			node.setCount(index, computeNodeCount(node.getNode(index)));
		}
		//split node
		Node nNode = new Node();
		int h = N / 2;
		int nn = 0;
		for (int i = h + 1; i < N; i++)
		{
			nNode.setEntry(nn, node.getEntry(i));
			nNode.setNode(nn, node.getNode(i));
			if (nNode.getNode(nn) != null)
				nNode.getNode(nn).setParent(nNode);
			nNode.setCount(nn, node.getCount(i));
			nn++;
		}
		nNode.setNode(nn, node.getNode(N));
		if (nNode.getNode(nn) != null)
			nNode.getNode(nn).setParent(nNode);
		nNode.setCount(nn, node.getCount(N));
		nNode.setEntry(nn, eFinal);
		nNode.setNode(nn + 1, nFinal);
		if (nFinal != null)
			nFinal.setParent(nNode);
		if (ncFinal == -1)
			ncFinal = computeNodeCount(nNode.getNode(nn + 1));
		nNode.setCount(nn + 1, ncFinal);
		nn++;
		nNode.setN(nn);

		right[0] = nNode;
		median[0] = node.getEntry(h);

		node.setN(h);
		nNode.flush();
		node.flush();
		return false;
	}

	/**
	 * Same root growth as insert(Entry), for one batch pass.
	 */
	private void insert(int[][] sindex, int[] pindex) throws IOException
	{
		Node[] right = new Node[1];
		Entry[] median = new Entry[1];
		if (!insertImpl(root, 0, sindex, pindex, right, median))
		{
			Node oldRoot = root;
			root = new Node();
			root.setNode(0, oldRoot);
			if (oldRoot != null)
				oldRoot.setParent(root);
			root.setCount(0, computeNodeCount(oldRoot));
			root.setEntry(0, median[0]);
			root.setNode(1, right[0]);
			if (right[0] != null)
				right[0].setParent(root);
			root.setCount(1, computeNodeCount(right[0]));
			root.setN(1);
			root.flush();
			buf.clear();
			buf.putInt(root.id);
			buf.flip();
			getChannel().write(buf, 0);
		}
	}

	/**
	 * Finds the position of an entry equal to target at or after fromIndex, or -1. Entry i sits at
	 * ncount, after the count[i] positions of child i. With first set, an equal entry whose
	 * position passes fromIndex is returned without searching its left child.
	 */
	protected int indexOfImpl(Node node, int start, Object target, int fromIndex, boolean first) throws IOException
	{
		if (node == null)
			return -1;
		int rval;
		int cmp;
		int count = start;
		int n = node.getN();
		for (int i = 0; i < n; i++)
		{
			int ncount = count + node.getCount(i);
			if (fromIndex < ncount)
			{
				cmp = compareEntry(node, i, target);
				// cmp is target against entry i; a negative cmp means nothing further right can
				// match.
				if (first && cmp == 0 && eq(target, node.getEntryValue(i)))
					return ncount;
				if (cmp <= 0)
				{
					rval = indexOfImpl(node.getNode(i), count, target, fromIndex, first);
					if (rval != -1 || cmp < 0)
						return rval;
				}
			}
			count = ncount + 1;
			// The entry itself is checked once the child has been passed.
			if (fromIndex < count && eq(target, node.getEntryValue(i)))
				return count - 1;
		}
		int ncount = count + node.getCount(n);
		if (fromIndex < ncount)
			return indexOfImpl(node.getNode(n), count, target, fromIndex, first);
		return -1;
	}

	/**
	 * Returns the position just after the last entry not greater than target, searching from
	 * fromIndex; a null node returns its start. For a leaf 10,20,30 and target 20 the search stops
	 * at index 2, giving 2.
	 */
	protected int lastIndexOfImpl(Node node, int start, Object target, int fromIndex) throws IOException
	{
		if (node == null)
			return start;
		int n = node.getN();
		int s = -1;
		int count = start;
		for (int i = 0; i < n; i++)
		{
			int ncount = count + node.getCount(i);
			if (fromIndex <= ncount)
			{
				s = i;
				break;
			}
			count = ncount + 1;
		}
		// fromIndex lies past every entry child range, so the last child decides, or the end
		// position is returned outright.
		if (s == -1)
		{
			int ncount = count + node.getCount(n);
			if (fromIndex >= ncount)
				return ncount;
			s = n;
		}
		// Upper-bound search from the first relevant slot; the loop after it then adds each
		// skipped child count plus one for its entry.
		int s1 = s;
		int cmp = 1;
		int e = n - 1;
		for (; s <= e; )
		{
			int m = (s + e) >> 1;
			cmp = compareEntry(node, m, target);
			if (cmp >= 0)
				s = m + 1;
			else if (cmp < 0)
				e = m - 1;
		}
		for (int i = s1; i < s; i++)
		{
			count = count + node.getCount(i) + 1;
		}
		return lastIndexOfImpl(node.getNode(s), count, target, fromIndex);
	}

	/**
	 * Child i holds positions [count, count + count[i]) and entry i sits at count + count[i]. With
	 * child counts 3 and 2, target 3 is entry 0 and target 4 is the first entry of child 1.
	 */
	protected Entry getEntryImpl(Node node, int start, int target) throws IOException
	{
		if (node == null)
			return null;
		int count = start;
		for (int i = 0; i < node.n; i++)
		{
			int ncount = count + node.getCount(i);
			if (count <= target && target < ncount)
				return getEntryImpl(node.getNode(i), count, target);
			count = ncount;
			ncount = count + 1;
			if (count <= target && target < ncount)
				return node.getEntry(i);
			count = ncount;
		}
		if (count <= target && target < count + node.getCount(node.n))
			return getEntryImpl(node.getNode(node.n), count, target);
		return null;
	}

	/**
	 * Same walk as getEntryImpl but returns the holding node and stores the entry slot in
	 * retval[0].
	 */
	protected Node getNodeImpl(Node node, int start, int target, int[] retval) throws IOException
	{
		if (node == null)
			return null;
		int count = start;
		for (int i = 0; i < node.n; i++)
		{
			int ncount = count + node.getCount(i);
			if (count <= target && target < ncount)
				return getNodeImpl(node.getNode(i), count, target, retval);
			count = ncount;
			ncount = count + 1;
			if (count <= target && target < ncount)
			{
				retval[0] = i;
				return node;
			}
			count = ncount;
		}
		if (count <= target && target < count + node.getCount(node.n))
			return getNodeImpl(node.getNode(node.n), count, target, retval);
		return null;
	}

	/**
	 * Advances cur[0]/index[0] to the in-order successor and returns its entry, or null at the
	 * end.
	 */
	private Entry next(Node[] cur, int[] index) throws IOException
	{
		if (cur[0] == null)
			return null;
		index[0]++;
		if (index[0] <= cur[0].n)
		{
			Node p = cur[0];
			int i = index[0];
			// Descends to the leftmost leaf of the child after the last visited entry; that leaf's
			// first entry is next.
			for (Node p1; (p1 = p.getNode(i)) != null; p = p1, i = 0)
				;
			boolean found = p != cur[0];
			cur[0] = p;
			index[0] = i;
			if (found || index[0] < cur[0].n)
			{
				return cur[0].getEntry(index[0]);
			}
		}
		//find next 
		Node p = cur[0].getParent();
		if (p != null)
		{
			Node pn = null;
			for (int i = 0; i <= p.n; i++)
			{
				if ((pn = p.getNode(i)) != null && pn.id == cur[0].id)
				{
					cur[0] = p;
					index[0] = i;
					if (i < p.n)
						return p.getEntry(i);
					return next(cur, index);
				}
			}
		}
		return null;
	}

	private Entry getEntry(int index) throws IOException
	{
		return getEntryImpl(root, 0, index);
	}

	/**
	 * Inserts one entry carrying the row index and its column value, and returns rowIndex
	 * unchanged.
	 */
	public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int rowIndex, int wrows) throws IOException
	{
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		Object val = row.get(this.scolumn);
		Entry e = new Entry(rowIndex, val);
		insert(e);
		return rowIndex;
	}

	public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rowIndex, int wrows) throws IOException
	{
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		Object val = values[this.scolumn];
		Entry e = new Entry(rowIndex, val);
		insert(e);
		return rowIndex;
	}

	public int indexOf(Object target) throws IOException
	{
		return indexOf(target, 0);
	}

	public int indexOf(Object target, int fromIndex) throws IOException
	{
		return indexOfImpl(root, 0, target, fromIndex, false);
	}

	public int lastIndexOf(Object target) throws IOException
	{
		return lastIndexOf(target, 0);
	}

	public int lastIndexOf(Object target, int fromIndex) throws IOException
	{
		return lastIndexOfImpl(root, 0, target, fromIndex);
	}

	/**
	 * Looks up an entry equal to the row's column value starting at position start; end 0 means an
	 * empty range and returns 0.
	 */
	public int findPosition(FSTable table, RowsDataAccessor rdAccessor, RowsIndexAccessor riAccessor, Row row, int start, int end) throws IOException
	{
		if (end == 0)
			return 0;
		Object val = row.get(this.scolumn);
		this.table = table;
		this.rd = rdAccessor;
		this.ri = riAccessor;
		long s = System.currentTimeMillis();
		try
		{
			return indexOfImpl(root, 0, val, start, true);
		}
		finally
		{
			long e = System.currentTimeMillis();
			bsearch += e - s;
		}
	}

	/**
	 * Returns the position after the last entry not greater than val, starting from start.
	 */
	public int findPositionGT(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object val, int start, int end) throws IOException
	{
		if (end == 0)
			return 0;
		this.table = table;
		this.rd = rd;
		this.ri = ri;
		long s = System.currentTimeMillis();
		try
		{
			return lastIndexOfImpl(root, 0, val, start);
		}
		finally
		{
			long e = System.currentTimeMillis();
			bsearch += e - s;
		}
	}

	protected long getRowIndexPos(int row)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Maps a sorted position to its row index, failing with IOException when the position is
	 * outside the tree.
	 */
	public int convertToRow(int srow) throws IOException
	{
		Entry e = getEntry(srow);
		if (e == null)
		{
			e = getEntry(srow);
			throw new IOException("Not found " + srow);
		}
		return e.rowIndex;
	}

	public int[] convertToRows(int[] srows) throws IOException
	{
		int[] rval = new int[srows.length];
		for (int i = 0; i < rval.length; i++)
		{
			rval[i] = convertToRow(srows[i]);
		}
		return rval;
	}

	/**
	 * Locates the first position, then walks successors with next for the rest of the run, failing
	 * if the tree ends first.
	 */
	public int[] convertToRows(int start, int len) throws IOException
	{
		int[] rval = new int[len];
		int[] index = new int[1];
		Node[] node = new Node[1];
		node[0] = getNodeImpl(root, 0, start, index);
		if (node[0] == null)
			throw new IOException("Not found " + start);
		Entry e = node[0].getEntry(index[0]);
		rval[0] = e.rowIndex;
		for (int i = 1; i < len; i++)
		{
			e = next(node, index);
			if (e == null)
				throw new IOException("Not found " + (start + i));
			rval[i] = e.rowIndex;
		}
		return rval;
	}

	/**
	 * Times the batch insert and prints the accumulated search and flush timings.
	 */
	public void flush(int[][] sindex, int rows) throws IOException
	{
		long s = System.currentTimeMillis();
		try
		{
			flush1(sindex, rows);
		}
		finally
		{
			long e = System.currentTimeMillis();
			flush += e - s;
			System.out.println("bsearch = " + bsearch + "ms     flush=" + flush + "ms");
		}
	}

	/**
	 * Checks that positions 0..rows-1 all exist and their values never decrease, printing each
	 * mismatch; skipped when no data accessor has been set.
	 */
	private boolean test(int rows) throws IOException
	{
		if (rd != null)
		{
			Entry e = getEntry(0);
			if (e == null)
			{
				System.out.println("Cannot find index 0");
				StringBuffer sb = new StringBuffer();
				return false;
			}
			Object oval = e.getValue();
			boolean error = false;
			for (int i = 1; i < rows; i++)
			{
				e = getEntry(i);
				if (e == null)
				{
					System.out.println("Cannot find index " + i);
					error = true;
				}
				else
				{
					Object val = e.getValue();
					int cmp = comp(oval, val);
					if (cmp > 0)
					{
						System.out.println("the index " + (i - 1) + " is greater than " + i + " oldvalue=" + oval + " value=" + val);
						error = true;
					}
					oval = val;
				}
			}
			return !error;
		}
		return true;
	}

	/**
	 * Repeats batch passes until every sindex row is consumed; a pass that consumes nothing raises
	 * an error, and any RuntimeException prints the cursor and a tree dump before being rethrown.
	 */
	private void flush1(int[][] sindex, int rows) throws IOException
	{
		int[] pindex = { 0 };
		while (pindex[0] < sindex.length)
		{
			try
			{
				int oldpindex = pindex[0];
				insert(sindex, pindex);
				//no progress means the batch could not be inserted
				if (oldpindex == pindex[0])
					throw new RuntimeException("Allert");
			}
			catch (RuntimeException e)
			{
				System.out.println("i=" + pindex[0]);
				if (pindex[0] < sindex.length)
					System.out.println("error in inserting of index " + sindex[pindex[0]][0] + " i=" + pindex[0] + " rindex=" + sindex[pindex[0]][1]);
				StringBuffer sb = new StringBuffer();
				print(sb, root, 0, 0);
				System.out.println("STree " + sb.toString());
				throw e;
			}
		}
	}

	private void insertTabs(StringBuffer sb, int tab)
	{
		for (int i = 0; i < tab; i++)
			sb.append(' ');
	}

	/**
	 * Dumps nodes recursively with their start positions, counts and entries; values are printed
	 * only once ri is set.
	 */
	private void print(StringBuffer sb, Node node, int start, int tab) throws IOException
	{
		{
			sb.append('\n');
			insertTabs(sb, tab);
			sb.append('{');
			if (node != null)
			{
				int count = start;
				sb.append("s=").append(start).append(" n=").append(node.n);
				for (int i = 0; i < node.n; i++)
				{
					int ncount = count + node.getCount(i);
					sb.append('\n');
					insertTabs(sb, tab + 1);
					sb.append("count[").append(i).append("]=").append(node.getCount(i));
					if (node.getNode(i) != null)
					{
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
					if (ri != null)
						sb.append(",val=").append("" + e.getValue());
					sb.append('}');
					count = ncount;
				}
				sb.append('\n');
				insertTabs(sb, tab + 1);
				sb.append("count[").append(node.n).append("]=").append(node.getCount(node.n));
				if (node.getNode(node.n) != null)
				{
					sb.append('\n');
					insertTabs(sb, tab + 1);
					sb.append("node[").append(node.n).append("]\n");
					print(sb, node.getNode(node.n), count, tab + 3);
				}
			}
			sb.append('}');
		}
	}

	public void append(int sindex, int rows) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * init, add and flush do nothing here.
	 */
	public void init(int rows) throws IOException
	{
	}

	public void add(int rindex) throws IOException
	{
	}

	public void flush() throws IOException
	{
	}

	/**
	 * One tree block: n entries, n+1 child ids and counts, and a parent id. Strong arrays filled
	 * by prepare hold pending changes until flush writes the block; weak caches survive flushes as
	 * long as the collector keeps them.
	 */
	protected class Node
	{
		private int id;
		private long pos;
		private int n = 0;
		/**
		 * Weak caches of children and entries, loaded slot by slot on demand.
		 */
		WeakReference nodes[] = new WeakReference[N + 1];
		WeakReference entries[] = new WeakReference[N];
		/**
		 * Counts are loaded once and kept in memory after flush.
		 */
		int counts[];
		WeakReference parent;
		/**
		 * Strong copies pinned from prepare until flush; setters require them.
		 */
		EntryNode fNodes[];
		Entry fEntries[];
		EntryNode fParent;

		/**
		 * Allocates a block, reusing the head of the free list if there is one, and zeroes it on
		 * disk.
		 */
		Node() throws IOException
		{
			boolean newBlock = false;
			if (freeNodeId != 0)
			{
				id = freeNodeId;
				setId(id);
				//get new freeNodeId
				in.setPosition(pos + 1);
				// The next free id is read from the reused block's parent-id bytes and written to
				// header offset 4.
				int nid = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | in.get() & 0xff;
				freeNodeId = nid;
				in.free();
				buf.clear();
				buf.putInt(freeNodeId);
				buf.flip();
				getChannel().write(buf, 4);
			}
			else
			{
				newBlock = true;
				long size = getChannel().size();
				// Blocks follow an 8-byte header, so size >> 10 counts whole blocks: size 8 gives
				// id 1 at pos 8, size 1032 gives id 2 at pos 1032.
				int nid = (int) ((size & 0xfffffffffL) >> 10);
				setId(nid + 1);
			}
			n = 0;
			in.free();
			buf.clear();
			buf.put(ZERO_BUFFER);
			buf.flip();
			getChannel().write(buf, pos);
		}

		/**
		 * Reads only n; everything else loads lazily.
		 */
		Node(int id) throws IOException
		{
			setId(id);
			in.setPosition(pos);
			n = in.get();
		}

		/**
		 * Also records the parent it was reached from.
		 */
		Node(int id, Node parent) throws IOException
		{
			setId(id);
			in.setPosition(pos);
			n = in.get();
			this.parent = new WeakReference(new EntryNode(parent));
		}

		/**
		 * Block id 1 starts right after the 8-byte header.
		 */
		private void setId(int id)
		{
			this.id = id;
			pos = BLOCK_START + (id - 1) * BLOCK_SIZE;
		}

		/**
		 * Loads only the row index; the value is fetched later by Entry.getValue.
		 */
		private Entry loadEntry(int index) throws IOException
		{
			Entry e = null;
			if (this.entries[index] == null || (e = (Entry) this.entries[index].get()) == null)
			{
				in.setPosition(pos + ITEM_START + index * ITEM_SIZE + ENTRY_OFF);
				int rIndex = in.getInt();
				e = new Entry(rIndex);
				this.entries[index] = new WeakReference(e);
			}
			return e;
		}

		/**
		 * A stored id of 0 is cached as an EntryNode holding null, so a missing child is not read
		 * again.
		 */
		private EntryNode loadNode(int index) throws IOException
		{
			EntryNode node = null;
			if (this.nodes[index] == null || (node = (EntryNode) this.nodes[index].get()) == null)
			{
				in.setPosition(pos + ITEM_START + index * ITEM_SIZE + PTR_OFF);
				int nid = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | in.get() & 0xff;
				if (nid == 0)
					node = new EntryNode(null);
				else
				{
					node = new EntryNode(new Node(nid, this));
				}
				this.nodes[index] = new WeakReference(node);
			}
			return node;
		}

		private EntryNode loadParent() throws IOException
		{
			EntryNode node = null;
			if (this.parent == null || (node = (EntryNode) this.parent.get()) == null)
			{
				in.setPosition(pos + PARENT_START);
				int nid = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | in.get() & 0xff;
				if (nid == 0)
					node = new EntryNode(null);
				else
				{
					node = new EntryNode(new Node(nid));
				}
				this.parent = new WeakReference(node);
			}
			return node;
		}

		private int loadCount(int index) throws IOException
		{
			in.setPosition(pos + ITEM_START + index * ITEM_SIZE + COUNT_OFF);
			return in.getInt();
		}

		/**
		 * Loads every slot from 0 to the current n into the strong arrays so a later flush can
		 * rewrite the whole block; callers must run it before changing n.
		 */
		private void prepare() throws IOException
		{
			if (fParent == null)
			{
				fParent = loadParent();
			}
			boolean lcounts = this.counts == null;
			boolean lnodes = this.fNodes == null;
			boolean lentries = this.fEntries == null;
			if (lnodes || lcounts || lentries)
			{
				if (lnodes)
					this.fNodes = new EntryNode[N + 1];
				if (lcounts)
					this.counts = new int[N + 1];
				if (lentries)
					this.fEntries = new Entry[N];
				for (int i = 0; i < n; i++)
				{
					if (lnodes)
						this.fNodes[i] = loadNode(i);
					if (lcounts)
						this.counts[i] = loadCount(i);
					if (lentries)
						this.fEntries[i] = loadEntry(i);
				}
				if (lnodes)
					this.fNodes[n] = loadNode(n);
				if (lcounts)
					this.counts[n] = loadCount(n);
			}
		}

		int getN()
		{
			return n;
		}

		/**
		 * prepare runs before n changes so slots are loaded up to the old count.
		 */
		void setN(int n) throws IOException
		{
			if (this.n != n)
			{
				prepare();
				this.n = n;
			}
		}

		Object getEntryValue(int index) throws IOException
		{
			Entry e = fEntries != null ? fEntries[index] : loadEntry(index);
			return e.getValue();
		}

		Entry getEntry(int index) throws IOException
		{
			return fEntries != null ? fEntries[index] : loadEntry(index);
		}

		void setEntry(int index, Entry e) throws IOException
		{
			prepare();
			fEntries[index] = e;
			entries[index] = new WeakReference(e);
		}

		Node getNode(int index) throws IOException
		{
			EntryNode node = fNodes != null ? fNodes[index] : loadNode(index);
			return node.node;
		}

		void setNode(int index, Node node) throws IOException
		{
			prepare();
			fNodes[index] = new EntryNode(node);
			nodes[index] = new WeakReference(fNodes[index]);
		}

		Node getParent() throws IOException
		{
			EntryNode node = fParent != null ? fParent : loadParent();
			return node.node;
		}

		/**
		 * A prepared node keeps the new parent in memory for flush; otherwise the 3-byte parent id
		 * is written to disk at once.
		 */
		void setParent(Node node) throws IOException
		{
			if (fParent != null)
			{
				this.fParent = new EntryNode(node);
				this.parent = new WeakReference(fParent);
			}
			else
			{
				this.parent = new WeakReference(new EntryNode(node));
				in.free();
				int nid = node == null ? 0 : node.id;
				buf.clear();
				buf.put((byte) (nid >> 16 & 0xff));
				buf.put((byte) (nid >> 8 & 0xff));
				buf.put((byte) (nid & 0xff));
				buf.flip();
				getChannel().write(buf, pos + PARENT_START);
			}
		}

		/**
		 * Loads all n+1 counts on first use.
		 */
		int getCount(int index) throws IOException
		{
			if (this.counts == null)
			{
				this.counts = new int[N + 1];
				for (int i = 0; i <= n; i++)
					this.counts[i] = loadCount(i);
			}
			return this.counts[index];
		}

		void setCount(int index, int val) throws IOException
		{
			prepare();
			counts[index] = val;
		}

		/**
		 * Shifts entries index..m-1 up one slot and child and count slots index+1..m up one;
		 * moveUp(1,3) moves entry 2 to 3, entry 1 to 2, child 3 to 4 and child 2 to 3.
		 */
		void moveUp(int index, int m) throws IOException
		{
			prepare();
			for (int i = m; i > index; i--)
			{
				entries[i] = entries[i - 1];
				nodes[i + 1] = nodes[i];
				counts[i + 1] = counts[i];
				fEntries[i] = fEntries[i - 1];
				fNodes[i + 1] = fNodes[i];
			}
		}

		private void saveNode(ByteBuffer buf, Node node) throws IOException
		{
			int nid = node == null ? 0 : node.id;
			buf.put((byte) (nid >> 16 & 0xff));
			buf.put((byte) (nid >> 8 & 0xff));
			buf.put((byte) (nid & 0xff));
		}

		/**
		 * Rewrites n, parent, items and final child from the strong arrays, so prepare must have
		 * run since the last flush.
		 */
		private void flush() throws IOException
		{
			in.free();
			buf.clear();
			buf.put((byte) n);
			saveNode(buf, fParent.node);
			for (int i = 0; i < n; i++)
			{
				saveNode(buf, fNodes[i].node);
				buf.putInt(counts[i]);
				buf.putInt(fEntries[i].rowIndex);
			}
			saveNode(buf, fNodes[n].node);
			buf.putInt(counts[n]);
			buf.flip();
			getChannel().write(buf, pos);
			// Dropping the strong arrays leaves only the weak caches and counts.
			fNodes = null;
			fEntries = null;
			fParent = null;
		}
	}

	/**
	 * Wraps a possibly null child so a weak reference can cache a missing child as well as a
	 * present one.
	 */
	private static class EntryNode
	{
		private final Node node;

		EntryNode(Node node)
		{
			this.node = node;
		}
	}

	/**
	 * Wraps a column value so a null value can be cached too.
	 */
	private static class EntryVal
	{
		private final Object value;

		EntryVal(Object value)
		{
			this.value = value;
		}
	}

	/**
	 * A row index with a weakly cached column value.
	 */
	private class Entry
	{
		private int rowIndex;
		private WeakReference value;

		Entry(int rowIndex)
		{
			this.rowIndex = rowIndex;
		}

		Entry(int rowIndex, Object value)
		{
			this.rowIndex = rowIndex;
			this.value = new WeakReference(new EntryVal(value));
		}

		/**
		 * Reloads the value through the row-index and data accessors whenever the cached one has
		 * been collected.
		 */
		Object getValue() throws IOException
		{
			EntryVal rval = null;
			if (value == null || (rval = (EntryVal) value.get()) == null)
			{
				int rdPos = ri.getPosition(rowIndex);
				Object val = rd.getValue(table, rdPos, scolumn);
				rval = new EntryVal(val);
				value = new WeakReference(rval);
			}
			return rval.value;
		}
	}
}
