/*
 * Keeps a table's row index in a flat file: an 8-byte header of four magic bytes and a 4-byte row
 * count, then one 4-byte int per row at offset 8 + 4 * row. Opening checks or creates the header
 * and caches the count. Each append, delete and replace then changes the cache and rewrites the
 * header field through setRowFinish. Reads either set and read the shared NIStream inside
 * synchronized(this) or use positional channel reads. Writes call in.free() and then go straight
 * to the FileChannel, and deletes compact the file, so the row numbers after a removed row shift
 * down.
 */
package so.kernel.core.aref.db.fs.io.nio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import so.kernel.core.aref.db.fs.FSTableAccessable;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.kernel.core.db.fs.io.nio.NOStream;
import so.util.HashMapInt;

/**
 * Implementation of the Table Index used for finding correct
 * rows position in the DataFile.
 * 
 * Each row position takes 4 bytes. The file starts with a 4-byte
 * magic followed by 4 bytes count of the rows.
 * 
 * It just write/read file from the Disk.
 * 
 */
public class ArefRowsIndexNIOAccessor extends AbstractNIOAccessor implements ArefRowsIndexAccessor {
	/**
	 * Compared byte by byte with the start of the file on open; a mismatch makes openImpl throw
	 * IOException.
	 */
	private static final byte[] MAGIC = { 'S', 'O', (byte) 0, (byte) 2 };
	/**
	 * Header length in bytes, the magic plus the 4-byte count, so 8; entry slots begin here.
	 */
	private static final int PREF_LEN = MAGIC.length + 4;
	/**
	 * Batch size in ints (1024 bytes) for buffered reads and sequential writes, and also the id
	 * distance within which the batch get groups sorted ids.
	 */
	private static final int ROWS_IN_BUF = 256;
	
	/**
	 * Scratch map from id to its index in the caller's array, shared by the batch delete and
	 * update and cleared in their finally blocks; the batch get builds its own.
	 */
	protected final HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
	/**
	 * Its position is shared by all readers, so setting it and reading from it happen together
	 * inside synchronized(this).
	 */
	protected NIStream in;
	/**
	 * Cached copy of the header count; setRowFinish changes it and writes it back.
	 */
	private int count;
	
	public ArefRowsIndexNIOAccessor(File dir, FSTableAccessable table){
		super(new File(dir, table.getRowIndexName()));
	}
	
	
	/**
	 * Adds incCount (negative for deletes) to the cache and rewrites the count at byte 4 with a
	 * positional write. For example, count 10 and incCount -3 write 7.
	 */
	private void setRowFinish(int incCount) throws IOException {
		int pos = MAGIC.length;
		count += incCount;
		
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		buf.putInt(count);
		buf.flip();
		getChannel().write(buf, pos);
	}
	
	@Override
	protected void openImpl() throws IOException {
		super.openImpl();
		in = new NIStream(getChannel());
		
		// A new or shorter file gets a fresh header with count 0 instead of failing.
		if (in.length() < PREF_LEN){
			// File is too short to hold a header
			reset();
		}
		else{
			in.setPosition(0);
			
			// Check is it correct file?
			boolean ok = true;
			// The non-short-circuit & still ends the loop once ok is false, because the whole
			// condition is checked on each pass.
			for(int i = 0; ok&(i < MAGIC.length); i++){
				if (in.get() != MAGIC[i]) ok = false;
			}
			if (!ok) throw new IOException("Wrong magic of data file");			
			count = in.getInt();
		}
	}
	
	@Override
	protected void closeImpl() throws IOException {
		in = null;
		super.closeImpl();
	}	

	/**
	 * Byte offset of a row's slot: 8 plus 4 per row, so row 3 gives 8 + 12 = 20. Row numbers are
	 * not range-checked here.
	 */
	protected long getRowIndexPos(int row) {
		long pos = 0xFFFFFFFF & row;
		pos <<= 2;
		pos += PREF_LEN;
		
		return pos;
	}
	
	/**
	 * The map must already hold row, since it supplies the index in retval that receives val.
	 */
	private void setRowPosition(HashMapInt<Integer> tmpMap, int row, int[] retval, int val){
		int index = tmpMap.get(row).intValue();
		retval[index] = val;		
	}

	/**
	 * Each row takes its own lock, so other readers may interleave between rows of one group.
	 */
	private void setRowsPosition(HashMapInt<Integer> tmpMap, int[] rows, int start, int end, int[] retval) throws IOException{
		for(int i = start; i < end; i++){
			int val;
			synchronized (this) {
				in.setPosition(getRowIndexPos(rows[i]));
				val = in.getInt();				
			}
			setRowPosition(tmpMap, rows[i], retval, val);
		}
	}	

	
	@Override
	public int size() throws IOException {
		// Returns the cached count without reading the file.
		return count;
	}
	

