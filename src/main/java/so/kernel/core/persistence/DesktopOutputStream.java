/*
 * Encodes objects and primitives into a tagged binary stream in which each value is preceded by a
 * one-byte STC code from DesktopStreamConstants. writeObject turns null into STC_NULL and
 * already-written objects into STC_REFERENCE handles. It sends strings to UTF records and
 * DesktopObject instances to their own saveDesktop method. Everything else goes to an embedded
 * ObjectOutputStream that writes back into this same stream. Bytes collect in a 1024-byte buffer
 * that drain empties into the current destination out, which mark and unmark temporarily swap for
 * a ByteArrayOutputStream so a section can be emitted with its length in front.
 */
package so.kernel.core.persistence;

import static so.kernel.core.persistence.DesktopStreamConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;

public class DesktopOutputStream extends OutputStream implements DesktopStream, ObjectOutput {

	/**
	 * First IOException caught inside writeObject; later ones are dropped, so the first cause is
	 * the one rethrown.
	 */
	private IOException abortIOException = null;
	/**
	 * Chained identity hash table of written objects: wireHash2Handle holds the first handle of
	 * each bucket (-1 when empty), wireNextHandle links each handle to the next one in the same
	 * bucket, and wireHandle2Object maps a handle back to its object.
	 */
	private Object[] wireHandle2Object;
	private int[] wireNextHandle;
	private int[] wireHash2Handle;
	/**
	 * Next handle to assign, which is also the number of objects recorded so far.
	 */
	private int nextWireOffset;
	private int recursionDepth = 0;

	private byte buf[]; // The internal buffer where data is stored.
	private int count; // The number of valid bytes in the buffer.
	private OutputStream out;
	private DataOutputStream dos;

	/**
	 * Destinations saved by mark and restored in reverse order by unmark, so blocks can nest.
	 */
	private final List<OutputStream> streams = new ArrayList<OutputStream>();
	/**
	 * Writes its Java serialization output through this stream, so those bytes land in buf and
	 * inside any open block.
	 */
	private final ObjectOutputStream oos;
	/**
	 * Class name to the version already written by setVersion, so each class gets at most one
	 * STC_VERSION record per stream.
	 */
	private final Map<String, Integer> versionControl = new HashMap<String, Integer>();

	public DesktopOutputStream(OutputStream out) throws java.io.IOException {
		this.out = out;
		dos = new DataOutputStream(this);
		// buf must exist before oos is built because ObjectOutputStream's constructor writes its
		// own serialization header through this stream; those header bytes therefore come before
		// STREAM_MAGIC in the output.
		buf = new byte[1024];
		oos = new ObjectOutputStream(this);
		writeStreamHeader();
		resetStream();
	}

	/**
	 * Writes STC_BINDER followed by the frame's encoding wrapped as one length-prefixed block, so
	 * a reader can skip the whole frame by its length.
	 */
	public final void writeBinder(JInternalFrame visualBinder) throws IOException {
		writeCode(STC_BINDER);
		mark();
		writeObject(visualBinder);
		unmark();
	}

	/**
	 * Opens a length-prefixed block that endBlock closes; calls must pair up, because unmark casts
	 * the current destination to ByteArrayOutputStream and pops the saved stack.
	 */
	public final void beginBlock() throws IOException {
		writeCode(STC_BEGINBLOCK);
		mark();
	}

	public final void endBlock() throws IOException {
		unmark();
	}

	/**
	 * Draining first sends bytes already buffered to the outer destination before out is
	 * redirected, keeping them outside the block.
	 */
	private synchronized void mark() throws IOException {
		drain();
		streams.add(out);
		out = new ByteArrayOutputStream();
	}

