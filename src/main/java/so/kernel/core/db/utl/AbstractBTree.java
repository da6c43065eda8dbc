/*
 * Keeps entries in a B-tree whose nodes record, for each child, how many positions that child's
 * subtree covers, so entries can be found by position as well as by comparison. An entry's size
 * comes from countInEntry, so one entry can span several positions, and a block entry can be split
 * by divide when a new entry falls inside it. Insertion descends by comparison, splits full nodes
 * on the way back up and grows a new root when needed. Deletion swaps an inner entry with its
 * predecessor, removes it at a leaf, then repairs underfull nodes by borrowing or merging,
 * recomputing counts on the way up. Every insert, successful delete and clear bumps modCount, so
 * iterators fail on their next call and SubTree views re-find their cached bounds.
 */
package so.kernel.core.db.utl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * B树(<tt>B-Tree</tt>)实现。
 * <p>
 * 
 * 此BTree中的节点保存子树的元素统计信息，可以按位置访问元素：
 * <li>getEntry(int index) <li>indexOf(Entry e) <br>
 * <p>
 * 
 * <code>subBTree</code>、<code>headBTree</code>和<code>tailBTree</code>都返回基于原来的BTree的只读视图。<br>
 * 视图不支持<code>clear</code>方法。
 * <p>
 * 所有保存在此BTree中的元素必需实现<tt>Entry</tt>。
 * <p>
 * 
 * 当BTree结构发生变化之后，<tt>Iterator</tt>将进入无效状态。<br>
 * <tt>Iterator</tt>的方法<code>remove</code>不被支持。
 * <p>
 * 
 * <strong>注意:</strong>此实现不是同步的。
 * <p>
 * 
 * @see Entry
 */
public abstract class AbstractBTree implements BTree
{
    /**
     * Result codes of the delete helpers. SUCCESS means the entry was removed and the node still
     * holds enough entries; FAIL means no matching entry was found in that subtree; UNDERFLOW
     * means the entry was removed but the node fell below its minimum, so the caller must repair
     * it.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = 1;
    private static final int UNDERFLOW = 2;
    // 表示节点中保存元素的上限
    private final int N;
    /**
     * Null when the tree is empty; insert creates it, and delete replaces it with its first child
     * once it has no entries left.
     */
    protected Node root = null;

    /**
     * Change counter incremented by insert, a successful delete and clear. EntryIterator and
     * SubTree copy it and later compare for equality to detect structural changes, so the starting
     * value only serves as a baseline.
     */
    private int modCount = Integer.MIN_VALUE;

    /**
     * 
     * 创建一个B树，参数为树内节点的元素上限数
     * @param N 元素上限数必需大于1
     */
    protected AbstractBTree(int N)
    {

        // With N at least 2, a split leaves N/2 ≥ 1 entries in each half plus a median to push up;
        // for example, N = 2 keeps one entry, moves one up and gives one to the new node.
        if (N <= 1)
        {
            throw new IllegalArgumentException("N > 1. Now N=" + N);
        }

        this.N = N;
    }

    /**
     * 比较。当返回的整数小于0时，表示entry1 <tt>less</tt> entry2。返回0时相等。大于0时表示 entry1 <tt>greater</tt>
     * entry2。
     */
    protected abstract int compareEntry(Node node, Entry entry1, Entry entry2);

    /**
     * Block entries are positioned with searchNode rather than searchNodeGT during insertion, and
     * a new entry that compares equal to a block just left of its slot makes that block be
     * divided.
     */
    protected abstract boolean isBlock(Entry e);

    /**
     * Number of positions an entry occupies. All position arithmetic (nodesCount, getEntryImpl,
     * indexOfImpl, iterator counts) sums these values, so an entry of size 3 covers three
     * consecutive indexes.
     */
    protected abstract int countInEntry(Entry e);

    /**
     * insertImpl uses the result only when it has exactly two pieces: the first replaces the
     * block, the second is inserted after it, and e is then placed between them.
     */
    protected abstract Entry[] divide(Entry entry, Entry e);

    /**
     * entry[0..n-1] hold the sorted entries, nodes[0..n] the children (all null in a leaf), and
     * nodesCount[i] the total positions under nodes[i]. Capacity is N entries and N+1 children.
     */
    protected class Node
    {
        /**
         * Back link followed by next, previous and the iterator's climb; it is reset whenever a
         * split, borrow or merge moves a child to another node.
         */
        private Node parent;
        private int n = 0;
        private Node[] nodes = new Node[N + 1];
        /**
         * Kept in step by insert and delete so that positional lookups can skip whole subtrees
         * without walking them.
         */
        private int[] nodesCount = new int[N + 1];
        private Entry[] entry = new Entry[N];

        /**
         * Tests identity (==), not equals, and looks only at the used slots.
         */
        protected boolean contains(Entry e)
        {
            for (int i = 0; i < n; i++)
            {
                if (entry[i] == e)
                {
                    return true;
                }
            }

            return false;
        }
    }

    private void incModCount()
    {
        ++modCount;
    }

    /**
     * 在root中，寻找第一个大于e的元素的位置。
     * 
     * <pre>
     *                   |              NODE                |
     *                   | N1 || E1 || N2 || E2 || N3 || E3 |
     * </pre>
     * 
     * @param root
     * @param e
     * @return 第一个大于e的元素的位置，没有时为root.n。
     */
    protected int searchNodeGT(Node root, Entry e)
    {
        if (root == null)
        {
            return 0;
        }
        int i;

        // Loops while e ≥ entry[i]. With entries 10, 20, 20, 30 and e = 20 it stops at 3, after
        // the equal ones, so equal non-block entries are inserted after existing ones.
        for (i = 0; i < root.n && (compareEntry(root, e, root.entry[i]) >= 0); i++)
        {
            ;
        }

        return i;
    }