	@Override
	public int get(int id) throws IOException {
		checkOpen();
		int rowId;
		
		long pos = getRowIndexPos(id);
		// Position and read share one lock, so another thread cannot move the stream between them.
		synchronized(this){
			in.setPosition(pos);
			rowId = in.getInt();
		}
		
		return rowId;	
	}

	@Override
	public int[] get(int[] ids) throws IOException {
		int[] rval = new int[ids.length];
		get(ids, 0, ids.length, rval, 0);
		return rval;
	}

	@Override
	public int[] get(int start, int len) throws IOException {
		int[] rval = new int[len];
		get(start, rval, 0, len);
		return rval;

	}	
	
	@Override
	public int get(int[] ids, int[] rowIds) throws IOException{
		return get(ids, 0, ids.length, rowIds, 0);
	}
	
	@Override
	public int get(int[] ids, int off, int len, int[] rowIds, int noff) throws IOException{
		if ((ids == null) || (rowIds == null)) throw new NullPointerException();
		
		// Comparing len with length minus offset avoids overflowing off + len.
		if ((off < 0) || (len < 0) || (len > ids.length - off) || (noff < 0) || (len > rowIds.length - noff)){
			throw new IndexOutOfBoundsException();
		}
		
		if (len == 0) return 0;
		
		checkOpen();
		
		// tmpMap maps each id to its slot in rowIds; with duplicate ids the last slot is read and
		// copied to the others. The map is local to this call, so concurrent readers do not
		// share it.
		HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
		try{
			// Each id maps to its absolute index noff + i in rowIds.
			for(int i = 0; i < len; i++) tmpMap.put(ids[off + i], noff + i);

			int[] tmp = new int[len];
			System.arraycopy(ids, off, tmp, 0, len);
			Arrays.sort(tmp);
			
			// Walks the sorted ids in groups whose members lie less than 256 above the group's
			// first id. For example, {5, 100, 300, 900} gives {5, 100}, {300} and {900}; single-id
			// groups go through get(int).
			for(int start = 0; start < tmp.length;){
				int end = start + 1;
				while((end < tmp.length) && (tmp[end] - tmp[start] < ROWS_IN_BUF)) end++;
				if (end - start == 1){ // Process one row
					int val = get(tmp[start]);
					setRowPosition(tmpMap, tmp[start], rowIds, val);
				}
				else{ // Process several nearby rows
					setRowsPosition(tmpMap, tmp, start, end, rowIds);
				}	
				start = end;
			}
			// Fills each requested index from the index that was actually read, which covers
			// repeated ids; for distinct ids this copies a value onto itself.
			for(int i = 0; i < len; i++) rowIds[noff + i] = rowIds[tmpMap.get(ids[off + i])];
			
			return tmp.length;
		}
		finally{
			tmpMap.clear();
		}
	}
	
	@Override
	public int get(int start, int[] rowIds) throws IOException {
		return get(start, rowIds, 0, rowIds.length);
	}
	
	@Override
	public int get(int start, int[] rowIds, int off, int len) throws IOException {
		if (rowIds == null) throw new NullPointerException();
		
		if ((start < 0) || (off < 0) || (len < 0) || (len > rowIds.length - off)) throw new IndexOutOfBoundsException();
		
		if (len == 0) return 0;
		checkOpen();
		
		// Buffer holds at most 256 ints, and fewer when len is smaller.
		int bufLen = (len < ROWS_IN_BUF ? len : ROWS_IN_BUF);
		ByteBuffer bbuf = ByteBuffer.allocateDirect(4*bufLen); 		
		long pos = getRowIndexPos(start);
		int end = start + len;
		long epos = getRowIndexPos(end);
		
		FileChannel channel = getChannel();
		// Only prints a warning; the loop later throws EOFException once a read starts at the file
		// end.
		if (epos > channel.size()) System.out.println("possible error!!! The file is " + channel.size() + " start=" + start + " len=" + len + " pos=" + pos + " epos=" + epos);
		
		int row = start;
		while(row < end){
			bbuf.clear();
			int r;
			
			synchronized(this){
				r = channel.read(bbuf, pos);
			}
			
			if (r == -1) throw new EOFException();
			// A zero-byte read sleeps 10 ms and retries; an interrupt is ignored.
			if (r == 0){
				// Nothing read yet, wait and retry
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {					
				}
				continue;
			}
			
			bbuf.flip();
			IntBuffer buf = bbuf.asIntBuffer();
			
			// The int view's limit counts whole ints read, so 1024 bytes gives 256.
			int plen = buf.limit();
			
			// Caps the count at the rows still wanted. For example, len 600 takes 256, 256 and
			// then 88.
			plen = (plen < end - row ? plen : end - row);
			
			for(int i = 0; i < plen; i++){
				// Reads through bbuf, whose position advances as ints are taken; the view serves
				// only for its limit.
				int v = bbuf.getInt();
				rowIds[off + row - start + i] = v;
			}

			row += plen;
			pos += r;
		}		
		
		return len;
	}

