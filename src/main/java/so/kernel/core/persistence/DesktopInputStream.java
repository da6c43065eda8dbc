/*
 * Reads the desktop persistence format: a tagged stream in which each item starts with a type
 * code, checked against the range allowed by the protocol version in the header. readObject
 * dispatches on that code to back-references, strings, Java-serialized objects, DesktopObject
 * instances rebuilt by reflection and loadDesktop, and binders held in length-prefixed blocks.
 * Blocks are read whole into memory and become the current source; outer sources are kept on a
 * list so leaving a block resumes after it. From protocol version 2, primitives carry a marker,
 * and per-class version records let readers compare stored and current class versions.
 */
package so.kernel.core.persistence;

import static so.kernel.core.persistence.DesktopStreamConstants.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.PushbackInputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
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

public class DesktopInputStream extends InputStream
        implements DesktopStream, ObjectInput {

    /**
     * Return values of isPeekCode.
     */
    public static final int EOF = -1;
    public static final int STREAM_CORRUPTED = 0;
    public static final int NORMAL_CODE = 1;
    
    /**
     * Outer sources saved by mark; unmark restores the last one into in.
     */
    private final List<InputStream> streams = new ArrayList<InputStream>();
    private final ObjectInputStream ois;
    private final DataInputStream dis;
    /**
     * Current source: the wrapped stream, or the in-memory bytes of the innermost block being
     * read.
     */
    private InputStream in;
    /**
     * First failure seen during readObject, kept so that it is the one rethrown.
     */
    private IOException abortIOException = null;
    private ClassNotFoundException abortClassNotFoundException = null;
    /**
     * Objects given a handle, indexed by wire offset; back-references look them up here.
     */
    private List<Object> wireHandle2Object;
    private int nextWireOffset;
    private int version;
    private int recursionDepth;
    /**
     * Class name to version recorded in the stream; non-null only from protocol version 2, which
     * is what turns versioning on.
     */
    private Map<String, Integer> versionControl;
    /**
     * Class name to the version the reading code declares through setCurrentClassVersion.
     */
    private Map<String, Integer> currentVersion;
    /**
     * Type code read ahead by peekCode; 0 means none is buffered.
     */
    private byte currCode;

    protected boolean isSupportVersioning() {
        return versionControl != null;
    }
    

    public DesktopInputStream(InputStream in) throws IOException, StreamCorruptedException {
        this.in = in;
        // Both helper streams read through this object, so they follow whatever source in
        // currently points at.
        this.dis = new DataInputStream(this);
        // The ObjectInputStream constructor reads its own serialization header from this stream at
        // once, so those bytes come before the magic number and version read by readStreamHeader.
        this.ois = new ObjectInputStream(this) {
            @Override
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return super.resolveClass(desc);
                } catch (ClassNotFoundException e) {
                    // Fallback when default resolution fails: the class is loaded by name through
                    // the thread context class loader, without being initialized.
                    String name = desc.getName();
                    return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
                }
            }
        };

        // The header must be read before initVersion, which depends on the version it sets.
        readStreamHeader(); //this reads the magic number and version
        initVersion();
        resetStream();
    }

    private void initVersion() {
        // Versioning maps exist only for protocols 2 and 3; isSupportVersioning tests for them.
        if (version >= 2) {
            this.versionControl = new HashMap<String, Integer>();
            currentVersion = new HashMap<String, Integer>();
        }
    }

    /**
     * Reads a binder block containing a visual component.
     *
     * @return A visual component.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.io.StreamCorruptedException if it found unexpected code in the position where JInternalFrame must occur.
     */
    public final JInternalFrame readBinder() throws OptionalDataException, ClassNotFoundException, IOException {
        peekCode();
        byte rcode = readCode();
        if (rcode != STC_BINDER) {
            throw new StreamCorruptedException("Unknown code in readBinder " + rcode);
        }

        return inputBinder();
    }

    private JInternalFrame inputBinder() throws OptionalDataException, ClassNotFoundException, IOException {
        // The binder sits in its own block; a result that is not a JInternalFrame yields null, and
        // unmark in finally restores the outer source even on failure, dropping any unread bytes
        // of the block.
        JInternalFrame visual = null;
        try {
            mark();
            Object obj = readObject();
            if (obj instanceof JInternalFrame) {
                visual = (JInternalFrame) obj;
            }
        } finally {
            unmark();
        }
        return visual;
    }

    /**
     * Get the start of a binder or other block.
     */
    public void beginBlock() throws IOException {
        peekCode();
        byte rcode = readCode();
        // The block stays the current source until endBlock, so each beginBlock must be matched by
        // exactly one endBlock.
        if (rcode != STC_BEGINBLOCK) {
            throw new IOException("Unknown code in beginBlock " + rcode);
        }
        mark();
    }

    /**
     * Get the end of a binder or other block.
     */
    public void endBlock() throws IOException {
        // Bytes of the block not yet read are discarded, since the whole block was already taken
        // from the outer stream.
        unmark();
    }

    private void skipBlock() throws IOException {
        // Reading the whole block into memory and dropping it moves the outer stream past it.
        mark();
        unmark();
    }

    /**
     * Count the number of binders skipping all other data.
     * @return the number of binders up to the end of the stream
     * @throws java.io.IOException if an I/O error occurs.
     */
    public int getBinderCount() throws IOException {
        // Consumes the stream, so nothing is left to read afterwards.
        int count = 0;
        while (true) {
            // Only end of input stops the loop; on a corrupted code the byte stays buffered,
            // readCode returns it and the default branch throws.
            if (isPeekCode() == EOF) {
                break;
            }

            byte rcode = readCode();
            switch (rcode) {
                case STC_BINDER:
                    count++;
                    // a binder is skipped like any other block
                case STC_BEGINBLOCK:
                    skipBlock();
                    break;
                default:
                    throw new IOException("Unknown code" + rcode);
            }
        }
        return count;
    }

    private void mark() throws IOException {
        // The outer source is saved first so that unmark can restore it.
        streams.add(in);
        // read a header
        byte rcode = readCode();

        byte[] b = null;
        int len = 0;

        // Long form is four big-endian bytes, e.g. 00 00 01 2C gives 300; short form is one
        // unsigned byte, 0 to 255.
        if (rcode == STC_BLOCKDATALONG) {
            // read an int
            int b3 = in.read();
            int b2 = in.read();
            int b1 = in.read();
            int b0 = in.read();
            // Any byte read as -1 makes the OR negative, so a single test catches end of input in
            // all four.
            if ((b3 | b2 | b1 | b0) < 0) {
                throw new StreamCorruptedException("EOF expecting count");
            }
            len = ((b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
            // A top byte of 0x80 or more yields a negative int, which is rejected.
            if (len < 0) {
                throw new StreamCorruptedException("Negative block data size");
            }
        } else if (rcode == STC_BLOCKDATA) {
            int b1 = in.read();
            if (b1 < 0) {
                throw new StreamCorruptedException("EOF expecting count");
            } else {
                len = b1;
            }
        } else {
            throw new StreamCorruptedException("Unknown code in readBinder " + rcode);
        }

        // read a byte blob as a new stream
        b = new byte[len];
        int i = 0;
        while (i < len) {
            // read may return fewer bytes than asked for, so the loop runs until the block is full
            // or the source ends.
            int n = in.read(b, i, len - i);
            if (n < 0) {
                break;
            }
            i += n;
        }

        if (i < len) {
            throw new StreamCorruptedException("EOF expecting count");
        }
        // From here on, all reads, including those of the helper streams, come from the block
        // bytes.
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        in = bais;
    }

    private void unmark() throws IOException {
        in = streams.remove(streams.size() - 1);
    }

    @Override
    public final Object readObject() throws OptionalDataException, ClassNotFoundException, IOException {

        peekCode();

        Object obj = null;
        byte rcode = readCode();
        boolean switchedCtx = false;
        try {
            int wireoffset = -1;
            // Only Java-serialized objects, strings and desktop objects get wire offsets; null,
            // binders and back-references do not, so offsets count just those kinds, in the order
            // they are read.
            switch (rcode) {
                case STC_BINDER:
                    obj = inputBinder();
                    break;
                case STC_DESKTOPOBJECT:
                    // Desktop and Java-serialized objects are read inside a context for this
                    // stream, so DesktopObjects queued while loading are loaded after this object
                    // and before the context is left.
                    switchedCtx = true;
                    Context.switchContext(this);
                    obj = inputDesktopObject();
                    break;
                case STC_NULL:
                    obj = null;
                    break;
                case STC_REFERENCE:
                    // The int read is the handle minus baseWireHandle, e.g. baseWireHandle + 2
                    // refers to the third object given an offset; an index never assigned is
                    // reported as corruption.
                    wireoffset = readInt1() - baseWireHandle;
                    try {
                        obj = wireHandle2Object.get(wireoffset);
                    } catch (IndexOutOfBoundsException e) {
                        throw new StreamCorruptedException("Reference to object never serialized.");
                    }
                    break;
                case STC_OBJECT:
                    {
                        switchedCtx = true;
                        Context.switchContext(this);
                        obj = inputObject();
                        // The offset is assigned only after the whole object graph has been read.
                        assignWireOffset(obj);
                        break;
                    }
                case STC_STRING:
                    {
                        // Modified UTF-8 with a two-byte length, read without the primitive
                        // marker.
                        obj = readUTF1();
                        assignWireOffset(obj);
                        break;
                    }
                case STC_STRING_UTF:
                    {
                        if (version < 3) {
                            throw new StreamCorruptedException("UTF String fix is not supported before 3 version of protocol");
                        }
                        // Version 3 strings come in chunks, so text can exceed the size of a
                        // single readUTF record.
                        obj = readFixUTF();
                        assignWireOffset(obj);
                        break;
                    }
                case STC_VERSION:
                    // A version record is consumed, and the object after it is returned in its
                    // place; in version 1 the code falls through to the corruption error.
                    if (version > 1) {
                        inputVersion();
                        return readObject();
                    }
                default:
                    throw new StreamCorruptedException("Unknown code in readObject " + rcode);
            }
            // Queued items are loaded while this object's context is still active.
            if (switchedCtx) {
                Context ctx = Context.getContext();
                ctx.readObjects(this);
            }
        } // The first exception is remembered and rethrown below.
        catch (IOException ee) {
            // Only the first failure is stored; later ones raised while unwinding are dropped.
            if (abortIOException == null && abortClassNotFoundException == null) {
                abortIOException = ee;
            }
        } catch (ClassNotFoundException ee) {
            if (abortIOException == null && abortClassNotFoundException == null) {
                abortClassNotFoundException = ee;
            }
        } finally {
            // Leaving in finally keeps enter and leave paired even when reading fails.
            if (switchedCtx) {
                Context.switchContext();
            }
        }

        IOException exIOE = abortIOException;
        // With recursionDepth at zero, the stored exception is cleared before it is thrown, so the
        // next call starts with nothing pending; an IOException is thrown ahead of a
        // ClassNotFoundException.
        if (recursionDepth == 0) {
            abortIOException = null;
        }
        if (exIOE != null) {
            throw exIOE;
        }

        ClassNotFoundException exCNF = abortClassNotFoundException;
        if (recursionDepth == 0) {
            abortClassNotFoundException = null;
        }
        if (exCNF != null) {
            throw exCNF;
        }

        return obj;
    }

    private String readFixUTF() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Any flag other than zero, including -1 at end of input, means another chunk is read, so
        // a truncated stream fails in readUTF1.
        for (boolean f = false; !f;) {
            sb.append(readUTF1());
            // a zero byte terminates the sequence of chunks
            f = (read() == 0);
        }
        return sb.toString();
    }

    /**
     * Reads the magic number and the protocol version.
     */
    protected void readStreamHeader()
            throws IOException, StreamCorruptedException {
        // Both fields are read raw, without the primitive marker, since versioning is not set up
        // yet.
        short magic = this.readShort1();
        short lVersion = this.readShort1();

        if (magic != STREAM_MAGIC) {
            throw new StreamCorruptedException("InputStream does not contain a serialized object");
        }

        // Protocol versions 1 to 3 are accepted; the version decides which type codes are valid
        // and whether versioning is on.
        if (!(lVersion <= 3 && lVersion >= 1)) {
            throw new StreamCorruptedException("Version Mismatch, Expected 3 and got " + lVersion);
        }
        version = lVersion;
    } // readStreamHeader

    private Object inputObject() throws IOException, ClassNotFoundException {
        return ois.readObject();
    }

    private Class<?> getOutsideClass(final Class<?> clazz) {
        return AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {

            @Override
            public Class<?> run() {
                // Static nested classes have no enclosing instance.
                int mod = clazz.getModifiers();

                if (Modifier.isStatic(mod)) {
                    return null; // no need to carry an outside object
                }

                Field[] fields = clazz.getDeclaredFields();
                Field prevThis = null;

                // The first final or private field whose name starts with this$ is taken as the
                // enclosing-instance field, and its type is what the constructor receives.
                for (int i = 0; i < fields.length; i++) {
                    mod = fields[i].getModifiers();
                    if (Modifier.isFinal(mod) || Modifier.isPrivate(mod)) {
                        String name = fields[i].getName();
                        if (name.startsWith("this$")) {
                            prevThis = fields[i];
                            break;
                        }
                    }
                }

                if (prevThis == null) {
                    return null; // inner class needs no outside
                } else {
                    return prevThis.getType();
                }
            }
        });
    }

    private Object invokeConstructor(final Constructor<?> con, final Object[] args) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object o = AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                // Any exception from construction is returned as the value instead of thrown, then
                // told apart from a real instance by its class below.
                con.setAccessible(true);
                try {
                    return con.newInstance(args);
                } catch (Exception e) {
                    return e;
                }
            }
        });

        Class<?> clazz = con.getDeclaringClass();
        // A result whose class differs from the declaring class and is one of the listed
        // reflection exceptions is rethrown with its own type.
        if (o != null && !o.getClass().equals(clazz)) {
            if (o instanceof InstantiationException) {
                throw (InstantiationException) o;
            } else if (o instanceof IllegalAccessException) {
                throw (IllegalAccessException) o;
            } else if (o instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) o;
            } else if (o instanceof InvocationTargetException) {
                throw (InvocationTargetException) o;
            }
        }
        return o;
    }

    private Object invokeDefaultConstructor(final Class<?> clazz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {

        Object o = AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                try {
                    // Needs a no-argument constructor, which may be private since access is
                    // forced.
                    Constructor<?> con = clazz.getDeclaredConstructor(new Class[]{});
                    con.setAccessible(true);
                    return con.newInstance(new Object[]{});

                } catch (Exception e) {
                    return e;
                }
            }
        });

        if (o != null && !o.getClass().equals(clazz)) {
            if (o instanceof InstantiationException) {
                throw (InstantiationException) o;
            } else if (o instanceof IllegalAccessException) {
                throw (IllegalAccessException) o;
            } else if (o instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) o;
            } else if (o instanceof InvocationTargetException) {
                throw (InvocationTargetException) o;
            } else if (o instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) o;
            }
        }
        return o;
    }

    private Object inputDesktopObject() throws IOException, ClassNotFoundException {

        Object obj = null;
        // The class name is itself an object in the stream, so it may be a back-reference to a
        // name read earlier.
        String str = (String) readObject();

        // A null or empty name yields null, and no handle is assigned.
        if (str == null || str.length() == 0) {
            return obj;
        }

        // The class is loaded without being initialized and must implement DesktopObject.
        Class<?> c = Class.forName(str, false, Thread.currentThread().getContextClassLoader());
        if (!DesktopObject.class.isAssignableFrom(c)) {
            throw new ClassNotFoundException(str + " does not implement " + DesktopObject.class.getName());
        }

        try {
            int lio = 0;
            // A $ in the name marks a nested class; only one with an enclosing-instance field is
            // built from a parent.
            if ((lio = str.lastIndexOf('$')) >= 0) {
                Class<?> outsideClass = getOutsideClass(c);
                Object parent = null;

                if (outsideClass != null) {
                    Constructor<?> start = null;

                    // The code is noted before the parent is read; when the parent was not a
                    // back-reference, the next object in the stream is returned in place of a new
                    // instance.
                    byte tc = peekCode();
                    parent = readObject();
                    if (tc != STC_REFERENCE) {
                        return readObject();
                    }

                    // The constructor taking the enclosing type receives the parent as its only
                    // argument.
                    start = c.getDeclaredConstructor(outsideClass);
                    obj = invokeConstructor(start, new Object[]{parent});

                } else {
                    obj = invokeDefaultConstructor(c);
                }
            } else {
                obj = invokeDefaultConstructor(c);
            }
        } catch (InstantiationException e) {
            // Each construction failure is reported as a ClassNotFoundException naming the class.
            throw new ClassNotFoundException(e.toString() + " in " + str);
        } catch (IllegalAccessException e) {
            throw new ClassNotFoundException(e.toString() + " in " + str);
        } catch (NoSuchMethodException e) {
            throw new ClassNotFoundException(e.toString() + " in " + str);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is logged before being wrapped.
            Logger.getLogger(DesktopInputStream.class.getName()).log(Level.SEVERE, null, e.getTargetException());
            throw new ClassNotFoundException(e.getTargetException().toString() + " in " + str);
        }

        // The handle is assigned before loadDesktop so that references to this object inside its
        // own data resolve.
        assignWireOffset(obj);
        ((DesktopObject) obj).loadDesktop(this);

        return obj;
    }

    /**
     * Reset the stream cache.
     */
    private void resetStream() throws IOException {

        // reset wire handles
        wireHandle2Object = new ArrayList<Object>(100);
        nextWireOffset = 0;
    }

    /**
     * Assign the next wire handle to the obj. De-serialized objects are merely
     * a list.
     *
     * @param obj the object read from the stream
     * @return the wire offset assigned to the object
     */
    private int assignWireOffset(Object obj) throws IOException {
        // assign next offset
        wireHandle2Object.add(obj);
        // check invariant
        nextWireOffset++;
        // The offset and the list size must move together; e.g. after three objects nextWireOffset
        // is 3 and the newest object's offset is 2.
        if (nextWireOffset != wireHandle2Object.size()) {
            throw new StreamCorruptedException("Elements not assigned in order");
        }
        return nextWireOffset - 1;
    }

    /**
     * Return whether a class code is next in the stream. 0 answer means
     * current stream position is not a valid class code. -1 answer means at end
     * of stream.
     * 1 answer means that current stream position is a valid class code.
     */
    public int isPeekCode() throws IOException {
        // peekCode leaves the code buffered, so a following readCode consumes the same byte.
        try {
            peekCode();
            return NORMAL_CODE;
        } catch (EOFException eofe) {
            return EOF;
        } catch (StreamCorruptedException sce) {
            return STREAM_CORRUPTED;
        }
    }

    private boolean inRegion(byte code) {
        // Version 1 allows only the base range, version 2 adds the second range, and version 3
        // allows all three.
        boolean retval = (code >= STC_BASE) && (code <= STC_MAX);
        if (version >= 2) {
            retval = retval || (code >= STC_BASE_VERSION2) && (code <= STC_MAX_VERSION2);
        }
        if (version == 3) {
            retval = retval || (code >= STC_BASE_VERSION3) && (code <= STC_MAX_VERSION3);
        }
        return retval;
    }

    /**
     * Get the current type code without actually reading it.
     */
    private byte peekCode() throws IOException, StreamCorruptedException {

        // Reads only when nothing is buffered; an out-of-range byte stays in currCode after the
        // exception.
        while (currCode == 0) {
            int newcode = this.in.read();
            if (newcode < 0) {
                throw new EOFException("Expecting code");
            }
            currCode = (byte) newcode;
            if (!inRegion(currCode)) {
                throw new StreamCorruptedException("Type code out of range," + " is " + currCode);
            }
        }
        return currCode;
    }

    /**
     * Get the current type code and reset it so the next peekCode will not
     * return again.
     */
    private byte readCode() throws IOException, StreamCorruptedException {
        byte tc = peekCode();
        currCode = 0;
        return tc;
    }

    /**
     * Reads the next byte from the current stream.
     */
    @Override
    public int read() throws IOException {
        // All reads go to the current source, so inside a block they cannot run past its end.
        return this.in.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        return this.in.read(data, offset, length);
    }

    @Override
    public int available() throws IOException {
        // Reports 0 whatever the current source holds.
        return 0;
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }

    private void checkForPrimitive() throws StreamCorruptedException,
            IOException {
        // Without versioning, primitives are stored bare; from version 2 each is preceded by
        // STC_PRIMITIVE, possibly after version records, which are recorded as they pass.
        if (!this.isSupportVersioning()) {
            return;
        }

        byte code = readCode();
        while (code == STC_VERSION) {
            try {
                inputVersion();
                code = readCode();
            } catch (ClassNotFoundException e) {
                Logger.getLogger(DataInputStream.class.getName()).log(Level.SEVERE, null, e);
                // Primitive reads may throw only IOException, so the class lookup failure is
                // wrapped.
                throw new IOException(e.toString());
            }
        }

        if (code != STC_PRIMITIVE) {
            throw new StreamCorruptedException("Expect primitive code.");
        }
    }

    @Override
    public boolean readBoolean() throws IOException {
        checkForPrimitive();
        return dis.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        checkForPrimitive();
        return this.dis.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        checkForPrimitive();
        return dis.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        checkForPrimitive();
        return dis.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        checkForPrimitive();
        return dis.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        checkForPrimitive();
        return dis.readChar();
    }

    @Override
    public int readInt() throws IOException {
        checkForPrimitive();
        return this.dis.readInt();
    }

    @Override
    public long readLong() throws IOException {
        checkForPrimitive();
        return dis.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        checkForPrimitive();
        return dis.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        checkForPrimitive();
        return dis.readDouble();
    }

    @Override
    public void readFully(byte[] data) throws IOException {
        // readFully and skipBytes read raw bytes, without the primitive marker.
        dis.readFully(data);
    }

    @Override
    public void readFully(byte[] data,
            int offset,
            int size) throws IOException {
        if (size < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.dis.readFully(data, offset, size);
    }

    @Override
    public int skipBytes(int len) throws IOException {
        return this.dis.skipBytes(len);
    }

    @Override
    public String readLine() throws IOException {
        checkForPrimitive();
        // Reads raw bytes from the current source, one char per byte, ending at \n, \r or \r\n.
        InputStream in = this.in;
        char lineBuffer[];
        char buf[] = lineBuffer = new char[128];
        int room = buf.length,
                offset = 0;
        int c;
        loop:
        while (true) {
            switch (c = in.read()) {
                case -1:
                case '\n':
                    break loop;
                case '\r':
                    int c2 = in.read();
                    if (c2 != '\n') {
                        // For a lone \r the next byte is pushed back; the current source is
                        // wrapped once in a PushbackInputStream to allow this, and that wrapper
                        // remains the source.
                        if (!(in instanceof PushbackInputStream)) {
                            in = this.in = new PushbackInputStream(in);
                        }
                        ((PushbackInputStream) in).unread(c2);
                    }
                    break loop;
                default:
                    // Grows by 128: at offset 128 the new buffer holds 256 chars and room becomes
                    // 127, the -1 accounting for the char stored next.
                    if (--room < 0) {
                        buf = new char[offset + 128];
                        room = buf.length - offset - 1;
                        System.arraycopy(lineBuffer, 0, buf, 0, offset);
                        lineBuffer = buf;
                    }
                    buf[offset++] = (char) c;
                    break;
            }
        }
        // null only at end of input with no characters read; an empty line gives an empty string.
        if (c == -1 && offset == 0) {
            return null;
        }
        return String.copyValueOf(buf, 0, offset);
    }

    @Override
    public String readUTF() throws IOException {
        checkForPrimitive();
        return dis.readUTF();
    }

    /**
     * Raw readers for the protocol's own fields, skipping the primitive-marker check.
     */
    private short readShort1() throws IOException {
        return dis.readShort();
    }

    private String readUTF1() throws IOException {
        return dis.readUTF();
    }

    public int readInt1() throws IOException {
        return dis.readInt();
    }

    private void inputVersion() throws IOException, ClassNotFoundException {
        // A version record is a class-name object followed by a raw int; a later record for the
        // same class replaces the earlier one.
        String clName = (String) readObject();
        int ver = readInt1();
        versionControl.put(clName, ver);
    }

    private void readVersion() throws IOException, ClassNotFoundException {
        // Consumes a record only if one is next; otherwise the code stays buffered.
        byte code = peekCode();
        if (code == STC_VERSION) {
            readCode();
            inputVersion();
        }
    }

    private int getVersion(Class<?> clazz) throws IOException, ClassNotFoundException {
        if (!this.isSupportVersioning()) {
            return -1;
        }

        String clName = clazz.getName();
        // An unknown class triggers reading one pending version record; -2 means the stream still
        // has none for it, and -1 means versioning is off.
        Number n = versionControl.get(clName);
        if (n == null) {
            readVersion();
            n = versionControl.get(clName);
        }
        return (n != null) ? n.intValue() : -2;
    }

    private int getCurrVersion(Class<?> clazz) {
        String clName = clazz.getName();
        Number n = currentVersion.get(clName);
        if (n != null) {
            return n.intValue();
        }

        return -1;
    }

    public boolean checkVersion(Class<?> clazz, int version, ComparisonType compType) throws IOException, ClassNotFoundException {
        if (version < 0) {
            throw new IllegalArgumentException("The version should be positive number.");
        }
        boolean retval = false;
        int ver = getVersion(clazz);
        // With versioning off, every check is false; otherwise compType compares the stored
        // version to the argument, so LT is true when the stored one is smaller, e.g. stored 2 and
        // argument 3 give true, and an unknown class compares as -2.
        if (ver != -1) {
            int currVer = getCurrVersion(clazz);
            // setCurrentClassVersion must be called for this class first.
            if (currVer < 0) {
                throw new IllegalAccessError("First setCurrentClassVersion before use the method checkVersion.");
            }
            switch (compType) {
                case EQ:
                    retval = version == ver;
                    break;

                case NE:
                    retval = version != ver;
                    break;

                case LT:
                    retval = version > ver;
                    break;

                case LE:
                    retval = version >= ver;
                    break;

                case GT:
                    retval = version < ver;
                    break;
                case GE:
                    retval = version <= ver;
                    break;
                default:
                    throw new IllegalArgumentException("Modified enum!!!");
            }
        }
        return retval;
    }

    public void setCurrentClassVersion(Class<?> clazz, int version) {
        // Negative versions are rejected even when versioning is off.
        if (version < 0) {
            throw new IllegalArgumentException("The current version must be positive." + "version=" + version);
        }

        if (!this.isSupportVersioning()) {
            return;
        }
        
        String clName = clazz.getName();
        Number n = currentVersion.get(clName);
        // The first value set for a class is fixed; setting it again to a different value fails.
        if (n == null) {
            currentVersion.put(clName, version);
        } else if (n.intValue() != version) {
            throw new IllegalArgumentException("The current version has been set, but " + "different from current value. Old current verison = " + n.intValue() + " New current version = " + version);
        }
    }
}