    /**
     * 在root中，寻找第一个大于或是等于e的元素的位置。
     * 
     * <pre>
     *                   |              NODE                |
     *                   | N1 || E1 || N2 || E2 || N3 || E3 |
     * </pre>
     * 
     * @param root
     * @param e
     * @return 第一个大于或是等于e的元素的位置，没有时为root.n。
     */
    protected int searchNode(Node root, Entry e)
    {
        if (root == null)
        {
            return 0;
        }
        int i;

        // Stops at the first entry not less than e. With entries 10, 20, 20, 30 and e = 20 it
        // returns 1, the first equal one, which is where delete starts its equal run.
        for (i = 0; i < root.n && (compareEntry(root, e, root.entry[i]) > 0); i++)
        {
            ;
        }

        return i;
    }

    /**
     * 测试两个元素是否相等。
     * 
     * @param e1
     * @param e2
     * @return 相等时为true。
     */
    protected boolean eq(Entry e1, Entry e2)
    {
        // compareEntry only orders entries; this test decides which of several equally ordered
        // entries delete and indexOf are actually looking for.
        return e1.equals(e2);
    }

    /**
     * Total positions under a node, from its cached child counts plus the sizes of its own
     * entries, so the children's nodesCount values must already be current. Example: child counts
     * 3, 0, 4 and entries of size 1 and 2 give 3+1+0+2+4 = 10. Null or empty nodes count 0.
     */
    protected int computeNodeCount(Node root)
    {
        if (root == null || root.n == 0)
        {
            return 0;
        }
        int count = 0;

        for (int i = 0; i < root.n; i++)
        {
            count += root.nodesCount[i];
            count += countInEntry(root.entry[i]);
        }

        count += root.nodesCount[root.n];

        return count;
    }

    /**
     * 返回root中位置index之后的下一个元素。
     * 
     * @param root
     * @param index
     * @return 下一个元素，没有时为null。
     */
    private Entry next(Node root, int index)
    {
        // Within the node it descends into child index+1 and follows first children down to a
        // leaf. Past the last entry it finds root's slot j in its parent and continues from there
        // with next(parent, j).
        int i = index + 1;

        // index + 1 beyond n leaves no slot to examine.
        if (i > root.n)
        {
            return null;
        }

        if (i < root.n)
        {
            Node p = root;

            while ((p.nodes[i] != null))
            {
                p = p.nodes[i];
                i = 0;
            }

            return p.entry[i];
        }
        else
        {
            if (root.parent != null)
            {
                for (int j = 0; j <= root.parent.n; j++)
                {

                    if (root.parent.nodes[j] == root)
                    {

                        return next(root.parent, j);
                    }
                }
            }
        }

        return null;

    }

    private boolean isInBlock(Entry target, Node root, int index)
    {
        // Matches only a block that compares equal to target and whose following entry, as found
        // by next, does not also compare equal, so the last of several equal blocks is the one
        // chosen.
        if (isBlock(root.entry[index]) && compareEntry(root, target, root.entry[index]) == 0)
        {
            Entry e = next(root, index);

            if (e != null && compareEntry(root, target, e) == 0)
                return false;
            return true;
        }

        return false;
    }

    /**
     * 递归地把元素插入到以root为根的子树中。
     * 
     * @param root 树的根节点。
     * @param e 需要插入的元素。
     * @param x 节点分裂时，返回新分配的节点。
     * @param y 节点分裂时，返回需要插入到上层的元素。
     * @return 插入完成时为true，需要在上层插入x和y时为false。
     */
    protected boolean insertImpl(Node root, Entry e, Node[] x, Entry[] y)
    {
        // An empty subtree cannot hold e itself, so it hands e upward with no right child and the
        // parent stores it as a new entry.
        if (root == null)
        {
            x[0] = null;
            y[0] = e;

            return false;
        }
        else
        {
            // Blocks are placed before equal entries and other entries after them, so a non-block
            // entry that equals a block lands directly after it, at index - 1.
            int index = isBlock(e) ? searchNode(root, e) : searchNodeGT(root, e);

            if (index > 0 && isInBlock(e, root, index - 1))
            {
                // The block at index - 1 is divided around e: the first piece replaces it in place
                // and the second is inserted at index.
                Entry[] holes = divide(root.entry[index - 1], e);

                if (holes != null && holes.length == 2)
                {
                    root.entry[index - 1] = holes[0];

                    // If inserting the second piece splits this node, x and y already hold the new
                    // right node and median for the caller, so e goes into whichever half now
                    // contains slot index, using fresh x1/y1 arrays.
                    if (!insertImpl(root, index, holes[1], x, y))
                    {
                        Node[] x1 = new Node[1];
                        Entry[] y1 = new Entry[1];

                        // After a split root keeps h entries and the median was slot h, so a slot
                        // past the median maps to index - h - 1 in the new right node. Example
                        // with N = 4: h = 2 and index 4 maps to slot 1.
                        if (index > root.n)
                        {
                            if (!insertImpl(x[0], index - root.n - 1, e, x1, y1))
                            {
                                // Either half has room after the split, so a second split here
                                // means the tree is inconsistent; the tree is printed and an
                                // exception raised.
                                System.out.println("dump" + toString());
                                throw new RuntimeException("Assert");
                            }
                        }
                        else
                        {
                            if (!insertImpl(root, index, e, x1, y1))
                            {
                                System.out.println("dump" + toString());
                                throw new RuntimeException("Assert");
                            }
                        }

                        // Reports the split caused by the second piece to the caller, even though
                        // e itself went in without one.
                        return false;
                    }

                }

            }

            // The normal path, also taken after the second piece went in without a split.
            return insertImpl(root, index, e, x, y);
        }
    }