	@Override
	public int add(int rowId) throws IOException {
		in.free();
		FileChannel channel = getChannel();
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		
		// The new entry takes the slot just past the last row.
		long lpos = getRowIndexPos(count);
		buf.clear();
		buf.putInt(rowId);		
		buf.flip();		
		channel.write(buf, lpos);
		setRowFinish(1);
		// Returns count after the increment, which is the new size, while the array forms return
		// the slot of the first appended entry.
		return count;
	}

	@Override
	public int add(int[] rowId) throws IOException {
		in.free();
		FileChannel channel = getChannel();

		ByteBuffer buf = ByteBuffer.allocateDirect(rowId.length << 2);

		for(int i=0; i < rowId.length; i++){
			buf.putInt(rowId[i]);
		}
		buf.flip();
		
		long lpos = getRowIndexPos(count);
		channel.write(buf, lpos);	
		// Captured before setRowFinish raises count.
		int rval = count;
		setRowFinish(rowId.length);
		return rval;

	}

	@Override
	public int add(int[] rowId, int off, int len) throws IOException {
		if (rowId == null) throw new NullPointerException();
		
		if ((off < 0) || (len < 0) || (len > rowId.length - off)){
			throw new IndexOutOfBoundsException();
		}		
		if (len == 0) return 0;

		in.free();
		FileChannel channel = getChannel();
		ByteBuffer buf = ByteBuffer.allocateDirect(len << 2);

		for(int i = off; i < off + len; i++){
			buf.putInt(rowId[i]);
		}
		buf.flip();
		
		long lpos = getRowIndexPos(count);
		channel.write(buf, lpos);	
		int rval = count;
		setRowFinish(len);
		return rval;
	}
	
	@Override
	public void addSeq(int frid, int len) throws IOException {
		// Appends frid, frid+1, ..., frid+len-1; frid 10 with len 3 appends 10, 11, 12.
		if (len == 0) return;
		
		FileChannel channel = getChannel();
		in.free();
		
		ByteBuffer buf = ByteBuffer.allocateDirect(len < ROWS_IN_BUF ? 4*len : ROWS_IN_BUF*4);
		// Unlike add, this moves the channel position and uses relative writes, flushing each full
		// buffer of 256 ints.
		channel.position(getRowIndexPos(count));
		for(int i = 0; i < len; i++){
			if (!buf.hasRemaining()){
				buf.flip();
				channel.write(buf);
				buf.clear();
			}
			buf.putInt(frid + i);
		}
		buf.flip();
		if (buf.hasRemaining()) channel.write(buf);
		setRowFinish(len);
	}

	@Override
	public int indexOf(int rowId) throws IOException {
		// Linear scan of count slots that returns the first matching row or -1; it takes no lock
		// and does not check that the file is open.
		long rowIndexPos = getRowIndexPos(0);
		in.setPosition(rowIndexPos);	
		
		for(int i = 0; i < count; i++){
			if (rowId == in.getInt()) return i;
		}
		
		return -1; // Not found
	}

	@Override
	public int delete(int id) throws IOException {
		in.free();

		FileChannel channel = getChannel();
		long pos = getRowIndexPos(id);
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		// Keeps the removed value before its slot is overwritten.
		channel.read(buf, pos);
		
		buf.flip();
		int rval = buf.getInt();
		
		pos += 4;
		// Shifts each later int down one slot, bounded by the file size rather than count. For
		// example, deleting row 0 from [a,b,c] moves b to slot 0 and c to slot 1, then cuts 4
		// bytes.
		while(pos < channel.size()){
			buf.clear();
			channel.read(buf, pos);
			buf.flip();			
			channel.write(buf, pos-4);
			pos += 4;
		}
		channel.truncate(pos - 4);
		setRowFinish(-1);	
		
		return rval;
	}

	
	@Override
	public int[] delete(int[] ids) throws IOException{
		int[] rval = new int[ids.length];
		delete(ids, rval);
		return rval;
	}
	
