/*
 * Keeps newly inserted rows in memory and serves reads for them, passing every other position on
 * to the disk row-data accessor returned by getTable().getTable().getRowsDataAccessor(false). Each
 * buffered row is an Object array keyed by a negative position handed out as START plus the
 * current buffer count, so the keys stay contiguous from START. Reads, including paged loads that
 * mix buffered and disk positions, check the range first and fall back to disk outside it. The
 * owner must call flush once isFull reports true; flush writes all buffered rows to a given
 * accessor in insertion order and returns the old and new positions side by side.
 */
package so.kernel.core.db.fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.util.HashMapInt;

/**
 *
 * 插入的行先缓存在内存中，位置为 START 到 STOP 之间的负数，
 * 其他位置交给 getRowsDataAccessor(false) 处理
 *
 */


public class MemRowsDataAccessor extends AbstractMemIOAccessor implements RowsDataAccessor {

    /**
     * START + BUF_SIZE equals STOP, so every position handed out (-6000 up to -1001) falls inside
     * [START, STOP).
     */
    private static final int BUF_SIZE = 5000;
    private static final int START = -6000;
    private static final int STOP = - 1000;

    /**
     * Only handed out by getTmpMap; nothing in this class writes to it.
     */
    private final HashMapInt<Integer> tmpMap = new  HashMapInt();
    /**
     * Only grows until flush clears it as a whole, which is what keeps the keys contiguous from
     * START.
     */
    private final Map<Integer , Object[]> data = new HashMap<Integer , Object[]>();

    public MemRowsDataAccessor(FSMemTable table) {
        super(table);
    }


    /**
     * Returns null outside [START, STOP) so callers go to disk; an in-range position with no entry
     * (for example -5990 after only three inserts, or any position after a flush) throws
     * NoSuchElementException instead of falling back.
     */
    private Object [] getObject(int pos)
    {
        if(pos >= START && pos < STOP)
        {
            Object [] obj = data.get(pos);
            if(obj == null)
            {throw new NoSuchElementException();}
            return obj;
        }
        return null;
    }

    /**
     * Copies the buffered values into row by column index and returns true only when the position
     * was served from memory.
     */
    private boolean fillRow(int pos , Row row)
    {
        Object [] obj = getObject(pos);
        if(obj != null)
        {
            for(int i = 0 ; i < obj.length ; i ++)
            {row.set(i, obj[i]);}
        }
        return obj != null;
    }

    boolean isFull()
    {
        return data.size() >= BUF_SIZE;
    }

    @Override
    public Object getValue(FSTable fsTable, int pos, int column) throws IOException {
        Object [] obj = getObject(pos);
        if(obj == null)
        {
            return getTable().getTable().getRowsDataAccessor(false).getValue(fsTable , pos , column);
        }
        return obj[column];
    }

    @Override
    public void getRow(FSTable fsTable, int pos , Row row) throws IOException {
       if(!fillRow(pos , row))
       {getTable().getTable().getRowsDataAccessor(false).getRow(fsTable , pos , row);}
    }

    @Override
    public void loadPage(FSTable fsTable, Row[] rows , int [] pos) throws IOException {
        if(pos == null)
        {throw new NullPointerException();}
        loadPage(fsTable, rows , pos , 0 , pos.length);
    }

    @Override
    public void loadPage(FSTable fsTable, Row[] rows , int [] pos , int off , int len) throws IOException
    {
        if(rows == null || pos == null)
        {throw new NullPointerException();}
        // The off + len < 0 test catches int overflow of the sum.
        if(off < 0 || off > pos.length || off > rows.length || len < 0
            || (off + len) > pos.length || (off + len) > rows.length || off+len < 0)
        {throw new IndexOutOfBoundsException();}
        if(len == 0)
        {return;}
        // 先写入缓冲区数据 再加载硬盘数据
        int start = off;
        // Fetched once here and reused for every disk run in the loop below.
        RowsDataAccessor rd = getTable().getTable().getRowsDataAccessor(false);
        while (start < off + len)
        {
            int end = -1;
            // Buffered positions at the head of the run are filled and skipped; the first buffered
            // position after a disk position ends the scan. Example: pos {10, -6000, 11} gives a
            // disk load of [0,1), then -6000 filled from memory, then a disk load of [2,3).
            for(int i = start ; end <= start && i < off + len ; i ++)
            {
                if(pos[i] >= START && pos[i] < STOP)
                {
                    if(start == i)
                    {
                        fillRow(pos[i] , rows[i]);
                        start = i + 1;
                    }
                     else
                    {end = i;}
                }
            }
            // No buffered position follows, so everything to the end of the range goes to disk.
            if(end == -1)
            {end = off + len;}
            // end equals start when every scanned position came from memory, so no disk call is
            // made.
            if(end > start)
            {
                rd.loadPage(fsTable, rows, pos, start, end - start);
                start = end;
            }
        }
    }

    @Override
    public int insertRow(FSTable fsTable, Row row) throws IOException
    {
        if(isFull())
        {
            throw new java.lang.IllegalStateException (
                "The buffer is full. Must be invoke " +
                "flush before insertRow.");
        }
        // The first insert gets -6000, the next -5999, and so on, which is valid only because the
        // map is never partly emptied.
        int pos = START + data.size();
        // The row is read column by column up to the table's column count.
        Object [] obj = new Object[getTable().getTable().getTableDef().getColumnCount()];
        for(int i = 0 ; i < obj.length ; i ++)
        {obj[i] = row.get(i);}
        data.put(pos, obj);
        return pos;
    }

    @Override
    public int[] insertRow(FSTable fsTable, Object[][] value) throws IOException {
        return null;
    }

    @Override
    public int insert(FSTable fsTable, Object[] values) throws IOException {
        if(isFull())
        {
            throw new java.lang.IllegalStateException (
                "The buffer is full. Must be invoke " +
                "flush before insertRow.");
        }
        int pos = START + data.size();
        Object [] obj = new Object[getTable().getTable().getTableDef().getColumnCount()];
        // Copies exactly the column count; a shorter values array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(values , 0 , obj , 0 , obj.length);
        data.put(pos, obj);
        return pos;
    }

    @Override
    public HashMapInt<Integer> getTmpMap() {
        return tmpMap;
    }

    @Override
    public int getBufferSize() {
        return BUF_SIZE;
    }

    /**
     * Result [0] holds the buffered positions and [1] the positions rd.insertRow returned for the
     * same rows, index by index; an empty buffer yields two zero-length arrays.
     */
    int[][] flush(RowsDataAccessor rd) throws IOException {
        if(data.isEmpty())
        {
            return new int [2][0];
        }
        Object [][] value = new Object[data.size()][];
        int [][] retval = new int [2][];
        int end = START + data.size ();
        retval[0] = new int[data.size()];
        for(int i = START ; i < end ; i ++)
        {
            value[i - START] = data.get(i);
            retval[0][i - START] = i;
        }
        retval[1] = rd.insertRow(getTable().getTable() , value);
        // Cleared only after rd.insertRow returns, so if it throws the rows stay buffered.
        data.clear();
        return retval;
    }

    @Override
    public void compact(FSTable table, RowsIndexAccessor ri,
            DataOutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void decompact(FSTable table, RowsIndexAccessor ri,
                                       DataInputStream in) throws IOException {
        throw new UnsupportedOperationException();
    }

}