    /**
     * Inserts e into child index, then absorbs any split of that child by making y[0] the entry at
     * index and x[0] the child at index+1. Returns true if this node had room; otherwise it splits
     * this node and returns false with its own right node and median in x and y.
     */
    private boolean insertImpl(Node root, int index, Entry e, Node[] x, Entry[] y)
    {
        // 先插入到子树中，成功时只需更新计数
        if (insertImpl(root.nodes[index], e, x, y))
        {
            // Nothing changed below this child, so its count grows by e's size alone.
            root.nodesCount[index] += countInEntry(e);

            return true;
        }

        // At this point y and x hold the entry and right sibling handed up by the child; for a
        // leaf these are e and null.
        if (root.n < N)
        {
            // 如果当前根结点的内容小于上限，插入到当前树的index位置
            for (int i = root.n; i > index; i--)
            {
                root.entry[i] = root.entry[i - 1];
                root.nodes[i + 1] = root.nodes[i];
                root.nodesCount[i + 1] = root.nodesCount[i];
            }

            root.entry[index] = y[0];
            root.nodes[index + 1] = x[0];

            if (x[0] != null)
            {
                x[0].parent = root;
            }

            root.n++;
            // Both counts are recomputed because the split child's positions are now divided
            // between slots index and index+1.
            root.nodesCount[index] = computeNodeCount(root.nodes[index]);
            root.nodesCount[index + 1] = computeNodeCount(root.nodes[index + 1]);

            return true;
        }
        else
        {
            // 当前根节点已满，将节点分割开。插入到相应的位置。
            Node nFinal = x[0];
            // Conceptually the node now holds N+1 entries. The entry that does not fit (eFinal),
            // with its child nFinal and count ncFinal, is set aside and later appended to the new
            // right node.
            Entry eFinal = y[0];
            int ncFinal = -1;

            // When the new entry goes before the end, the old last entry and last child are pushed
            // out. When index equals N, the new entry and node are the overflow themselves, and
            // their count stays -1 until it is computed below.
            if (index < N)
            {
                eFinal = root.entry[N - 1];
                nFinal = root.nodes[N];
                ncFinal = root.nodesCount[N];

                for (int i = N - 1; i > index; i--)
                {
                    root.entry[i] = root.entry[i - 1];
                    root.nodes[i + 1] = root.nodes[i];
                    root.nodesCount[i + 1] = root.nodesCount[i];
                }

                root.entry[index] = y[0];
                root.nodes[index + 1] = x[0];

                if (x[0] != null)
                {
                    x[0].parent = root;
                }

                root.nodesCount[index] = computeNodeCount(root.nodes[index]);
                root.nodesCount[index + 1] = computeNodeCount(root.nodes[index + 1]);
            }
            else
            {
                // Child N is the one that split, so its count shrinks to what stayed in it.
                root.nodesCount[index] = computeNodeCount(root.nodes[index]);
            }

            // move half elements to new node
            // 将一半元素移动到新的子节点中
            Node nNode = new Node();
            // Entries 0..h-1 stay, entry h moves up, and entries h+1..N-1 plus the overflow form
            // the new node. Example with N = 4: h = 2, so of five logical entries two stay, one
            // goes up and two move right.
            int h = N / 2;

            for (int i = h + 1; i < N; i++)
            {
                nNode.entry[nNode.n] = root.entry[i];
                nNode.nodes[nNode.n] = root.nodes[i];

                if (nNode.nodes[nNode.n] != null)
                {
                    nNode.nodes[nNode.n].parent = nNode;
                }

                nNode.nodesCount[nNode.n] = root.nodesCount[i];
                nNode.n++;
            }

            // 最后一个子节点移入新节点
            nNode.nodes[nNode.n] = root.nodes[N];

            if (nNode.nodes[nNode.n] != null)
            {
                nNode.nodes[nNode.n].parent = nNode;
            }

            nNode.nodesCount[nNode.n] = root.nodesCount[N];

            // 追加被挤出的最后元素和子节点
            nNode.entry[nNode.n] = eFinal;
            nNode.nodes[nNode.n + 1] = nFinal;

            if (nFinal != null)
            {
                nNode.nodes[nNode.n + 1].parent = nNode;
            }

            nNode.nodesCount[nNode.n + 1] = ncFinal;

            nNode.n++;

            // 当没有计算孩子的节点个数,计算写入
            if (nNode.nodesCount[nNode.n] == -1)
            {
                nNode.nodesCount[nNode.n] = computeNodeCount(nNode.nodes[nNode.n]);
            }

            // The median at slot h is still read after n drops to h, since it no longer belongs to
            // this node; higher slots keep old references outside the used range.
            root.n = h;

            // 分裂出的新节点和中间元素通过x, y交给上层插入。
            x[0] = nNode;
            y[0] = root.entry[root.n];

            // 返回false表示发生了分裂。
            return false;
        }
    }

    /**
     * 插入元素。
     * 
     * @param e
     *            new added element.
     */
    protected void insert(Entry e)
    {
        // Counted before the insert, so iterators and views see a change whatever path the insert
        // takes.
        incModCount();
        Node[] a = new Node[1];
        Entry[] b = new Entry[1];

        // A false result also comes from an empty tree, where b[0] is e and a[0] is null, giving a
        // one-entry root with no children.
        if (!insertImpl(root, e, a, b))
        {
            // 根节点产生分割的时候，产生新的根节点。
            Node oldRoot = root;
            root = new Node();
            root.nodes[0] = oldRoot;

            if (root.nodes[0] != null)
                root.nodes[0].parent = root;
            // Both children of the new root are complete subtrees, so their counts are taken whole
            // with computeNodeCount.
            root.nodesCount[0] = computeNodeCount(root.nodes[0]);
            root.entry[0] = b[0];
            root.nodes[1] = a[0];

            if (root.nodes[0] != null)
                root.nodes[1].parent = root;
            root.nodesCount[1] = computeNodeCount(root.nodes[1]);
            root.n = 1;
        }
    }