	@Override
	public int[] delete(int start, int len) throws IOException{
		int[] rval = new int[len];
		delete(start, rval, 0, len);
		return rval;
	}
	
	@Override
	public int delete(int[] ids, int[] rowIds) throws IOException{
		return delete(ids, 0, ids.length, rowIds, 0);
	}
	
	@Override
	public int delete(int[] id, int off, int len, int[] rowIds, int roff) throws IOException{
		if ((id == null) || (rowIds == null)) throw new NullPointerException();
		
		if ((off < 0) || (len < 0) || (len > id.length - off) || (roff < 0) || (len > rowIds.length - roff)){
			throw new IndexOutOfBoundsException();
		}		
		if (len == 0) return 0;

		if (len == 1){
			rowIds[roff] = delete(id[off]);
			return 1;
		}
		try{
			int end = off + len;

			// Stores the relative index i, unlike the batch get and update, which store noff + i;
			// for a repeated id the last occurrence wins.
			for(int i = 0; i < len; i++) tmpMap.put(id[off + i], i);
			int[] tmp = new int[len];
			System.arraycopy(id, off, tmp, 0, len);
			Arrays.sort(tmp);
			in.free();

			FileChannel channel = getChannel();
			long pos = getRowIndexPos(tmp[0]);
			ByteBuffer buf = ByteBuffer.allocateDirect(4);
			channel.read(buf, pos);
			buf.flip();
			int v = buf.getInt();
			rowIds[roff + tmpMap.remove(tmp[0])] = v;
			// delta counts the bytes removed so far, which is also how far each kept entry moves
			// down.
			int delta = 4;
			int index = 1;
			while((index < tmp.length) && (tmp[index] == tmp[0])) index++;
			// Repeated ids are skipped, so each id is deleted once. Setting npos to 0 after the last
			// deleted id can never match, because every pos here is past the header.
			long npos = (index < tmp.length ? getRowIndexPos(tmp[index]) : 0);
			len--;
			pos += 4;
			
			// One pass from the lowest target to the file end. Rows [a,b,c,d,e,f] with ids {4,1}:
			// b is taken, c and d move down one slot, e is taken, f moves down two, leaving
			// [a,c,d,f].
			while(pos < channel.size()){
				buf.clear();
				channel.read(buf, pos);
				buf.flip();
				if (pos == npos){
					v = buf.getInt();
					rowIds[roff + tmpMap.remove(tmp[index])] = v;
					delta += 4; index++;
					while((index < tmp.length) && (tmp[index] == tmp[index - 1])) index++;
					if (index < tmp.length){ 
						npos = getRowIndexPos(tmp[index]);
					}
					else{
						npos = 0;
					}
					len--;
				}
				else{
					channel.write(buf, pos - delta);
				}
				pos += 4;
			}
			// Cuts delta bytes and lowers count by one for each distinct id removed.
			channel.truncate(pos - delta);
			setRowFinish(-delta/4);	
			// Ids still in tmpMap were never reached before the file end, so this is id.length
			// minus the number of those distinct ids.
			return id.length - tmpMap.size();
		}
		finally{
			tmpMap.clear();
		}		
	}
	
	@Override
	public int delete(int start, int[] rowIds, int off, int len) throws IOException {
		if (rowIds == null) throw new NullPointerException();
		
		if ((start < 0) || (off < 0) || (len < 0) || (len > rowIds.length - off)) throw new IndexOutOfBoundsException();
		
		if (len == 0) return 0;

		if (len == 1){
			rowIds[off] = delete(start);
			return 1;
		}	
		
		in.free();
		FileChannel channel = getChannel();
		long pos = getRowIndexPos(start);		
		int delta = len * 4;
		// One buffer of len ints first receives the removed range and then sets the chunk size for
		// shifting.
		ByteBuffer buf = ByteBuffer.allocateDirect(delta);
		
		channel.read(buf, pos);
		buf.flip();
		IntBuffer ibuf = buf.asIntBuffer();
		ibuf.get(rowIds, off, len);
		
		
		// Copy
		pos += delta;
		// Moves the tail down by delta bytes one chunk at a time; the last chunk may be shorter.
		while(pos < channel.size()){
			buf.clear();
			channel.read(buf, pos);
			buf.flip();
			channel.write(buf, pos - delta);
			pos += delta;
		}
		// Fix for end of file
		pos = Math.max(pos - delta, getRowIndexPos(start) + delta - 4);
		buf = ByteBuffer.allocate(4);
		pos += 4;
		while(pos < channel.size()){
			buf.clear();
			channel.read(buf, pos);
			buf.flip();
			channel.write(buf, pos - delta);
			pos += 4;
		}

		channel.truncate(pos - delta);
		// Count drops by len, and len is returned as requested.
		setRowFinish(-len);

		return len;	
		
	}

