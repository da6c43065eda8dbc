/*
 * Keeps an on-disk table of 32-bit row positions indexed by row id, opened via the NIO base class
 * and read and written through its channel. The file starts with an 8-byte header, the four magic
 * bytes followed by the row count, and row n's value sits at byte 8 + 4n. The count is cached in
 * memory, loaded by init() on open, and written back to the header by setRowFinish() after every
 * append or rebuild. Single and scattered reads go through the shared NIStream under a lock on
 * this, while range reads and writes use the FileChannel directly at absolute offsets.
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
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.kernel.core.db.fs.io.nio.NOStream;
import so.util.HashMapInt;

public class ArefRowsIdNIOAccessor extends AbstractNIOAccessor implements ArefRowsIdAccessor {
	private static final byte[] MAGIC = new byte[] { 'S', 'O', 0, 1 };
	/**
	 * Header size: magic plus the 4-byte count, so 8 bytes.
	 */
	private static final int PREF_LEN = MAGIC.length + 4;
	/**
	 * Block size in rows for bulk reads and writes, and the id span used to group sorted ids in
	 * scattered reads.
	 */
	private static final int ROWS_IN_BUF = 256;

	/**
	 * Number of rows stored; always mirrors the int at header offset 4 once setRowFinish has run.
	 */
	private int count;
	/**
	 * Scratch map shared by calls of the batch update; cleared in its finally block.
	 */
	protected final HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();

	/**
	 * Positioned read stream over the channel; its position is shared, so each seek-and-read pair
	 * runs synchronized on this.
	 */
	protected NIStream in;

	public ArefRowsIdNIOAccessor(File dir, FSTableAccessable table) {
		super(new File(dir, table.getRowIdName()));
	}

	/**
	 * Adjusts the cached count by incCount, which may be negative, and writes the new total at
	 * offset 4, just past the magic.
	 */
	private void setRowFinish(int incCount) throws IOException {
		int pos = MAGIC.length;
		count += incCount;
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		buf.putInt(count);
		buf.flip();
		getChannel().write(buf, pos);
	}

	protected void openImpl() throws IOException {
		super.openImpl();
		in = new NIStream(getChannel());
		init();
	}

	/**
	 * A file shorter than the header is treated as new and given a fresh header; otherwise the
	 * magic must match exactly before the stored count is trusted.
	 */
	private void init() throws IOException {
		in.setPosition(0);
		if (in.length() < PREF_LEN) {
			reset();
		}
		else {
			in.setPosition(0);

			boolean ok = true;
			for (int i = 0; ok & i < MAGIC.length; i++)
				if (in.get() != MAGIC[i])
					ok = false;
			if (!ok)
				throw new IOException("Wrong magic of data file");

			count = in.getInt();
		}
	}

	/**
	 * Drops the stream before the base class closes the channel it reads from.
	 */
	protected void closeImpl() throws IOException {
		in = null;
		super.closeImpl();
	}

	/**
	 * Byte offset of a row's slot: row * 4 + PREF_LEN, e.g. row 3 gives 12 + 8 = 20.
	 */
	protected long getRowIndexPos(int row) {
		long pos = row & 0xffffffff;
		pos <<= 2;
		pos += PREF_LEN;
		return pos;
	}

	private void setRowPosition(HashMapInt<Integer> tmpMap, int row, long[] retval, long val) {
		int index = tmpMap.get(row).intValue();
		retval[index] = val;
	}

	/**
	 * Reads each id in rows[start, end) with its own seek under the lock and stores it in the slot
	 * tmpMap gives for that id.
	 */
	private void setRowsPosition(HashMapInt<Integer> tmpMap, int[] rows, int start, int end, long[] retval) throws IOException {
		for (int i = start; i < end; i++) {
			long val;
			synchronized (this) {
				in.setPosition(getRowIndexPos(rows[i]));
				val = (in.getInt() & 0xffffffffL);
			}
			setRowPosition(tmpMap, rows[i], retval, val);
		}
	}

	public int size() throws IOException {
		return count;
	}

	/**
	 * Values are stored as signed ints and masked here, so positions up to 2^32 - 1 read back
	 * unsigned; e.g. 3000000000 is stored as -1294967296 and returned as 3000000000.
	 */
	public long get(int rowId) throws IOException {
		checkOpen();

		long pos = getRowIndexPos(rowId);
		int position;
		synchronized (this) {
			in.setPosition(pos);
			position = in.getInt();
		}

		return position & 0xffffffffL;
	}

	public long[] get(int[] rowIds) throws IOException {
		long[] rval = new long[rowIds.length];
		get(rowIds, 0, rowIds.length, rval, 0);
		return rval;
	}

	public long[] get(int start, int len) throws IOException {
		long[] rval = new long[len];
		get(start, rval, 0, len);
		return rval;
	}

	public int get(int[] rowIds, long[] pos) throws IOException {
		return get(rowIds, 0, rowIds.length, pos, 0);
	}

	public int get(int[] rowIds, int off, int len, long[] pos, int noff) throws IOException {
		if (rowIds == null || pos == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > rowIds.length - off || noff < 0 || len > pos.length - noff)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return 0;

		checkOpen();

		// tmpMap maps each row id to its output slot, so the sorted reads can write results back
		// in caller order. With duplicate ids the later slot is read and copied to the others.
		HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
		try {
			for (int i = 0; i < len; i++)
				tmpMap.put(rowIds[off + i], noff + i);

			int[] tmp = new int[len];
			System.arraycopy(rowIds, off, tmp, 0, len);
			Arrays.sort(tmp);

			// Groups sorted ids so each group spans fewer than ROWS_IN_BUF ids from its first;
			// e.g. [3, 100, 258, 259] gives [3, 100, 258] and then [259], since 259 - 3 = 256 ends
			// the first group.
			int end;
			for (int start = 0; start < tmp.length; start = end) {
				end = start + 1;
				while (end < tmp.length && tmp[end] - tmp[start] < ROWS_IN_BUF)
					end++;

				if ((end - start) == 1) {
					long val = get(tmp[start]);
					setRowPosition(tmpMap, tmp[start], pos, val);
				}
				else
					setRowsPosition(tmpMap, tmp, start, end, pos);
			}
			// Copies each id's value from the slot it was read into, so duplicate ids all get the
			// same value.
			for (int i = 0; i < len; i++)
				pos[noff + i] = pos[tmpMap.get(rowIds[off + i])];

			return tmp.length;
		}
		finally {
			tmpMap.clear();
		}
	}

	public int get(int start, long[] pos) throws IOException {
		return get(start, pos, 0, pos.length);
	}

	/**
	 * Reads len consecutive rows from start in blocks of up to ROWS_IN_BUF ints; e.g. len 600
	 * fills 256, 256, then takes only 88 of the last block.
	 */
	public int get(int start, long[] rval, int off, int len) throws IOException {
		if (rval == null)
			throw new NullPointerException();
		if (start < 0 || off < 0 || len < 0 || len > rval.length - off)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return 0;

		checkOpen();

		int bufLen = len < ROWS_IN_BUF ? len : ROWS_IN_BUF;
		ByteBuffer bbuf = ByteBuffer.allocateDirect(bufLen * 4);
		long pos = getRowIndexPos(start);
		int end = start + len;
		long epos = getRowIndexPos(end);

		FileChannel channel = getChannel();

		// Only a diagnostic: the loop still runs and throws EOFException if the channel reports
		// end of file.
		if (epos > channel.size())
			System.out.println("possible error!!! The file is " + channel.size() + " start=" + start + " len=" + len + " pos=" + pos + " epos=" + epos);

		int row = start;
		while (row < end) {
			bbuf.clear();
			int r;
			synchronized (this) {
				r = channel.read(bbuf, pos);
			}
			if (r == -1)
				throw new EOFException();
			// A zero-byte read is retried after a short sleep rather than treated as end of file.
			if (r == 0) {
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
				}
				continue;
			}
			bbuf.flip();

			IntBuffer buf = bbuf.asIntBuffer();

			// The int view's limit is bytes read divided by 4, clamped to the rows still wanted.
			int plen = buf.limit();
			plen = plen < (end - row) ? plen : (end - row);
			for (int i = 0; i < plen; i++) {
				long v = bbuf.getInt() & 0xffffffffL;
				rval[i + off + row - start] = v;
			}

			row += plen;
			pos += (long) plen << 2;
		}
		return len;
	}

	/**
	 * Writes the value at slot count and returns the count after the increment.
	 */
	public int add(long pos) throws IOException {
		in.free();
		FileChannel channel = getChannel();
		ByteBuffer buf = ByteBuffer.allocateDirect(4);

		long lpos = getRowIndexPos(count);
		buf.clear();
		// The cast keeps the low 32 bits; readers mask them back to an unsigned value.
		buf.putInt((int) pos);
		buf.flip();
		channel.write(buf, lpos);

		setRowFinish(1);
		return count;
	}

	/**
	 * Writes all values in one buffer after the last row and returns the index of the first new
	 * row.
	 */
	public int add(long[] pos) throws IOException {
		in.free();
		FileChannel channel = getChannel();
		ByteBuffer buf = ByteBuffer.allocateDirect(pos.length << 2);
		for (int i = 0; i < pos.length; i++)
			buf.putInt((int) pos[i]);
		buf.flip();

		long lpos = getRowIndexPos(count);
		channel.write(buf, lpos);

		int rval = count;

		setRowFinish(pos.length);
		return rval;
	}

	public void addAll(ArefRowsIdAccessor src, long pad) throws IOException {
		in.free();
		// An empty target can take a byte copy of the other file, header included, and init() then
		// re-reads the copied magic and count.
		if (src instanceof ArefRowsIdNIOAccessor && count == 0) {
			ArefRowsIdNIOAccessor other = (ArefRowsIdNIOAccessor) src;
			FileChannel fcSrc = other.getChannel();
			// transferFrom reads from the source channel's current position, so it is set to the
			// start first.
			fcSrc.position(0);

			FileChannel fcDst = getChannel();
			fcDst.transferFrom(fcSrc, 0, fcSrc.size());

			init();
		}
		else {
			// Otherwise copies in blocks of ROWS_IN_BUF, adding pad to each value, and updates the
			// header count once at the end.
			int len = src.size();
			long[] pos = new long[ROWS_IN_BUF];
			FileChannel channel = getChannel();
			ByteBuffer buf = ByteBuffer.allocateDirect(ROWS_IN_BUF * 4);
			long lpos = getRowIndexPos(count);

			for (int p = 0; p < len;) {
				int l = len - p;
				l = (l > pos.length) ? pos.length : l;
				src.get(p, pos, 0, l);

				buf.clear();
				for (int i = 0; i < l; i++)
					buf.putInt((int) (pos[i] + pad));

				buf.flip();

				long t = lpos + buf.remaining();
				channel.write(buf, lpos);
				lpos = t;
				p += l;
			}
			setRowFinish(len);
		}
	}

	/**
	 * Only ids below count may be overwritten; the count is left unchanged.
	 */
	public void update(int id, long npos) throws IOException {
		in.free();
		FileChannel channel = getChannel();
		if (id >= count)
			throw new EOFException(Integer.toString(id) + " >= " + count);

		long pos = getRowIndexPos(id);

		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		buf.putInt((int) (npos & 0xffffffffL));
		buf.flip();

		channel.write(buf, pos);
	}

	public void update(int[] id, long[] npos) throws IOException {
		update(id, 0, id.length, npos, 0);
	}

	public void update(int[] id, int off, int len, long[] npos, int noff) throws IOException {
		if (id == null || npos == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > id.length - off || noff < 0 || len > npos.length - noff)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return;

		if (len == 1) {
			update(id[off], npos[noff]);
			return;
		}

		// Ids are written in ascending order; a duplicate id takes the value from its last slot,
		// and an out-of-range id throws after all lower ids have already been written.
		try {
			int end = off + len;
			for (int i = 0; i < len; i++)
				tmpMap.put(id[off + i], noff + i);

			int[] tmp = new int[len];
			System.arraycopy(id, off, tmp, 0, len);
			Arrays.sort(tmp);

			in.free();
			FileChannel channel = getChannel();
			ByteBuffer buf = ByteBuffer.allocateDirect(4);

			for (int i = 0; i < len; i++) {
				if (tmp[i] >= count)
					throw new EOFException(Integer.toString(tmp[i]) + " >= " + count);
				long pos = getRowIndexPos(tmp[i]);

				int a = tmpMap.get(tmp[i]);

				buf.clear();
				buf.putInt((int) (npos[a] & 0xffffffffL));
				buf.flip();
				channel.write(buf, pos);
			}
		}
		finally {
			tmpMap.clear();
		}
	}

	/**
	 * Rebuilds the table as the identity mapping 0..len-1, emptying it first; e.g. len 300 writes
	 * a full 256-int block inside the loop and the remaining 44 after it.
	 */
	public void replaceAllSeq(int len) throws IOException {
		in.free();
		setRowFinish(-count);
		FileChannel channel = getChannel();

		// Cuts off all rows and writes sequentially from just after the header through the
		// channel's own position.
		channel.truncate(PREF_LEN);

		if (len == 0)
			return;

		ByteBuffer buf = ByteBuffer.allocateDirect(len < ROWS_IN_BUF ? 4 * len : ROWS_IN_BUF * 4);
		channel.position(PREF_LEN);
		for (int i = 0; i < len; i++) {
			if (!buf.hasRemaining()) {
				buf.flip();
				channel.write(buf);
				buf.clear();
			}
			buf.putInt(i);
		}

		buf.flip();
		if (buf.hasRemaining())
			channel.write(buf);

		setRowFinish(len);
	}

	/**
	 * Same rebuild as replaceAllSeq but with the given values, each stored as its low 32 bits.
	 */
	public void replaceAll(long[] poss) throws IOException {
		if (poss == null)
			throw new NullPointerException();

		in.free();
		setRowFinish(-count);
		FileChannel channel = getChannel();

		channel.truncate(PREF_LEN);

		if (poss.length == 0)
			return;

		ByteBuffer buf = ByteBuffer.allocateDirect(poss.length < ROWS_IN_BUF ? 4 * poss.length : ROWS_IN_BUF * 4);
		channel.position(PREF_LEN);
		for (int i = 0; i < poss.length; i++) {
			if (!buf.hasRemaining()) {
				buf.flip();
				channel.write(buf);
				buf.clear();
			}
			buf.putInt((int) (poss[i] & 0xffffffffL));
		}

		buf.flip();
		if (buf.hasRemaining())
			channel.write(buf);

		setRowFinish(poss.length);
	}

	/**
	 * Writes the magic and a zero count at offset 0, then truncates the file to the header,
	 * dropping every row.
	 */
	public void reset() throws IOException {
		FileChannel channel = getChannel();
		count = 0;
		NOStream out = new NOStream(channel, 0);
		out.write(MAGIC);
		out.writeInt(0);
		out.close();

		channel.truncate(PREF_LEN);
	}
}