    /**
     * 在叶子结点中删除元素
     * @param root
     * @param e
     * @param index
     * @return SUCCESS, FAIL 或 UNDERFLOW
     */
    private int deleteLeafImpl(Node root, Entry e, int index)
    {
        // Non-root nodes must keep at least N/2 entries, for example 2 when N is 4 or 5.
        int minN = N / 2;

        // Several entries may compare equal, and only the one equal by eq is removed, so the scan
        // walks the equal run starting at the first entry not less than e.
        while ((index < root.n) && compareEntry(root, e, root.entry[index]) == 0)
        {
            if (eq(e, root.entry[index]))
            {
                // A leaf has only null children, so shifting nodes and nodesCount just keeps the
                // empty slots aligned.
                for (int i = index + 1; i < root.n; i++)
                {
                    root.entry[i - 1] = root.entry[i];
                    root.nodes[i - 1] = root.nodes[i];
                    root.nodesCount[i - 1] = root.nodesCount[i];
                }

                root.nodes[root.n] = null;
                root.nodesCount[root.n] = 0;

                root.n--;

                // 根结点的最小元素个数为1
                minN = (root == this.root) ? 1 : minN;

                // A root leaf left with no entries reports UNDERFLOW, which makes delete replace
                // the root with its null first child.
                return root.n >= minN ? SUCCESS : UNDERFLOW;
            }

            index++;
        }

        // Reached when no entry in the equal run is eq to e, or when there is no equal run.
        return FAIL;
    }

    /**
     * 当root的第index个子结点的元素个数少于N/2时的处理：先从左兄弟结点借，再从右兄弟结点借，都不行时进行合并。
     * 
     * @param root
     *            当前根结点。
     * @param index
     *            当前节点id
     * @return 处理后root的元素个数不足时为UNDERFLOW，否则为SUCCESS。
     */
    private int fixUnderflow(Node root, int index)
    {
        // Called after child index lost an entry and fell below N/2. A sibling can lend an entry
        // only if it has more than N/2.
        int minN = N / 2;

        // Borrow from the left sibling: the separator moves down to the front of the child, the
        // sibling's last entry replaces the separator, and the sibling's last child becomes the
        // child's first.
        if (index > 0 && root.nodes[index - 1].n > minN)
        {
            // borrow left
            int p = index - 1;
            Node nodeL = root.nodes[p];
            Node nodeR = root.nodes[p + 1];
            // Makes room at slot 0 by shifting the child's entries and children one place right,
            // starting with the extra child slot.
            nodeR.nodes[nodeR.n + 1] = nodeR.nodes[nodeR.n];
            nodeR.nodesCount[nodeR.n + 1] = nodeR.nodesCount[nodeR.n];

            for (int i = nodeR.n; 0 < i; i--)
            {
                nodeR.entry[i] = nodeR.entry[i - 1];
                nodeR.nodes[i] = nodeR.nodes[i - 1];
                nodeR.nodesCount[i] = nodeR.nodesCount[i - 1];
            }

            nodeR.entry[0] = root.entry[p];
            nodeR.nodes[0] = nodeL.nodes[nodeL.n];
            if (nodeR.nodes[0] != null)
                nodeR.nodes[0].parent = nodeR;
            nodeR.nodesCount[0] = nodeL.nodesCount[nodeL.n];
            root.entry[p] = nodeL.entry[nodeL.n - 1];
            nodeL.n--;
            nodeR.n++;

            // Both siblings changed size, so both counts are recomputed from their contents.
            root.nodesCount[p] = computeNodeCount(nodeL);
            root.nodesCount[p + 1] = computeNodeCount(nodeR);

            return SUCCESS;
        }
        else if (index < root.n && root.nodes[index + 1].n > minN)
        {
            // borrow right
            int p = index;
            Node nodeL = root.nodes[p];
            Node nodeR = root.nodes[p + 1];
            nodeL.entry[nodeL.n] = root.entry[p];
            nodeL.nodes[nodeL.n + 1] = nodeR.nodes[0];
            if (nodeL.nodes[nodeL.n + 1] != null)
                nodeL.nodes[nodeL.n + 1].parent = nodeL;
            nodeL.nodesCount[nodeL.n + 1] = nodeR.nodesCount[0];

            root.entry[p] = nodeR.entry[0];

            for (int i = 1; i < nodeR.n; i++)
            {
                nodeR.entry[i - 1] = nodeR.entry[i];
                nodeR.nodes[i - 1] = nodeR.nodes[i];
                nodeR.nodesCount[i - 1] = nodeR.nodesCount[i];
            }

            // Moves the last child down one slot; the shift loop above stops before it.
            nodeR.nodes[nodeR.n - 1] = nodeR.nodes[nodeR.n];
            nodeR.nodesCount[nodeR.n - 1] = nodeR.nodesCount[nodeR.n];
            nodeL.n++;
            nodeR.n--;

            root.nodesCount[p] = computeNodeCount(nodeL);
            root.nodesCount[p + 1] = computeNodeCount(nodeR);

            return SUCCESS;
        }
        else
        {
            // fusion left and right; the last child has no right sibling, so it merges into its
            // left one
            int p = (index < root.n) ? index : index - 1;
            // The merge always fits: the underfull child has N/2 - 1 entries and its sibling at
            // most N/2, so with the separator they make at most N. Example with N = 4: 1 + 2 + 1 =
            // 4.
            Node left = root.nodes[p];
            Node right = root.nodes[p + 1];
            left.entry[left.n] = root.entry[p];

            for (int i = 0; i < right.n; i++)
            {
                left.entry[left.n + i + 1] = right.entry[i];
                left.nodes[left.n + i + 1] = right.nodes[i];
                if (left.nodes[left.n + i + 1] != null)
                    left.nodes[left.n + i + 1].parent = left;
                left.nodesCount[left.n + i + 1] = right.nodesCount[i];
            }

            left.nodes[left.n + right.n + 1] = right.nodes[right.n];
            if (left.nodes[left.n + right.n + 1] != null)
                left.nodes[left.n + right.n + 1].parent = left;
            left.nodesCount[left.n + right.n + 1] = right.nodesCount[right.n];
            left.n += right.n + 1;

            // Removes separator p and child p+1 from this node; child p keeps the merged content.
            for (int i = p + 1; i < root.n; i++)
            {
                root.entry[i - 1] = root.entry[i];
                root.nodes[i] = root.nodes[i + 1];
                root.nodesCount[i] = root.nodesCount[i + 1];
            }

            root.n--;
            // Only slot p needs a new count; the shifted slots kept their own values.
            root.nodesCount[p] = computeNodeCount(root.nodes[p]);

            // If this node is the root and its last separator went into the merge, n becomes 0,
            // and UNDERFLOW makes delete promote the merged child to be the new root.
            minN = (root == this.root) ? 1 : minN;

            return root.n >= minN ? SUCCESS : UNDERFLOW;
        }
    }