	@Override
	public void update(int id, int rowId) throws IOException {
		in.free();
		FileChannel channel = getChannel();
		// Ids at or above count are rejected, after the stream has been freed.
		if (id >= count) throw new EOFException(Integer.toString(id) + " >= " + count);
		
		long pos = getRowIndexPos(id);
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		buf.putInt(rowId);
		buf.flip();
		channel.write(buf, pos);
	}
	
	@Override
	public void update(int[] id, int[] rowIds) throws IOException{
		update(id, 0, id.length, rowIds, 0);
	}
	
	@Override
	public void update(int[] id, int off, int len, int[] rowIds, int noff) throws IOException{
		if ((id == null) || (rowIds == null)) throw new NullPointerException();
		
		if ((off < 0) || (len < 0) || (len > id.length - off) || (noff < 0) || (len > rowIds.length - noff)){
			throw new IndexOutOfBoundsException();
		}		
		if (len == 0) return;

		if (len == 1){
			update(id[off], rowIds[noff]);
			return;
		}

		try{
			int end = off + len;

			// Maps each id to its absolute index in rowIds, so every write of a repeated id uses
			// the value from its last occurrence.
			for(int i = 0; i < len; i++) tmpMap.put(id[off + i], noff + i);
			int[] tmp = new int[len];
			System.arraycopy(id, off, tmp, 0, len);
			Arrays.sort(tmp);
			in.free();

			FileChannel channel = getChannel();
			ByteBuffer buf = ByteBuffer.allocateDirect(4);
			
			// Ids are written in ascending order, so an EOFException for an id at or above count
			// comes after every smaller id has been written.
			for(int i = 0; i < len; i++){
				if (tmp[i] >= count) throw new EOFException(Integer.toString(tmp[i]) + " >= " + count);
				long pos = getRowIndexPos(tmp[i]);
				int rowIndex = tmpMap.get(tmp[i]).intValue();
				buf.clear();
				buf.putInt(rowIds[rowIndex]);
				buf.flip();
				channel.write(buf, pos);
			}	
		}
		finally{
			tmpMap.clear();
		}			
	}

	@Override
	public void replaceAll(int[] rowIds) throws IOException {
		if (rowIds == null) throw new NullPointerException();
		in.free();
		// The header count is zeroed before truncating and set to the new length only after all
		// writes, so a failing write leaves it at 0.
		setRowFinish(-count);
		FileChannel channel = getChannel();
		channel.truncate(PREF_LEN);
		if (rowIds.length == 0) return;
		
		ByteBuffer buf = ByteBuffer.allocateDirect(rowIds.length < ROWS_IN_BUF ? 4*rowIds.length : ROWS_IN_BUF*4);
		channel.position(PREF_LEN);
		for(int i = 0; i < rowIds.length; i++){
			if (!buf.hasRemaining()){
				buf.flip();
				channel.write(buf);
				buf.clear();
			}
			buf.putInt(rowIds[i]);
		}
		buf.flip();
		if (buf.hasRemaining()) channel.write(buf);
		setRowFinish(rowIds.length);
	}
	
	@Override
	public void replaceAllSeq(int len) throws IOException{
		// Rewrites the index so that slot i holds i for each i below len; len 3 gives [0,1,2].
		in.free();
		setRowFinish(-count);
		FileChannel channel = getChannel();
		channel.truncate(PREF_LEN);
		if (len == 0) return;
		
		ByteBuffer buf = ByteBuffer.allocateDirect(len < ROWS_IN_BUF ? 4*len : ROWS_IN_BUF*4);
		channel.position(PREF_LEN);
		for(int i = 0; i < len; i++){
			if (!buf.hasRemaining()){
				buf.flip();
				channel.write(buf);
				buf.clear();
			}
			buf.putInt(i);
		}
		buf.flip();
		if (buf.hasRemaining()) channel.write(buf);
		setRowFinish(len);
	}	

	@Override
	public void reset() throws IOException {
		FileChannel channel = getChannel();
		// Rewrites the header from offset 0 with count 0 and then cuts the file to the 8-byte
		// header; openImpl calls this for files shorter than the header.
		count = 0;
		NOStream out = new NOStream(channel, 0);
		out.write(MAGIC);
		out.writeInt(0);
		
		out.close();
		channel.truncate(PREF_LEN);
	}

}
