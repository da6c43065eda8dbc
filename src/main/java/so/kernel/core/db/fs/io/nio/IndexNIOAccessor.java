package so.kernel.core.db.fs.io.nio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import so.util.HashMapInt;

/**
 * <p>
 * Base abstract class for accessing index.
 * </p>
 */
public abstract class IndexNIOAccessor extends AbstractNIOAccessor {
	/** Number of rows buffered. */
	private static final int ROWS_IN_BUF = 256;

	/** The table data input streams. */
	protected NIStream in;

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 * 
	 * @param file
	 *            the index file.
	 */
	protected IndexNIOAccessor(File file) {
		super(file);
	}

	/** {@inheritDoc} */
	protected void openImpl() throws IOException {
		super.openImpl();
		in = new NIStream(getChannel());
	}

	/** {@inheritDoc} */
	protected void closeImpl() throws IOException {
		in = null;
		super.closeImpl();
	}

	/**
	 * <p>
	 * Returns the index position of the <code>row</code>.
	 * </p>
	 * 
	 * @param row
	 *            the row position.
	 * @return the index file position.
	 */
	protected abstract long getRowIndexPos(int row);

	/**
	 * <p>
	 * Sets the position of a row.
	 * </p>
	 * 
	 * @param tmpMap
	 *            the temporary map.
	 * @param row
	 *            the row to set.
	 * @param retval
	 *            the value to return.
	 * @param pos
	 *            the position of the row
	 */
	private void setRowPosition(HashMapInt<Integer> tmpMap, int row,
			int[] retval, int pos) {
		// tmpMap maps each row number to its slot in the caller's order, so the results come back
		// unsorted.
		int index = tmpMap.get(row);
		retval[index] = pos;
	}

	/**
	 * <p>
	 * Retrieves rows position from an array of rows index.
	 * </p>
	 * 
	 * @param tmpMap
	 *            the temporary map to use.
	 * @param rows
	 *            the list of rows.
	 * @param curIndex
	 *            the current position.
	 * @param maxIndex
	 *            the max index to search.
	 * @param retval
	 *            the value to return.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private void setRowsPosition(HashMapInt<Integer> tmpMap, int[] rows,
			int curIndex, int maxIndex, int[] retval) throws IOException {
		for (int j = curIndex; j < maxIndex; j++) {
			int p;
			synchronized (this) {
				// Seek and read stay under one lock so another thread cannot move the shared
				// stream in between.
				in.setPosition(getRowIndexPos(rows[j]));
				p = in.getInt();
			}
			setRowPosition(tmpMap, rows[j], retval, p);
		}
	}

	/**
	 * <p>
	 * Sets the position of a row.
	 * </p>
	 * 
	 * @param tmpMap
	 *            the temporary map.
	 * @param row
	 *            the row to set.
	 * @param retval
	 *            the value to return.
	 * @param pos
	 *            the position of the row
	 */
	private void setRowPosition(HashMapInt<Integer> tmpMap, int row,
			long[] retval, int pos) {
		int index = tmpMap.get(row);
		retval[index] = pos;
	}

	/**
	 * <p>
	 * Retrieves rows position from an array of rows index.
	 * </p>
	 * 
	 * @param tmpMap
	 *            the temporary map to use.
	 * @param rows
	 *            the list of rows.
	 * @param curIndex
	 *            the current position.
	 * @param maxIndex
	 *            the max index to search.
	 * @param retval
	 *            the value to return.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private void setRowsPosition(HashMapInt<Integer> tmpMap, int[] rows,
			int curIndex, int maxIndex, long[] retval) throws IOException {
		for (int j = curIndex; j < maxIndex; j++) {
			int p;
			synchronized (this) {
				in.setPosition(getRowIndexPos(rows[j]));
				p = in.getInt();
			}
			setRowPosition(tmpMap, rows[j], retval, p);
		}
	}

	/** Returns the stored position of <code>row</code>. */
	protected int get(int row) throws IOException {
		checkOpen();
		int retval;
		// Get the ROW n index
		long pos = getRowIndexPos(row);
		synchronized (this) {
			in.setPosition(pos);
			retval = in.getInt();
		}
		return retval;
	}

