/*
 * Keeps a secondary index, sorted by the value in column scolumn, for rows inserted in memory.
 * STree is a B-tree holding two kinds of entries: one Entry per new row, and HoleEntry blocks
 * standing for runs of rows already in the disk index, given as a first sorted position and a
 * count. A hole loads the values at its two ends from disk only when a comparison needs them. When
 * a new row's value falls inside a hole, the tree calls divide, which asks the disk index where
 * the value belongs and splits the hole there. Sorted positions become row numbers by reading an
 * Entry's row or by offsetting into the disk index for a hole, and flushMem writes each Entry's
 * final sorted position to disk and empties the tree.
 */
package so.kernel.core.db.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.utl.AbstractBTree;
import so.kernel.core.db.utl.BTree;

public class MemSIndexAccessor extends AbstractMemIOAccessor implements SIndexAccessor {

    /**
     * Entries inside are Entry or HoleEntry, and each hole counts as size positions.
     */
    private STree tree = new STree();
    private final int scolumn;
    /**
     * Total milliseconds spent inside both insertRow overloads, added up in their finally blocks.
     */
    private long inserttime = 0;

    public MemSIndexAccessor(FSMemTable table , int scolumn) {
        super(table);
        this.scolumn = scolumn;
    }

    /**
     * Treats two nulls as equal.
     */
    private boolean eq(Object o1 , Object o2)
    {return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));}

    /**
     * Nulls sort after every non-null value, and a non-Comparable o1 always reports itself as the
     * greater.
     */
    private int comp(Object o1 , Object o2) // o1 > o2 >0
    {
        if(o1 == null)
        {return o2 == null ? 0 : 1;}
        if(o2 == null)
        {return -1;}
        if(o1 instanceof Comparable)
        {return ((Comparable)o1).compareTo(o2);}
        return 1;
    }

    private int compRow(FSTable table , RowsDataAccessor rd , int pos , Object target , int index) throws IOException
    {
        Object val = rd.getValue(table, pos, scolumn);
        return this.comp(target, val);
    }

    @Override
    public int convertToRow(int srow) throws IOException {
        // getEntry fills pad[0] with an offset that is added to a hole's spos. Example: a hole at
        // spos 0 with offset 3 is resolved through the disk index at sorted position 3.
        int [] pad = new int [1];
        BTree.Entry e = tree.getEntry(srow , pad);
        // -1 means srow is not covered by any entry.
        if(e == null)
        {return -1;}
        if(e instanceof STree.Entry)
        {
            return ((STree.Entry)e).pos;
        }
        srow = ((STree.HoleEntry) e).spos + pad[0];
        return getTable().getTable().getSIndexAccessor(false, scolumn).convertToRow(srow);
    }

    @Override
    public int[] convertToRows(int[] srows) throws IOException {
        int [] retval = new int [srows.length];
        for(int i = 0 ; i < srows.length ; i ++)
        {retval[i] = convertToRow(srows[i]);}
        return retval;
    }

    @Override
    public int[] convertToRows(int start, int len) throws IOException {
        int [] pad = new int [1];
        BTree.Entry e = tree.getEntry(start , pad);
        // Returns null, not an empty array, when start is not covered.
        if(e == null)
        {return null;}
        int [] rval = new int [len];
        // p starts at the offset inside the first entry, so a hole the range begins in gives only
        // its remaining slots.
        int c = 0 , p = pad[0];
        BTree sub = tree.subBTree(start, start + len);
        Iterator iter = sub.iterator();
        while(iter.hasNext())
        {
            e = (BTree.Entry)iter.next();
            if(e instanceof STree.Entry)
            {
                rval[c++] = ((STree.Entry)e).pos;
                p = 0;
            }
             else
            {
                int max = ((STree.HoleEntry)e).size;
                for(int i = p ; i < max && c < len ; i ++)
                {rval[c] = convertToRow(start + c); c ++;}
            }
        }
        return rval;
    }

    @Override
    public int insertRow(FSTable table , RowsDataAccessor rd ,
            RowsIndexAccessor ri , Row row , int rowIndex , int rows) throws IOException {
        // Elapsed time is added even when the insert throws.
        long s = System.currentTimeMillis ();
        try
        {return insertRow1(table, rd, ri, row, rowIndex, rows);}
        finally
        {
            long e = System.currentTimeMillis();
            this.inserttime += (e - s);
        }
    }

    private int insertRow1(FSTable table , RowsDataAccessor rd ,
        RowsIndexAccessor ri , Row row , int rowIndex , int rows) throws IOException
    {
        // On the first insert into a non-empty table, the existing rows-1 rows become one hole.
        // Example: rows = 10 gives a hole covering sorted positions 0 to 8.
        if(tree.isEmpty() && rows > 1) // 已有的行用空洞占位
        {tree.addHole(rows - 1);}
        if(rowIndex == 4101)
        {int b = 5;}
        Object val = row.get(scolumn);
        // The tree orders the new Entry by its value, and the row number goes along with it; the
        // -1 below means no sorted position is worked out here.
        tree.add(rowIndex, val);
        return -1;
    }

    @Override
    public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rowIndex, int rows) throws IOException {
        long s = System.currentTimeMillis ();
        try
        {return insertRow1(table, rd, ri, values, rowIndex, rows);}
        finally
        {
            long e = System.currentTimeMillis();
            this.inserttime += (e - s);
        }
    }

    private int insertRow1(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rowIndex, int rows) throws IOException
    {
        // Same hole setup as the Row overload.
        if(tree.isEmpty() && rows > 1) // 已有的行用空洞占位
        {tree.addHole(rows - 1);}
        if(rowIndex == 4101)
        {int b = 5;}
        Object val = values[scolumn];
        tree.add(rowIndex, val);
        return -1;
    }

    private boolean test() throws IOException
    {
        Iterator iter = tree.iterator();
        int c = 0 , i = 0;
        boolean inited = false;
        Object oldVal = null;
        boolean error = false;
        while (iter.hasNext())
        {
            BTree.Entry e = (BTree.Entry) iter.next();
            if(e instanceof STree.Entry)
            {
                Object val = ((STree.Entry)e).value;
                if(inited && comp(oldVal , val) > 0)
                {
                    error = true;
                    System.out.println("the index " + (c - 1) + " is greater than " + c + " oldvalue="+oldVal +" value="+val );
                }
                inited = true;
                oldVal = val;
                c ++;
            }
             else
            {
                ((STree.HoleEntry)e).checkLoaded();
                Object val = ((STree.HoleEntry)e).value[1];
                if(inited && comp(oldVal , val) > 0)
                {
                    error = true;
                    System.out.println("the index " + (c - 1) + " is greater than " + c + " oldvalue="+oldVal +" value="+val );
                }
                inited = true;
                oldVal = val;
                c += ((STree.HoleEntry)e).size;
            }
        }
        return !error;
    }

    @Override
    public int findPosition(FSTable table ,
            RowsDataAccessor rdAccessor ,
            RowsIndexAccessor riAccessor ,
            Row row , int rowIndex , int rows) throws IOException {
        // Position searches are not done in memory.
        throw new UnsupportedOperationException();
    }

    @Override
    public int findPositionGT(FSTable table , RowsDataAccessor rdAccessor ,
            RowsIndexAccessor riAccessor  , Object row , int rowIndex , int rows) throws IOException {
        throw new UnsupportedOperationException();
    }

    // 把树转成数组
    void flushMem(int [] rIndex , int rows) throws IOException
    {
        // rIndex.length must be at least the number of Entry objects in the tree, since one slot
        // is filled per Entry.
        int [][] sindex = new int[rIndex.length][2];
        Iterator iter = tree.iterator();
        int c = 0 , i = 0;
        while (iter.hasNext())
        {
            BTree.Entry e = (BTree.Entry) iter.next();
            if(e instanceof STree.Entry)
            {
                // c counts sorted positions including whole hole sizes, so each Entry gets its
                // final position. Example: a hole of size 3 followed by two entries yields {3,
                // row} and {4, row}.
                sindex[i][0] = c ++;
                sindex[i][1] = ((STree.Entry)e).pos;
                i ++;
            }
             else
            {c += ((STree.HoleEntry)e).size;}
        }
        getTable().getTable().getSIndexAccessor(false, scolumn).flush(sindex , rows);
        // Emptied only after the disk accessor's flush returns.
        tree.clear();
    }

    @Override
    public void flush(int[][] sindex , int rows) throws IOException {
    }

    @Override
    public void append(int rindex , int rows) throws IOException {
    }

    /**
     * Goes sorted position, then row number through the disk secondary index, then data position
     * through the disk row index, then the column value. The IOException is wrapped because this
     * runs inside tree comparisons that throw no checked exceptions.
     */
    Object load(int spos)
    {
        try
        {
            RowsIndexAccessor ri = getTable().getTable().getRowsIndexAccessor(false);
            RowsDataAccessor rd = getTable().getTable().getRowsDataAccessor(false);
            int row = getTable().getTable().getSIndexAccessor(false, scolumn).convertToRow(spos);
            int pos = ri.getPosition(row);
            return rd.getValue(getTable().getTable(), pos, scolumn);
        }
         catch (IOException ex)
        {
            Logger.getLogger(MemSIndexAccessor.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage ());
        }
    }

    /**
     * Returns what the disk accessor's findPositionGT reports for value between from and to, with
     * IOException wrapped as in load.
     */
    int findAfterLast(Object value , int from , int to)
    {
        try
        {
            FSTable table = getTable().getTable();
            RowsIndexAccessor ri = table.getRowsIndexAccessor(false);
            RowsDataAccessor rd = table.getRowsDataAccessor(false);
            SIndexAccessor si = table.getSIndexAccessor(false, scolumn);
            return si.findPositionGT(table, rd, ri, value, from, to);
        }
        catch (IOException ex)
        {
            Logger.getLogger(MemSIndexAccessor.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage ());
        }
    }

    @Override
    public void init(int rows) throws IOException {
    }

    @Override
    public void add(int rindex) throws IOException {
    }

    @Override
    public void flush() throws IOException {

    }

    /**
     * Holes are the only entries the tree treats as blocks it may split with divide.
     */
    private class STree extends AbstractBTree
    {

        STree()
        {
            super(16);
        }

        @Override
        protected int compareEntry(AbstractBTree.Node root, BTree.Entry e1, BTree.Entry e2) {
            if(e1 instanceof STree.Entry)
            {
                if(e2 instanceof STree.Entry)
                {return MemSIndexAccessor.this.comp(((STree.Entry) e1).value , ((STree.Entry) e2).value);}
                return - ((HoleEntry)e2).compareTo((STree.Entry) e1);
            }
            if(e2 instanceof STree.Entry)
            {return ((HoleEntry)e1).compareTo((STree.Entry) e2);}
            return ((HoleEntry)e1).compareTo((HoleEntry) e2);
        }

        @Override
        protected int countInEntry(BTree.Entry e)
        {
            // A hole counts as size rows, so positional lookups step over it as a whole.
            if(e instanceof HoleEntry)
            {return ((HoleEntry)e).size;}
            return 1;
        }

        @Override
        protected boolean isBlock(BTree.Entry e)
        {
            return e instanceof HoleEntry;
        }

        @Override
        protected BTree.Entry [] divide(BTree.Entry hole , BTree.Entry entry)
        {
            // 找出 entry 在 hole 中的位置 dpos
            // 将hole分成 (lo dpos) , (dpos hi)
            HoleEntry h = (HoleEntry) hole;
            STree.Entry e = (STree.Entry) entry;
            // Both end values must be known before the hole can be tested or split.
            h.checkLoaded();
            if(h.size == 1 || MemSIndexAccessor.this.eq(h.value[1] , entry))
            {return null;} // 未找到位置
            // Example: a hole with spos 0 and size 9 with dpos 4 becomes a left hole (spos 0, size
            // 4) and a right hole (spos 4, size 5).
            int dpos = MemSIndexAccessor.this.findAfterLast(e.value , h.spos , h.spos + h.size);
            BTree.Entry rval [] = new BTree.Entry[2];
            // Locks the same object as the synchronized checkLoaded, so no load runs on h while
            // its size and values change.
            synchronized (h)
            {
                // A split point at either end of the hole would leave one side empty.
                if(dpos == h.spos || (h.size - (dpos - h.spos)) == 0)
                {return null;} // 未找到位置
                // The right part keeps the old last value; a right part of size 1 also uses it as
                // its first value.
                rval[1] = new HoleEntry(dpos, h.size - (dpos - h.spos));
                rval[0] = h;
                ((HoleEntry)rval[1]).value[1] = h.value[1]; // 继承右
                ((HoleEntry)rval[1]).loaded[1] = true;
                if(((HoleEntry)rval[1]).size == 1)
                {
                    ((HoleEntry)rval[1]).value[0] = ((HoleEntry)rval[1]).value[1];
                    ((HoleEntry)rval[1]).loaded[0] = true;
                }
                ((HoleEntry)rval[0]).size = dpos - h.spos;
                // The left part's new last value is unknown, so it is marked for reloading below
                // unless the part has size 1.
                if(((HoleEntry)rval[0]).size == 1)
                {((HoleEntry)rval[0]).value[1] = ((HoleEntry)rval[0]).value[0];}
                ((HoleEntry)rval[0]).loaded[1] = false; // 将从硬盘读取
            }
            return rval;
        }

        void addHole(int size)
        {
            // The initial hole always starts at sorted position 0.
            HoleEntry e = new HoleEntry(0 , size);
            insert(e);
        }

        void add(int pos , Object value)
        {
            Entry e = new Entry(pos, value);
            insert(e);
        }

        public class Entry implements BTree.Entry {
            private final Object value;
            /**
             * Holds the rowIndex given to insertRow, which convertToRow returns.
             */
            private final int pos;

            Entry(int pos , Object value)
            {
                this.pos = pos;
                this.value = value;
            }

            @Override
            public boolean equals(BTree.Entry o) {
                if(o instanceof Entry)
                {return MemSIndexAccessor.this.eq(value, ((Entry)o).value);}
                return false;
            }
        }

        public class HoleEntry implements BTree.Entry
        {
            /**
             * Not final because divide shrinks the left part in place.
             */
            private int size;
            // value[0] 表示空洞第一行的值，value[1] 表示第 size - 1 行的值；
            private final int spos;
            private final Object value [] = new Object[2];
            /**
             * The flags let checkLoaded read each end value from disk at most once until divide
             * clears one.
             */
            private final boolean loaded [] = new boolean[]{false , false};

            HoleEntry (int spos , int size){
                this.spos = spos;
                this.size = size;
            }

            private synchronized void checkLoaded()
            {
                // For a hole of size 1 or less the first and last positions coincide, so one load
                // fills both ends.
                if(!loaded[0])
                {
                    value[0] = MemSIndexAccessor.this.load(spos);
                    if(size <= 1)
                    {
                        value[1] = value[0];
                        loaded[1] = true;
                    }
                    loaded[0] = true;
                }
                if(!loaded[1])
                {
                    value[1] = MemSIndexAccessor.this.load(spos + size - 1);
                    loaded[1] = true;
                }
            }

            @Override
            public boolean equals(BTree.Entry o) {
                if(o instanceof HoleEntry)
                {return compareTo((HoleEntry) o) == 0;}
                return false;
            }

            // Lazy
            public int compareTo(Entry e)
            {

                // Returns 0 when the entry's value lies in [value[0], value[1]], negative when it
                // lies above, positive when at or below value[0]. Example: a hole spanning 10 to
                // 20 gives 0 for 15, negative for 25, positive for 5.
                checkLoaded();
                int cmp = comp(value[0] , e.value);
                if(cmp < 0)
                {
                    cmp = comp(value[1] , e.value);
                    if(cmp > 0)
                    {cmp = 0;}
                }
                return cmp;
            }

            public int compareTo(HoleEntry e)
            {
                // Holes are ordered only by their starting sorted position.
                return this.spos < e.spos ? -1 : this.spos == e.spos ? 0 : 1;
            }

        }
    }
}