    /**
     * 在以root为根的子树中删除元素。
     * 
     * @param root 子树的根节点。
     * @param e 需要删除的元素。
     * @return SUCCESS, FAIL 或 UNDERFLOW
     */
    protected int deleteImpl(Node root, Entry e)
    {
        // Returning FAIL ends the search down a branch that does not hold e.
        if (root == null)
        {
            return FAIL;
        }

        // Entries equal to e may sit in equal separators of this node, in the child left of each
        // equal separator, or in the child after the last equal separator.
        int index = searchNode(root, e);

        // Leaves are recognised by a null first child.
        if (root.nodes[0] == null) //如果是叶子结点
        {
            return deleteLeafImpl(root, e, index);
        }

        boolean feq = false;

        int i;

        // 如果在根节点里，找到相等的意欲删除的键值
        for (i = index; i < root.n && compareEntry(root, e, root.entry[i]) == 0; i++)
        {
            // An inner entry that matches by eq is swapped with its predecessor, the rightmost
            // entry under child i, so the actual removal happens in a leaf.
            if (eq(e, root.entry[i]))
            {
                // 与左子树中最右的元素交换
                Node p;

                for (p = root.nodes[i]; p.nodes[p.n] != null; p = p.nodes[p.n])
                {
                    ;
                }

                Entry e1 = root.entry[i];
                // The predecessor is the largest entry under child i, so order in this node still
                // holds after the swap, and the entry to delete now ends that leaf.
                root.entry[i] = p.entry[p.n - 1];
                p.entry[p.n - 1] = e1;

                // 然后在子树中删除
                index = i;
                feq = true;

                break;
            }
        }

        // Tries the child before each equal separator in turn. With feq set, the first try must
        // find the swapped entry.
        while (feq || (index < root.n && compareEntry(root, e, root.entry[index]) == 0))
        {
            int code = deleteImpl(root.nodes[index], e);

            if (code == SUCCESS)
            {
                // A successful delete in the child is counted again from the child's contents, as
                // a swap with the predecessor may have moved entries of another size.
                root.nodesCount[index] = computeNodeCount(root.nodes[index]);

                return code;
            }
            else if (code == UNDERFLOW)
            {
                return fixUnderflow(root, index);
            }

            // After the swap the entry is known to be in child index, so FAIL here means the tree
            // is inconsistent.
            if (feq)
                throw new RuntimeException();
            // Equal keys can continue in the next child, after the next equal separator.
            index++;
        }

        // The child left of the first greater separator (or the last child) holds e when no
        // separator compares equal, and can also hold an equal key after equal separators.
        {
            int code = deleteImpl(root.nodes[index], e);

            if (code == SUCCESS)
            {
                root.nodesCount[index] = computeNodeCount(root.nodes[index]);

                return code;
            }
            else if (code == UNDERFLOW)
            {
                return fixUnderflow(root, index);
            }
        }

        // No child on the searched path held an entry equal to e by eq.
        return FAIL;
    }