	/** Returns the stored positions of <code>rows</code>, in the same order. */
	protected int[] get(int[] rows) throws IOException {
		checkOpen();
		HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
		try {
			for (int i = 0; i < rows.length; i++) {
				// A row number that occurs twice maps to its later slot; the earlier one is copied
				// from it at the end.
				tmpMap.put(rows[i], i);
			}
			int[] tmp = rows.clone();
			// Sorting lets nearby rows be grouped into one run; the caller's order is put back
			// through tmpMap.
			Arrays.sort(tmp);
			int[] retval = new int[rows.length];
			int curIndex = 0;
			while (curIndex < tmp.length) {
				int maxIndex = curIndex + 1;
				// A run grows while rows lie within ROWS_IN_BUF of its first row, for example 10,
				// 50 and 265 form one run, but 266 starts a new one.
				while (maxIndex < tmp.length
						&& tmp[maxIndex] - tmp[curIndex] < ROWS_IN_BUF) {
					maxIndex++;
				}
				// A run of one row uses the plain single-row lookup.
				if (maxIndex - curIndex == 1) {
					int p = get(tmp[curIndex]);
					setRowPosition(tmpMap, tmp[curIndex], retval, p);
				} else {
					setRowsPosition(tmpMap, tmp, curIndex, maxIndex, retval);
				}
				curIndex = maxIndex;
			}
			for (int i = 0; i < rows.length; i++) {
				retval[i] = retval[tmpMap.get(rows[i])];
			}
			return retval;
		} finally {
			tmpMap.clear();
		}
	}

	/** Returns the stored positions of <code>rows</code> as longs, in the same order. */
	protected long[] getAsLong(int[] rows) throws IOException {
		checkOpen();
		HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
		try {
			for (int i = 0; i < rows.length; i++) {
				// As in get(int[]), a duplicate row number maps to its later slot.
				tmpMap.put(rows[i], i);
			}
			int[] tmp = rows.clone();
			Arrays.sort(tmp);
			long[] retval = new long[rows.length];
			int curIndex = 0;
			while (curIndex < tmp.length) {
				int maxIndex = curIndex + 1;
				while (maxIndex < tmp.length
						&& tmp[maxIndex] - tmp[curIndex] < ROWS_IN_BUF) {
					maxIndex++;
				}
				if (maxIndex - curIndex == 1) {
					int p = get(tmp[curIndex]);
					setRowPosition(tmpMap, tmp[curIndex], retval, p);
				} else {
					setRowsPosition(tmpMap, tmp, curIndex, maxIndex, retval);
				}
				curIndex = maxIndex;
			}
			for (int i = 0; i < rows.length; i++) {
				retval[i] = retval[tmpMap.get(rows[i])];
			}
			return retval;
		} finally {
			tmpMap.clear();
		}
	}

	/** Returns the stored positions of <code>len</code> rows from <code>start</code>. */
	protected int[] get(int start, int len) throws IOException {
		checkOpen();
		int[] retval = new int[len];
		// The read buffer holds at most ROWS_IN_BUF ints, so a len of 1000 is read in chunks of
		// 256.
		int bufLen = len < ROWS_IN_BUF ? len : ROWS_IN_BUF;
		ByteBuffer bbuf = ByteBuffer.allocateDirect(4 * bufLen);
		long pos = getRowIndexPos(start);
		int end = start + len;
		long epos = getRowIndexPos(end);
		FileChannel channel = getChannel();
		// Reading past the end of the file is only reported here; the read loop below then throws
		// EOFException.
		if (epos > channel.size()) {
			System.out.println("possible error!!! The file is "
					+ channel.size() + " start=" + start + " len=" + len
					+ " pos=" + pos + " epos=" + epos);
		}
		int cnt = start;
		while (cnt < end) {
			bbuf.clear();
			int r;
			synchronized (this) {
				r = channel.read(bbuf, pos);
			}
			if (r == -1) {
				throw new EOFException();
			} else if (r == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// ignore.
				}
				continue;
			}
			bbuf.flip();
			IntBuffer buf = bbuf.asIntBuffer();
			int plen = buf.limit();
			// The count is clamped so the last chunk never copies past len entries.
			plen = plen < end - cnt ? plen : end - cnt;
			buf.get(retval, cnt - start, plen);
			cnt += plen;
			// The position is worked out again from the row count, because a read may stop partway
			// through the buffer.
			pos = getRowIndexPos(cnt);
		}
		return retval;
	}
}
