/*
 * Records which data position each newly inserted row number points to, keeping the pairs in
 * memory and asking the disk row-index accessor about any row not held here. Batch lookups split
 * the requested rows into runs: rows found in memory are answered directly, and each stretch
 * between them goes to disk in one call. flush passes the buffered positions to a given accessor
 * and empties the map, while reset empties it without writing.
 */
package so.kernel.core.db.fs;

import java.io.IOException;
import java.util.Arrays;

import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.utl.TreeMapIntInt;

/**
 *
 * 行索引访问器内存实现
 *
 */
public class MemRowsIndexAccessor extends AbstractMemIOAccessor implements RowsIndexAccessor {

    /**
     * Keys are row numbers from insertRow; values are the data positions passed in with them.
     */
    private final TreeMapIntInt index = new TreeMapIntInt();

    public MemRowsIndexAccessor(FSMemTable table) {
        super(table);
    }

    /**
     * 获得行数据在文件中的位置
     * @throws java.io.IOException
     */
    @Override
    public int getPosition(int row) throws IOException {
        if(index.containsKey(row))
        {return index.get(row);}
        return getTable().getTable().getRowsIndexAccessor(false).getPosition(row);
    }

    @Override
    public int[] getPosition(int[] rows) throws IOException{
        // Same run splitting as the range version below. Example: rows {5, 7, 8} with only 7 in
        // memory sends {5} to disk, fills 7 from the map, then sends {8}.
        RowsIndexAccessor ri = getTable().getTable().getRowsIndexAccessor(false);
        int [] retval = new int [rows.length];
        int start = 0;
        while (start < rows.length)
        {
            int end = -1;
            for(int i = start ; end <= start && i < rows.length ; i ++)
            {
                if(index.containsKey(rows[i]))
                {
                    retval[i] = index.get(rows[i]);
                    if(i == start)
                    {start ++;}
                     else
                    {end = i;}
                }
            }
            if(end == -1)
            {end = rows.length;}
            if(end > start)
            {
                int [] part = new int[end - start];
                System.arraycopy(rows, start, part, 0, part.length);
                int [] partPos = ri.getPosition(part);
                System.arraycopy(partPos, 0, retval, start, part.length);
                // Skips past end because rows[end] was already answered from the map during the
                // scan.
                start = end + 1;
            }
        }
        return retval;
    }

    @Override
    public int[] getPosition(int start, int len) throws IOException {
        // Walks the consecutive rows start to start+len-1, sending each stretch not held in memory
        // to disk as one range request.
        RowsIndexAccessor ri = getTable().getTable().getRowsIndexAccessor(false);
        int [] retval = new int [len];
        int s = 0;
        while (s < len)
        {
            int e = -1;
            for(int i = s ; e <= s && i < len ; i ++)
            {
                if(index.containsKey(start + i))
                {
                    retval[i] = index.get(start + i);
                    if(i == s)
                    {s ++;}
                     else
                    {e = i;}
                }
            }
            if(e == -1)
            {e = len;}
            if(e > s)
            {
                int [] b = ri.getPosition(start + s, e - s);
                System.arraycopy(b, 0, retval, s, e - s);
                s = e + 1;
            }
        }
        return retval;
    }

    @Override
    public int insertRow(int pos) throws IOException {
        // The new row number is the table's current row count from getTable().getRowsCount(), so
        // the caller's counting decides which numbers are used.
        int rows = getTable().getRowsCount();
        index.put(rows , pos);
        return rows;
    }

    @Override
    public int[] insertRows(int[] pos) throws IOException {
        return null;
    }

    // 将缓冲的位置写入ri并清空索引
    int[] flush(RowsIndexAccessor ri , int [][] pos) throws IOException
    {
        // Only pos[1] is used here: these are the final data positions returned by
        // MemRowsDataAccessor.flush. A child created after the batch began buffered only its tail.
        int [] retval = ri.insertRows(Arrays.copyOfRange(pos[1], pos[1].length - index.size(), pos[1].length));
        // Cleared only after ri.insertRows returns.
        index.clear();
        return retval;
    }

    @Override
    public void reset() throws IOException
    {
        // Drops the buffered pairs without writing them anywhere.
        index.clear();
    }

}