    /**
     * 删除元素。
     * 
     * @param e
     *            需要删除的元素。
     * @return 是否删除成功。
     */
    protected boolean delete(Entry e)
    {
        boolean retval = true;
        int b = deleteImpl(root, e);

        // Only the root can report UNDERFLOW here, after falling to zero entries. Its first child
        // becomes the new root, or null when the old root was a leaf.
        if (b == UNDERFLOW)
        {
            Node oldRoot = root;
            root = oldRoot.nodes[0];
        }

        if (b == UNDERFLOW || b == SUCCESS)
        {
            // Counted only when something was removed; a FAIL leaves iterators and views valid.
            incModCount();

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Walks the node's slots in order, alternately covering a child range of nodesCount[i]
     * positions and an entry range of countInEntry positions from start, and recurses into the
     * child whose range holds target. Example: child 0 with 3 positions and entry 0 of size 2 put
     * target 4 in entry 0 with pad[0] = 1. A target outside the tree gives null.
     */
    protected Entry getEntryImpl(Node root, int start, int target, /* out */int[] pad)
    {
        if (root == null)
        {
            return null;
        }

        int count = start;

        for (int i = 0; i < root.n; i++)
        {
            int ncount = count + root.nodesCount[i];

            if ((count <= target) && target < ncount)
            {
                return getEntryImpl(root.nodes[i], count, target, pad);
            }

            count = ncount;
            ncount = count + countInEntry(root.entry[i]);

            if ((count <= target) && target < ncount)
            {
                pad[0] = target - count; // 在元素内的偏移

                return root.entry[i];
            }

            count = ncount;
        }

        // The last child covers the positions left after the last entry.
        if ((count <= target) && target < (count + root.nodesCount[root.n]))
        {
            return getEntryImpl(root.nodes[root.n], count, target, pad);
        }
        else
        {
            return null;
        }
    }

    /**
     * The same walk as getEntryImpl, but it returns the node and reports the slot in retval[0] and
     * the entry's first position in retval[1]; a target inside a multi-position entry still yields
     * that entry's start.
     */
    protected Node getNodeImpl(Node root, int start, int target, /* out */int[] retval)
    {
        if (root == null)
        {

            return null;
        }

        int count = start;

        for (int i = 0; i < root.n; i++)
        {
            int ncount = count + root.nodesCount[i];

            if ((count <= target) && target < ncount)
            {
                return getNodeImpl(root.nodes[i], count, target, retval);
            }

            count = ncount;
            ncount = count + countInEntry(root.entry[i]);

            if ((count <= target) && target < ncount)
            {
                // 元素的位置和它的起始计数
                retval[0] = i;
                retval[1] = count;

                return root;
            }

            count = ncount;
        }

        if ((count <= target) && target < (count + root.nodesCount[root.n]))
        {
            return getNodeImpl(root.nodes[root.n], count, target, retval);
        }
        else
        {
            // Also returned when target is at or beyond the total count; retval is then left
            // untouched.
            return null;
        }
    }

    /**
     * Walks entries in order from a node and slot. count starts at the start position and grows by
     * each returned entry's size, and iteration stops once it reaches end; a bound of -1 means
     * unbounded.
     */
    private class EntryIterator implements Iterator<Entry>
    {
        private final int start;
        private final int end;
        /**
         * Snapshot of the tree's modCount, taken by init.
         */
        private int modCount;
        private Node current;
        private int index;
        private int count;

        EntryIterator()
        {
            this.start = -1;
            this.end = -1;
            init();
        }

        EntryIterator(int start, int end)
        {
            // Either bound may be -1; otherwise start must be less than end.
            if (!(start == -1 || end == -1 || start < end))
            {
                throw new IllegalArgumentException("" + start + " < " + end);
            }

            this.start = start;
            this.end = end;
            init();
        }

        private void init()
        {
            this.modCount = AbstractBTree.this.modCount;
            int s = (start == -1) ? 0 : start;
            int[] v = new int[2];
            // If start lies inside a multi-position entry, iteration begins with that whole entry
            // while count starts at start. An empty tree or a start past the end leaves current
            // null, so hasNext is false at once.
            current = AbstractBTree.this.getNodeImpl(AbstractBTree.this.root, 0, s, v);
            index = v[0];
            count = s;
        }

        @Override
        public boolean hasNext()
        {
            return current != null;
        }

        /**
         * Makes current the first entry at or after child slot index of root. It descends through
         * child index and then first children, takes entry index if that subtree is empty, and
         * past the last entry climbs until an ancestor has an entry to the right of the child it
         * came from.
         */
        boolean nextEntry(Node root, int index)
        {
            if (root == null)
            {

                return false;
            }

            // Recursing with slot 0 reaches the leftmost entry of the child subtree before entry
            // index itself.
            if (nextEntry(root.nodes[index], 0))
            {

                return true;
            }

            if (index < root.n)
            {
                current = root;
                this.index = index;

                return true;
            }
            else
            {
                climb:
                while (true)
                {
                    Node p = root.parent;

                    if (p == null)
                    {

                        return false;
                    }

                    for (int i = 0; i <= p.n; i++)
                    {
                        if (p.nodes[i] == root)
                        {
                            if (i < p.n)
                            {
                                current = p;
                                this.index = i;

                                return true;
                            }

                            root = p;

                            continue climb;
                        }
                    }

                    // A node missing from its parent's children means the parent links are
                    // inconsistent.
                    throw new RuntimeException("Assert " + AbstractBTree.this.toString());
                }
            }
        }

        @Override
        public Entry next()
        {
            if (current == null)
            {
                throw new NoSuchElementException();
            }

            // Any structural change after init ends the iteration with this exception instead of
            // following stale nodes.
            if (modCount != AbstractBTree.this.modCount)
            {
                throw new IllegalStateException("The BTree has been modified.");
            }

            Entry retval = current.entry[index];
            count += countInEntry(retval);

            // Example: with end = 5, count at 3 and an entry of size 2 returned, count becomes 5
            // and the iterator stops after that entry.
            if (end != -1 && count >= end)
            {
                current = null;
            }
            else if (!nextEntry(current, index + 1))
            {
                current = null;
            }

            return retval;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    protected Iterator<Entry> getEntries()
    {
        return new EntryIterator();
    }

    /**
     * Writes each node as n followed by each child's count and subtree interleaved with the
     * entries; an empty subtree prints as [].
     */
    private void toString(Node root, StringBuilder sb)
    {
        sb.append('[');

        if (root == null)
        {
            sb.append(']');

            return;
        }

        sb.append("n=").append(root.n).append(',');

        for (int i = 0; i < root.n; i++)
        {
            sb.append("count=" + root.nodesCount[i]);
            toString(root.nodes[i], sb);
            sb.append(",entry=").append(root.entry[i]).append(',');
        }

        sb.append("count=" + root.nodesCount[root.n]);
        toString(root.nodes[root.n], sb);

        sb.append(']');
    }

    /**
     * this string is for debug.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(root, sb);

        return sb.toString();
    }

    protected Iterator<Entry> getEntries(int start, int end)
    {
        return new EntryIterator(start, end);
    }

    /**
     * Finds the first position at or after fromIndex of an entry eq to target, walking slots like
     * getEntryImpl. A child is searched only if its range ends after fromIndex and target is not
     * greater than the entry to its right. If target is strictly less and that child yields
     * nothing, the search ends with -1.
     */
    protected int indexOfImpl(Node root, int start, Entry target, int fromIndex)
    {
        if (root == null)
        {

            return -1;
        }

        int count = start;

        for (int i = 0; i < root.n; i++)
        {
            int ncount = count + root.nodesCount[i];

            if (fromIndex < ncount)
            {
                int cmp = compareEntry(root, target, root.entry[i]);

                if (cmp <= 0)
                {
                    int rval = indexOfImpl(root.nodes[i], count, target, fromIndex);

                    if (rval != -1 || cmp < 0)
                    {

                        return rval;
                    }
                }
            }

            count = ncount;
            ncount = count + countInEntry(root.entry[i]);

            if (fromIndex < ncount && eq(target, root.entry[i]))
            {

                // fromIndex may point inside a multi-position entry, in which case that position
                // itself is returned. Example: an entry covering 4..6 with fromIndex 5 yields 5.
                return count < fromIndex ? fromIndex : count;
            }

            count = ncount;
        }

        // The last child is searched whenever its range ends after fromIndex, without any
        // comparison.
        int ncount = count + root.nodesCount[root.n];

        if (fromIndex < ncount)
        {

            return indexOfImpl(root.nodes[root.n], count, target, fromIndex);
        }
        else
        {

            return -1;
        }
    }

    /**
     * 返回root中位置index之前的元素。
     * 
     * @param root
     * @param index
     * @return
     */
    protected Entry previous(Node root, int index)
    {
        // In a leaf, the entry before slot index is at index - 1 in the same node. A negative slot
        // means climbing to the parent and taking the separator left of this child, repeated until
        // one exists; past the root the result is null.
        Node p = root;
        int i = index - 1;

        // In an inner node the entry before slot index is the last one of child index.
        if (p != null && p.nodes[index] != null)
        {
            for (p = p.nodes[index]; p.nodes[p.n] != null; p = p.nodes[p.n])
            {
                ;
            }
            i = p.n - 1;
        }

        while (p != null && i < 0)
        {
            Node p1 = p.parent;

            for (int j = 0; p1 != null && j <= p1.n; j++)
            {
                if (p1.nodes[j] == p)
                {
                    i = j - 1;

                    break;
                }
            }

            p = p1;
        }

        return p != null ? p.entry[i] : null;
    }

    /**
     * pad[0] receives the offset of index inside the returned entry, which is 0 for a
     * single-position entry.
     */
    public Entry getEntry(int index, /* out */int[] pad)
    {
        return getEntryImpl(root, 0, index, pad);
    }

    @Override
    public Entry getEntry(int index)
    {
        // An empty tree or an out-of-range index gives null rather than an exception.
        return getEntryImpl(root, 0, index, new int[1]);
    }

    @Override
    public Iterator<Entry> iterator()
    {
        // Covers the whole tree; the iterator fails on next once the tree changes.
        return new EntryIterator();
    }

    @Override
    public Entry firstEntry()
    {
        if (root == null)
        {

            return null;
        }

        Node p = root;

        // Follows first children down to the leftmost leaf.
        while (p.nodes[0] != null)
        {
            p = p.nodes[0];
        }

        return p.entry[0];
    }

    @Override
    public Entry lastEntry()
    {
        if (root == null)
        {

            return null;
        }

        Node p = root;

        // Follows last children down; the first child is tested only to detect a leaf.
        while (p.nodes[0] != null)
        {
            p = p.nodes[p.n];
        }

        return (p.entry[p.n - 1]);
    }

    /**
     * SubTree
     * @param fromIndex 相对于本身元素计数器的顺序索引。
     * @param toIndex
     */
    @Override
    public BTree subBTree(int fromIndex, int toIndex)
    {
        // Views are read-only windows on the positions from fromIndex (inclusive) to toIndex
        // (exclusive), and they re-find their bounds after later changes to this tree.
        return new SubTree(fromIndex, toIndex);
    }

    @Override
    public BTree headBTree(int toIndex)
    {
        // -1 stands for an open bound on that side.
        return new SubTree(-1, toIndex);
    }

    @Override
    public BTree tailBTree(int fromIndex)
    {
        return new SubTree(fromIndex, -1);
    }

    @Override
    public int indexOf(Entry e)
    {
        return indexOf(e, 0);
    }

    @Override
    public int indexOf(Entry e, int fromIndex)
    {
        // Returns the absolute position, or -1 if there is no match.
        return indexOfImpl(root, 0, e, fromIndex);
    }

    /**
     * Caches the node, slot and start position of the entries at both bounds, index 0 for from and
     * 1 for to, and refreshes them whenever the tree's modCount differs from its snapshot.
     */
    private class SubTree implements BTree
    {
        private final int fromIndex;
        private final int toIndex;
        private int modCount;
        /**
         * bnode and bindex locate the boundary slots. bRealIndex holds their first positions,
         * which for a bound inside a multi-position entry is that entry's start.
         */
        private Node[] bnode = {
            null, null
        };
        private int[] bindex = {
            -1, -1
        };
        private int[] bRealIndex = {
            -1, -1
        };

        SubTree(int fromIndex, int toIndex)
        {
            if (!(fromIndex == -1 || toIndex == -1 || fromIndex < toIndex))
            {
                throw new IllegalArgumentException("" + fromIndex + " < " + toIndex);
            }

            // An open start is stored as 0; an open end stays -1 and is resolved in init.
            this.fromIndex = (fromIndex == -1) ? 0 : fromIndex;
            this.toIndex = toIndex;
            init();
        }

        private void init()
        {
            this.modCount = AbstractBTree.this.modCount;

            // From position 0 the boundary is slot 0 of the leftmost leaf, or a null node for an
            // empty tree.
            if (fromIndex == 0)
            {
                Node op = null;
                Node p = AbstractBTree.this.root;

                while (p != null)
                {
                    op = p;
                    p = p.nodes[0];
                }

                bnode[0] = op;
                bindex[0] = 0;
                bRealIndex[0] = 0;
            }
            else
            {
                int[] v = new int[2];
                // The slot and the first position of the entry holding fromIndex come back through
                // v.
                bnode[0] = AbstractBTree.this.getNodeImpl(AbstractBTree.this.root, 0, fromIndex, v);
                bindex[0] = v[0];
                bRealIndex[0] = v[1];
            }

            if (toIndex == -1)
            {
                int count = 0;
                Node op = null;
                Node p = AbstractBTree.this.root;

                // With no upper bound, the rightmost path leads to the last leaf and the end
                // position is the count of the whole tree.
                while (p != null)
                {
                    for (int i = 0; i <= p.n; i++)
                    {
                        count += p.nodesCount[i];
                    }

                    op = p;
                    p = p.nodes[p.n];
                }

                bnode[1] = op;
                // The end slot is one past the last entry of the rightmost leaf, so previous from
                // there yields the last entry.
                bindex[1] = (op != null) ? op.n : 0;
                bRealIndex[1] = computeNodeCount(AbstractBTree.this.root);
            }
            else
            {
                int[] v = new int[2];
                // The end bound points at the entry that holds toIndex; the view ends just before
                // it.
                bnode[1] = AbstractBTree.this.getNodeImpl(AbstractBTree.this.root, 0, toIndex, v);
                bindex[1] = v[0];
                bRealIndex[1] = v[1];
            }
        }

        private void checkMod()
        {
            // Views do not fail on a changed tree; they re-find their bounds against the current
            // contents, whose positions may have shifted.
            if (this.modCount != AbstractBTree.this.modCount)
            {
                // bnode中保存的数据可能不正确了，需要从BTree根节点中取出
                init();
            }
        }

        @Override
        public int indexOf(Entry e)
        {
            checkMod();

            // The search starts at the view's first position. A result at or past the end bound is
            // rejected, and a hit is returned relative to fromIndex.
            int index = AbstractBTree.this.indexOf(e, fromIndex);

            if (index >= bRealIndex[0] && (toIndex == -1 || bRealIndex[1] > index))
            {
                return index - fromIndex;
            }
            else
            {
                return -1;
            }
        }

        @Override
        public int indexOf(Entry e, int fromIndex)
        {
            checkMod();

            if (fromIndex < 0)
            {
                throw new IllegalArgumentException("fromIndex < 0. fromIndex=" + fromIndex);
            }

            // Both the argument and the result are relative to the view. Example: a view from 10
            // with fromIndex 2 searches from 12, and a hit at 15 returns 5.
            int s = this.fromIndex + fromIndex;
            final int index = AbstractBTree.this.indexOf(e, s);

            if (index >= s && (toIndex == -1 || bRealIndex[1] > index))
            {
                return index - this.fromIndex;
            }
            else
            {
                return -1;
            }
        }

        @Override
        public Iterator<Entry> iterator()
        {
            // Iterator bounds are absolute positions; the iterator does not use the cached
            // boundaries.
            return new EntryIterator(fromIndex, toIndex);
        }

        @Override
        public Entry getEntry(int index)
        {
            // The position is checked against the view's width before being shifted by fromIndex.
            if (index < 0 || (toIndex != -1 && index > (toIndex - fromIndex)))
            {
                throw new IllegalArgumentException("index=" + index);
            }
            checkMod();

            return AbstractBTree.this.getEntry(index + fromIndex);
        }

        @Override
        public Entry firstEntry()
        {
            checkMod();

            // The first entry is read straight from the cached start slot.
            return bnode[0].entry[bindex[0]];
        }

        @Override
        public Entry lastEntry()
        {
            checkMod();

            // The view is empty when both bounds start at the same position; otherwise the last
            // entry is the one just before the end slot.
            return bRealIndex[0] >= bRealIndex[1] ? null : AbstractBTree.this.previous(bnode[1], bindex[1]);
        }

        @Override
        public BTree subBTree(int fromIndex, int toIndex)
        {
            // Bounds of a nested view are given relative to this view and translated to absolute
            // positions; -1 keeps this view's own bound.
            int s = (fromIndex == -1) ? this.fromIndex : this.fromIndex + fromIndex;
            int e = (toIndex == -1) ? this.toIndex : this.fromIndex + toIndex;

            return new SubTree(s, e);
        }

        @Override
        public BTree headBTree(int toIndex)
        {
            int s = this.fromIndex;
            int e = (toIndex == -1) ? this.toIndex : this.fromIndex + toIndex;

            return new SubTree(s, e);
        }

        @Override
        public BTree tailBTree(int fromIndex)
        {
            // A view starting later keeps this view's end, whether open or not.
            int s = (fromIndex == -1) ? this.fromIndex : this.fromIndex + fromIndex;
            int e = this.toIndex;

            return new SubTree(s, e);
        }

        @Override
        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty()
        {
            checkMod();

            // Compares the cached start positions of the two bounds, so a range inside a single
            // multi-position entry also counts as empty.
            return bRealIndex[0] == bRealIndex[1];
        }
    }

    @Override
    public void clear()
    {
        // Counts as a change even on an empty tree, so existing iterators fail and views re-read
        // their bounds.
        incModCount();

        // The nodes are dropped as a whole; the next insert builds a fresh root.
        root = null;
    }

    @Override
    public boolean isEmpty()
    {
        // A root with no entries is also treated as empty.
        return root == null || root.n == 0;
    }
}
