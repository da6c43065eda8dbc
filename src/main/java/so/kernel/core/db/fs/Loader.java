/*
 * Fills a Page with Row objects read from a table's row data. A page row index is mapped to a
 * stored row through the sort column's index when the page has one, then to a data position
 * through the row index, and the page's Row for that position is read only if not yet loaded
 * before being placed into the page. loadRow fetches one row; loadWholePage fetches all of a
 * page's rows, reading positions in ascending order in batches that fit the data accessor's
 * buffer, and stops early once the page turns out to be loaded. Both hold the table's reader lock
 * and do nothing if the page's revision no longer matches the table's.
 */
package so.kernel.core.db.fs;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.Page;
import so.kernel.core.db.Row;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.util.HashMapInt;

public final class Loader {
    
    private static final Logger logger = Logger.getLogger("so.debug");

    private Loader() {
    }

    private static void loadRow1(FSTable table,int pos,Row row) throws IOException {
        RowsDataAccessor rdAccessor = table.getRowsDataAccessor();
        rdAccessor.getRow(table, pos, row);
    }

    /**
     * Same lookup as loadRow, but through the caller's accessor and without taking the reader lock
     * or checking the revision, since it runs inside loadWholePage, which already did both.
     */
    private static void forseLoading(FSTable table,Page page,RowsDataAccessor rdAccssor,int rowIndex) throws IOException{
        if(logger.isLoggable(Level.FINE))
        logger.fine(Thread.currentThread()+" enter rowIndex="+rowIndex+",page="+page);
        int realRow = rowIndex;
        int scolumn =page.getSortColumn();
        if(scolumn!=-1) {
            SIndexAccessor siAccessor = table.getSIndexAccessor(scolumn);
            realRow = siAccessor.convertToRow(rowIndex);
        }
        RowsIndexAccessor riAccessor = table.getRowsIndexAccessor();        
        int pos = riAccessor.getPosition(realRow);
        Row row = page.getGlobalRow(pos);
        if(!row.isLoaded()) {
            rdAccssor.getRow(table, pos, row);
        }
        page.setRow(row, rowIndex);
        if(logger.isLoggable(Level.FINE))
        logger.fine(Thread.currentThread()+" exit rowIndex="+rowIndex+",page="+page);
    }

    private static void setRow(Page page,Row row,int pos,HashMapInt<Integer> smap){
        // smap turns a data position back into the row's offset within the page, undoing the sort
        // applied to pos.
        int rindex = smap.get(pos);
        page.setRow(row, page.getStartRow()+rindex);
    }

    private static void loadWholePage1(FSTable table,Page page,RowsDataAccessor rdAccessor,HashMapInt<Integer> smap,int[] pos) throws IOException {
        Row[] rows = new Row[pos.length];
        int bsize = rdAccessor.getBufferSize();
        int start=0;
        while(start<pos.length) {
            if(page.isLoaded()) return;
            // A row index the page flags for forced loading (-1 for none) is loaded directly
            // before the next batch.
            int flr=page.getForseLoading();
            if(flr!=-1) {
                if(logger.isLoggable(Level.FINE))
                logger.fine("forse loading "+flr);
                forseLoading(table, page, rdAccessor, flr);
            }
            int end=start+1;
            // Extends the batch while positions stay less than one buffer away from the first:
            // with bsize 100 and pos {0, 40, 99, 150} starting at 0, end stops at 3.
            for(;end<pos.length&&pos[end]-pos[start]<bsize;end++);
            // 从前开始，去掉已经加载好的数据
            int ostart=start;
            for(int i=start;i<end;i++){
                rows[i] = page.getGlobalRow(pos[i]);
                if(rows[i].isLoaded()) {
                    if(logger.isLoggable(Level.FINEST))
                    logger.finest("row["+i+"] has been loaded");
                    setRow(page, rows[i], pos[i], smap);
                    // -1 marks a row already placed, so the placing loop after loadPage skips it.
                    pos[i]=-1;
                    if(i==start) start++;
                }
            }
            if(page.isLoaded()) return;
            // If leading rows were already loaded, start has moved, and the batch is rebuilt from
            // the new start on the next pass instead of being loaded now.
            if(ostart==start) {
                if(logger.isLoggable(Level.FINE))
                logger.fine(Thread.currentThread()+" start loading "+Arrays.toString(pos)+","+start+","+end);                
                rdAccessor.loadPage(table, rows, pos, start, end-start);
                if(logger.isLoggable(Level.FINE))
                logger.fine(Thread.currentThread()+" start loaded "+Arrays.toString(pos)+","+start+","+end);
                for(int i=start;i<end;i++){
                    if(pos[i]!=-1){setRow(page, rows[i], pos[i], smap);}
                }
                start=end;
            }
        }
    }

    /**
     * 加载指定行号的一行数据
     * @param table
     * @param page
     * @param rowIndex
     * @throws IOException
     */
    static void loadRow(FSTable table,Page page,int rowIndex) throws IOException {
        table.enterReader();
        try {
            if(page.getRevision()!=table.getRevision()) return;
            int realRow = rowIndex;
            int scolumn =page.getSortColumn();
            if(scolumn!=-1) {
                SIndexAccessor siAccessor = table.getSIndexAccessor(scolumn);
                realRow = siAccessor.convertToRow(rowIndex);
            }
            RowsIndexAccessor riAccessor = table.getRowsIndexAccessor();
            int pos = riAccessor.getPosition(realRow);
            Row row = page.getGlobalRow(pos);
            if(!row.isLoaded()) {
                loadRow1(table, pos, row);
            }
            page.setRow(row, rowIndex);
        }finally {
            table.leaveReader();
        }
    }

    static void loadWholePage(FSTable table,Page page) throws IOException {
        // Checked again after each costly step because another thread may finish loading the page
        // in the meantime.
        if(page.isLoaded()) return;
        table.enterReader();
        try {
            if(page.getRevision()!=table.getRevision()) return;
            final int scolumn = page.getSortColumn();
            int[] realRows=null;
            if(scolumn!=-1){
                SIndexAccessor siAccessor = table.getSIndexAccessor(false, scolumn);
                // realRows[i] is the stored row for page row startRow + i.
                realRows = siAccessor.convertToRows(page.getStartRow(), page.getRowCount());
                if(page.isLoaded()) return;           
            }
            RowsIndexAccessor riAccessor = table.getRowsIndexAccessor();
            int[] pos;
            if(scolumn==-1){
                pos = riAccessor.getPosition(page.getStartRow(),page.getRowCount());
            }else {
                pos = riAccessor.getPosition(realRows);
            }
            if(page.isLoaded()) return;
            RowsDataAccessor rdAccessor = table.getRowsDataAccessor();
            HashMapInt<Integer> smap = new HashMapInt<Integer>();            
            for(int i=0;i<pos.length;i++){
                // Records each position's page offset before pos is sorted.
                smap.put(pos[i], i);
            }     
            if(page.isLoaded()) return;
            // Ascending positions let loadWholePage1 group nearby rows into buffer-sized reads.
            Arrays.sort(pos);
            loadWholePage1(table, page, rdAccessor, smap, pos);
        }finally {
            table.leaveReader();
        }
    }
}