	/**
	 * Draining first moves buffered bytes into the block before its length is measured; tag,
	 * length and contents then go straight to the restored destination, which keeps order because
	 * buf is empty at that point.
	 */
	private synchronized void unmark() throws IOException {
		drain();
		ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
		out = streams.remove(streams.size() - 1);
		byte[] bytes = baos.toByteArray();
		int len = bytes.length;
		// Lengths under 256 take one length byte; 300 bytes instead give STC_BLOCKDATALONG then 0,
		// 0, 1, 44 as a big-endian int.
		if (len < 256) {
			out.write(STC_BLOCKDATA);
			out.write(len);
		} else {
			out.write(STC_BLOCKDATALONG);
			out.write((len >> 24) & 0xff);
			out.write((len >> 16) & 0xff);
			out.write((len >> 8) & 0xff);
			out.write((len >> 0) & 0xff);
		}
		out.write(bytes);
	}

	/**
	 * For non-strings the Context is switched to this stream, the value is written, the context's
	 * own objects are written, and the previous context is restored in finally. An IOException is
	 * held in abortIOException and thrown only after that restore; exceptions of other kinds pass
	 * through unchanged.
	 */
	@Override
	public final void writeObject(Object obj) throws IOException {
		boolean switchedCtx = false;
		try {
			if (serializeNullAndRepeat(obj)) {
				return;
			}
			// Only non-string objects switch the Context; null and repeated values have already
			// returned above.
			switchedCtx = !(obj instanceof String);
			if (switchedCtx) {
				Context.switchContext(this);
			}
			if (!checkSpecialClasses(obj)) {
				outputObject(obj);
			}
			if (switchedCtx) {
				Context ctx = Context.getContext();
				ctx.writeObjects(this);
			}
		} catch (IOException ioe) {
			if (abortIOException == null) {
				abortIOException = ioe;
			}
		} finally {
			if (switchedCtx) {
				Context.switchContext();
			}
		}
		// The pending exception is cleared only when recursionDepth is zero, and is then rethrown
		// to the caller.
		IOException pending = abortIOException;
		if (recursionDepth == 0) {
			abortIOException = null;
		}
		if (pending != null) {
			throw pending;
		}
	}

	private boolean checkSpecialClasses(Object obj) throws IOException {
		if (obj instanceof String) {
			outputString((String) obj);
			return true;
		} else if (obj instanceof DesktopObject) {
			outputDesktopObject((DesktopObject) obj);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts with room for 100 handles and 101 buckets; every bucket begins at -1, the chain end
	 * findWireOffset stops at.
	 */
	private void resetStream() throws IOException {
		wireHandle2Object = new Object[100];
		wireNextHandle = new int[100];
		wireHash2Handle = new int[101];
		for (int i = 0; i < wireHash2Handle.length; i++) {
			wireHash2Handle[i] = -1;
		}
		nextWireOffset = 0;
	}

	protected void annotateClass(Class<?> cl) throws IOException {
		/*
		 * Does nothing. Subclasses may override this to transmit information
		 * not part of the serialized data
		 */
	}

	/**
	 * Writes the magic and version as raw shorts with no STC tag in front.
	 */
	protected void writeStreamHeader() throws IOException {
		writeShort1(STREAM_MAGIC);
		writeShort1(STREAM_VERSION);
	}

	/**
	 * Records the string's handle before writing it, so a later write of the same String instance
	 * becomes an STC_REFERENCE.
	 */
	private void outputString(String sval) throws IOException {
		// throw away the handle but force the handle onto the wire
		assignWireOffset(sval);
		// 0x5555 is 21845 chars; at most 3 modified-UTF-8 bytes each gives 65535 bytes, the
		// largest length writeUTF accepts, so such strings always fit one record.
		if (sval.length() <= 0x5555) {
			writeCode(STC_STRING);
			writeUTF1(sval);
			return;
		}
		int strlen = sval.length();
		char[] charr = new char[strlen];
		sval.getChars(0, strlen, charr, 0);
		int off = 0;
		while (off < strlen) {
			int len = strlen - off;
			if (len > 0x5555) {
				len = computeUTFLen(charr, off);
			}
			// If the first chunk already covers the whole string it still goes out as a single
			// STC_STRING; otherwise the STC_BASE_VERSION3 tag starts a chunk sequence.
			if (off == 0) {
				if (len == strlen) {
					writeCode(STC_STRING);
					writeUTF1(sval);
					return;
				}
				writeCode(STC_BASE_VERSION3);
			}
			writeUTF1(new String(charr, off, len));
			off += len;
			// Each chunk is followed by 1 if more follow and 0 after the last; 70000 ASCII chars
			// become a 65535-char chunk, flag 1, a 4465-char chunk, flag 0.
			writeByte1((off < strlen) ? 1 : 0);
		}
	}

	/**
	 * Counts how many chars from off fit in one writeUTF record, adding 1 byte for 0x01..0x7F, 3
	 * above 0x7FF and 2 otherwise (including char 0, which modified UTF-8 stores in two bytes),
	 * stopping once the total reaches 0xFFFF.
	 */
	private int computeUTFLen(char[] charr, int off) {
		int utflen = 0;
		int i;
		for (i = off; i < charr.length && utflen < 0xFFFF; i++) {
			char c = charr[i];
			if (c >= 0x0001 && c <= 0x007f) // 1 Byte
			{
				utflen++;
			} else if (c > 0x07ff) // 3 Bytes
			{
				utflen += 3;
			} else // 2 Bytes
			{
				utflen += 2;
			}
		}
		// If the last char pushed the total past 0xFFFF it is dropped: at 65534 bytes a 3-byte
		// char gives 65537, so the chunk ends before that char.
		if (utflen > 0xFFFF) {
			i--;
		}
		return i - off;
	}

	/**
	 * The handle is assigned before ObjectOutputStream runs, and the STC_OBJECT tag is followed
	 * directly by the Java serialization of the object.
	 */
	private void outputObject(Object obj) throws IOException {
		assignWireOffset(obj);
		writeCode(STC_OBJECT);
		oos.writeObject(obj);
	}

	/**
	 * Finds the enclosing instance of an inner-class object by reflection; a static class yields
	 * null, as does one with no final or private field named with the this$ prefix. Since
	 * PrivilegedAction.run cannot throw checked exceptions, an IllegalAccessException is logged
	 * and returned as the result for the caller to test.
	 */
	private Object getOutsideObject(final Object obj) {
		Object outside = AccessController.doPrivileged(new PrivilegedAction<Object>() {

			@Override
			public Object run() {
				Class clazz = obj.getClass();
				int mod = clazz.getModifiers();
				if (Modifier.isStatic(mod)) {
					return null;
				}
				Field[] fields = clazz.getDeclaredFields();
				Field prevThis = null;
				for (int i = 0; i < fields.length; ++i) {
					mod = fields[i].getModifiers();
					if (Modifier.isFinal(mod) || Modifier.isPrivate(mod)) {
						String name = fields[i].getName();
						// this$ is the prefix javac gives the synthetic field holding an inner
						// class's outer instance; only the first match is used.
						if (name.startsWith("this$")) {
							prevThis = fields[i];
							break;
						}
					}
				}
				if (prevThis == null) {
					return null;
				}
				try {
					prevThis.setAccessible(true);
					return prevThis.get(obj);
				} catch (IllegalAccessException e) {
					Logger.getLogger(DataOutputStream.class.getName()).log(Level.SEVERE, null, e);
					return e;
				}
			}
		});
		return outside;
	}

	/**
	 * Writes STC_DESKTOPOBJECT and the class name, then for a name containing $ makes sure the
	 * outer object is in the stream first. If it has not been written yet, it is written and obj
	 * is written again from the top; that second pass finds the outer object as a repeat, so
	 * STC_REFERENCE to it precedes obj's own data.
	 */
	private void outputDesktopObject(DesktopObject obj) throws IOException {
		writeCode(STC_DESKTOPOBJECT);
		Class< ? extends DesktopObject> clazz = obj.getClass();
		writeObject(clazz.getName());
		String className = clazz.getName();
		if (className.lastIndexOf('$') >= 0) {
			if (!(obj instanceof InsideClass)) {
				Object outside = getOutsideObject(obj);
				if (outside != null) {
					if (outside instanceof IllegalAccessException) {
						throw new IOException(outside.toString());
					}
					if (!serializeNullAndRepeat(outside)) {
						writeObject(outside);
						writeObject(obj);
						return;
					}
				}
			} else {
				// Unlike the reflective branch, which writes nothing for a null outer object, this
				// branch writes STC_NULL for one.
				Object outside = ((InsideClass) obj).getOutside();
				if (!serializeNullAndRepeat(outside)) {
					writeObject(outside);
					writeObject(obj);
					return;
				}
			}
		}
		// An outer object written during this call therefore receives a smaller handle than obj.
		assignWireOffset(obj);
		obj.saveDesktop(this);
	}

	/**
	 * Returns true after writing STC_NULL for null or STC_REFERENCE plus an int for an object that
	 * already has a handle; handles are offset by baseWireHandle, so handle 2 is written as
	 * 0x780002.
	 */
	private boolean serializeNullAndRepeat(Object obj) throws IOException {
		if (obj == null) {
			writeCode(STC_NULL);
			return true;
		}
		int handle;
		if ((handle = findWireOffset(obj)) >= 0) {
			writeCode(STC_REFERENCE);
			writeInt1(handle + baseWireHandle);
			return true;
		}
		return false;
	}

	/**
	 * Matches by identity, not equals, so two equal but distinct objects are each written in full;
	 * masking the sign bit keeps the bucket index in 0..100.
	 */
	private int findWireOffset(Object obj) {
		int hash = System.identityHashCode(obj);
		int index = (hash & 0x7FFFFFFF) % wireHash2Handle.length;
		for (int handle = wireHash2Handle[index]; handle >= 0; handle = wireNextHandle[handle]) {
			if (wireHandle2Object[handle] == obj) {
				return handle;
			}
		}
		return -1;
	}

	/**
	 * When all slots are used both handle arrays double (100 to 200, and so on) while the bucket
	 * array stays at 101 entries, so chains grow longer.
	 */
	private void assignWireOffset(Object obj) throws IOException {
		if (nextWireOffset == wireHandle2Object.length) {
			Object[] oldhandles = wireHandle2Object;
			wireHandle2Object = new Object[nextWireOffset * 2];
			System.arraycopy(oldhandles, 0, wireHandle2Object, 0, nextWireOffset);
			int[] oldnexthandles = wireNextHandle;
			wireNextHandle = new int[nextWireOffset * 2];
			System.arraycopy(oldnexthandles, 0, wireNextHandle, 0, nextWireOffset);
		}
		wireHandle2Object[nextWireOffset] = obj;
		hashInsert(obj, nextWireOffset);
		nextWireOffset++;
	}

	/**
	 * Prepends the handle to its bucket's chain, so lookups meet the newest entry first.
	 */
	private void hashInsert(Object obj, int offset) {
		int hash = System.identityHashCode(obj);
		int index = (hash & 0x7FFFFFFF) % wireHash2Handle.length;
		wireNextHandle[offset] = wireHash2Handle[index];
		wireHash2Handle[index] = offset;
	}

	private void writeCode(int tag) throws IOException {
		writeByte1(tag);
	}

	@Override
	public void write(int b) throws IOException {
		if (count >= buf.length) {
			drain();
		}
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Data that does not fit the free space drains buf and then goes straight to out, keeping byte
	 * order without copying.
	 */
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		int avail = buf.length - count;
		if (len <= avail) {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		} else {
			drain();
			out.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		drain();
		out.flush();
	}

	/**
	 * Sends buffered bytes to whatever out is at that moment, which is why mark and unmark drain
	 * before switching it.
	 */
	protected void drain() throws IOException {
		if (count == 0) {
			return;
		}
		out.write(buf, 0, count);
		count = 0;
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	@Override
	public void writeBoolean(boolean data) throws IOException {
		// Each public DataOutput method writes an STC_PRIMITIVE tag before its big-endian value;
		// the private variants ending in 1 write untagged bytes for the format's own framing.
		writeCode(STC_PRIMITIVE);
		if (count >= buf.length) {
			drain();
		}
		buf[count++] = (byte) ((data) ? 1 : 0);
	}

	@Override
	public void writeByte(int data) throws IOException {
		writeCode(STC_PRIMITIVE);
		writeByte1(data);
	}

	private void writeByte1(int data) throws IOException {
		if (count >= buf.length) {
			drain();
		}
		buf[count++] = (byte) data;

	}

	@Override
	public void writeShort(int data) throws IOException {
		writeCode(STC_PRIMITIVE);
		writeShort1(data);
	}

	private void writeShort1(int data) throws IOException {
		// Draining only when fewer than 2 bytes are free is enough, since an emptied 1024-byte
		// buffer always has room.
		if (count + 2 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (data >>> 8);
		buf[count++] = (byte) (data >>> 0);
	}

	@Override
	public void writeChar(int data) throws IOException {
		writeCode(STC_PRIMITIVE);
		if (count + 2 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (data >>> 8);
		buf[count++] = (byte) (data >>> 0);
	}

	@Override
	public void writeInt(int data) throws IOException {
		writeCode(STC_PRIMITIVE);
		writeInt1(data);
	}

	private void writeInt1(int data) throws IOException {
		if (count + 4 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (data >>> 24);
		buf[count++] = (byte) (data >>> 16);
		buf[count++] = (byte) (data >>> 8);
		buf[count++] = (byte) (data >>> 0);
	}

	@Override
	public void writeLong(long data) throws IOException {
		writeCode(STC_PRIMITIVE);
		if (count + 8 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (data >>> 56);
		buf[count++] = (byte) (data >>> 48);
		buf[count++] = (byte) (data >>> 40);
		buf[count++] = (byte) (data >>> 32);
		buf[count++] = (byte) (data >>> 24);
		buf[count++] = (byte) (data >>> 16);
		buf[count++] = (byte) (data >>> 8);
		buf[count++] = (byte) (data >>> 0);
	}

	@Override
	public void writeFloat(float data) throws IOException {
		writeCode(STC_PRIMITIVE);
		int value = Float.floatToIntBits(data);
		if (count + 4 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (value >>> 24);
		buf[count++] = (byte) (value >>> 16);
		buf[count++] = (byte) (value >>> 8);
		buf[count++] = (byte) (value >>> 0);
	}

	@Override
	public void writeDouble(double data) throws IOException {
		writeCode(STC_PRIMITIVE);
		long value = Double.doubleToLongBits(data);
		if (count + 8 > buf.length) {
			drain();
		}
		buf[count++] = (byte) (value >>> 56);
		buf[count++] = (byte) (value >>> 48);
		buf[count++] = (byte) (value >>> 40);
		buf[count++] = (byte) (value >>> 32);
		buf[count++] = (byte) (value >>> 24);
		buf[count++] = (byte) (value >>> 16);
		buf[count++] = (byte) (value >>> 8);
		buf[count++] = (byte) (value >>> 0);
	}

	@Override
	public void writeBytes(String data) throws IOException {
		writeCode(STC_PRIMITIVE);
		dos.writeBytes(data);
	}

	@Override
	public void writeChars(String data) throws IOException {
		writeCode(STC_PRIMITIVE);
		dos.writeChars(data);
	}

	@Override
	public void writeUTF(String data) throws IOException {
		writeCode(STC_PRIMITIVE);
		writeUTF1(data);
	}

	/**
	 * DataOutputStream.writeUTF throws UTFDataFormatException when the encoded form exceeds 65535
	 * bytes, which is why outputString splits long strings.
	 */
	private void writeUTF1(String data) throws IOException {
		dos.writeUTF(data);
	}

	/**
	 * Records a class version once per stream as STC_VERSION, the class name as an object and a
	 * raw int. Repeating the same version does nothing, a different one throws IOException,
	 * negative values are rejected and zero is accepted.
	 */
	public void setVersion(Class<?> clazz, int version) throws IOException {
		if (version < 0) {
			throw new IllegalArgumentException("The version must be positive. version=" + version);
		}
		String clName = clazz.getName();
		Number n = versionControl.get(clName);
		if (n != null) {
			if (n.intValue() == version) {
				return;
			}
			throw new IOException("The version exist in version control but is different from argument. version="
					+ n.intValue() + " setVersion(" + clName + "," + version + ")");
		}
		writeCode(STC_VERSION);
		writeObject(clName);
		writeInt1(version);
		versionControl.put(clName, version);
	}
}
