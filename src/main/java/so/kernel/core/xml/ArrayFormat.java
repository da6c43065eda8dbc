/*
 * Converts arrays to and from text: format writes an array of the configured element type into a
 * compact binary stream and returns it as MIME Base64 text, and parseObject decodes that text and
 * rebuilds an array of the same type. setBaseClass must run first, directly or through the
 * one-argument constructor; it records the innermost class and nesting depth and picks a
 * TypeFormater by that class's position in SUPPORTED_CLASSES, with a generic one as fallback. Each
 * TypeFormater writes a length, null bitmaps and element values, recursing into nested arrays,
 * while primitive-specific subclasses write flat arrays in packed form. ObjectFormater handles
 * Object arrays by prefixing each nested array with a type index and depth, so mixed contents come
 * back with their types.
 */
package so.kernel.core.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.ArrayUtil;

/**
 * Instances work wherever a java.text.Format is expected; the configured type lives in transient
 * fields, and Java serialization stores only dimension and baseClass, rebuilding the rest in
 * readObject.
 */
public class ArrayFormat extends Format {

    private static final long serialVersionUID = -3244410688436349870L;
    /**
     * Used for base classes missing from SUPPORTED_CLASSES; it holds no state, so one instance is
     * shared by every format.
     */
    private static final TypeFormater DEFAULT_FORMATER = new TypeFormater();
    /**
     * Parameter list of the public one-String constructor that TypeFormater.readObj looks up.
     */
    private static final Class<?>[] ARGS = {String.class};
    /**
     * Position of Object.class in SUPPORTED_CLASSES and of ObjectFormater in TYPE_FORMATERS;
     * ObjectFormater compares the index it reads from the stream against it.
     */
    private static final int OBJECT = 15;
    // Index in this list selects the formater at the same index in TYPE_FORMATERS.
    private static final List<Class<?>> SUPPORTED_CLASSES = Arrays.asList(byte.class, int.class, String.class, boolean.class, short.class, long.class, float.class, double.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class, Object.class);
    /**
     * ObjectFormater writes positions in these lists into the encoded data, so reordering or
     * inserting entries changes how existing text decodes.
     */
    private static final List<TypeFormater> TYPE_FORMATERS = Arrays.asList(new ByteTypeFormater(), new IntTypeFormater(), new StringTypeFormater(), new BooleanTypeFormater(),
            new ShortTypeFormater(), new LongTypeFormater(), new FloatTypeFormater(), new DoubleTypeFormater(), new ByteFormater(), new ShortFormater(), new IntegerFormater(),
            new LongFormater(), new FloatFormater(), new DoubleFormater(), new BooleanFormater(), new ObjectFormater());
    /**
     * Array class that format accepts and parse creates: the class given to setBaseClass with one
     * more array level, e.g. int.class gives int[].
     */
    private transient Class<?> clazz;
    /**
     * Innermost non-array class, e.g. int for int[][]; checkType compares the argument's component
     * type against it.
     */
    private transient Class<?> baseClass;
    private transient TypeFormater formater;
    /**
     * Number of array levels of the formatted array, counted from 1 in setBaseClass.
     */
    private transient int dimension;

    /**
     * Leaves every field unset; setBaseClass must be called before format or parseObject.
     */
    public ArrayFormat() {
    }

    public ArrayFormat(Class<?> clazz) {
        setBaseClass(clazz);
    }

    /**
     * A null class is ignored and leaves the previous configuration in place.
     */
    public final void setBaseClass(Class<?> clazz) {
        if (clazz == null) {
            return;
        }
        // Worked example: for clazz int[] the loop runs once, giving baseClass int and dimension
        // 2, and this.clazz becomes int[][].
        int deep = 1;
        Class<?> c = clazz;
        while (c.isArray()) {
            c = c.getComponentType();
            ++deep;
        }
        this.baseClass = c;
        this.dimension = deep;
        // indexOf matches the exact Class, so int.class and Integer.class map to different
        // formaters.
        int type = SUPPORTED_CLASSES.indexOf(baseClass);
        if (type == -1) {
            this.formater = DEFAULT_FORMATER;
        } else {
            this.formater = TYPE_FORMATERS.get(type);
        }
        // Creating an empty array of clazz is how the class clazz[] is obtained.
        Object o = Array.newInstance(clazz, 0);
        this.clazz = o.getClass();
    }

    /**
     * Returns the class passed to setBaseClass, the element class of the formatted array, not the
     * innermost baseClass; null until configured.
     */
    public Class<?> getBaseClass() {
        return clazz != null ? clazz.getComponentType() : null;
    }

    /**
     * Rejects anything that is not an array whose innermost component type and depth match the
     * configuration, so format hands its formater only the configured type.
     */
    private void checkType(Object obj) {
        if (!obj.getClass().isArray()) {
            throw new IllegalArgumentException("Expect array, but the object is not array. " + obj);
        }
        Class<?> lBaseClass = ArrayUtil.getComponentType(obj);
        if (!baseClass.equals(lBaseClass)) {
            throw new IllegalArgumentException("The argument is not with correct base class. Current base class " + lBaseClass + ". Expect " + baseClass);
        }
        int lDimension = ArrayUtil.getDimension(obj);
        if (dimension != lDimension) {
            throw new IllegalArgumentException("The argument is not with correct dimension. Current dimension is " + lDimension + ". Expect " + dimension);
        }
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // Throws IllegalArgumentException before anything is appended when obj is not an array of
        // the configured type; a null obj throws NullPointerException at getClass.
        checkType(obj);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            formater.format(obj, out);
            out.flush();
            out.close();
            byte[] b = baos.toByteArray();
            // A second buffer collects the encoded text and the optional trailing separator.
            baos = new ByteArrayOutputStream();
            byte[] ls = System.lineSeparator().getBytes();
            // The MIME encoder breaks lines every 76 characters, which is 57 input bytes, with the
            // platform line separator but puts none after the last line; e.g. 114 bytes encode to
            // two 76-character lines with one separator between them, and the next step adds one
            // more.
            baos.write(Base64.getMimeEncoder(76, ls).encode(b));
            // As the old encoder, which ended every full 57-byte line with a separator
            if (b.length > 0 && b.length % 57 == 0) {
                baos.write(ls);
            }
            baos.close();
            String s = new String(baos.toByteArray());
            toAppendTo.append(s);
            // The field position covers the appended text measured from its own start, not from
            // the start of toAppendTo.
            pos.setBeginIndex(0);
            pos.setEndIndex(s.length());
            return toAppendTo;
        } catch (IOException ex) {
            // The IOException is only logged and the method falls through to the
            // IllegalArgumentException below; nothing has been appended to toAppendTo by then.
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Decodes the whole source, ignoring pos's start index, and on success moves pos to the end of
     * the string. The MIME decoder skips line separators, so the line breaks added by format do
     * not disturb decoding.
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(source);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream in = new DataInputStream(bais);
            // The configured formater reads the length, bitmaps and values in the order its format
            // wrote them.
            Object rval = formater.parse(in, clazz);
            pos.setIndex(source.length());
            return rval;
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex.getTargetException());
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ArrayFormat.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Failure is reported through an error index of 0 and a null result; pos's index is left
        // unchanged, which makes Format.parseObject(String) throw ParseException.
        pos.setErrorIndex(0);
        return null;
    }

    /**
     * Wraps baseClass in dimenstion array levels; e.g. createClass(int.class, 2) gives int[][],
     * and a count of 0 returns baseClass itself.
     */
    private static Class<?> createClass(Class<?> baseClass, int dimenstion) {
        Class<?> clazz = baseClass;
        for (int i = 0; i < dimenstion; ++i) {
            Object o = Array.newInstance(clazz, 0);
            clazz = o.getClass();
        }
        return clazz;
    }

    /**
     * Only the depth and innermost class are written; the transient formater and clazz are derived
     * again on reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(dimension);
        out.writeObject(baseClass);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.dimension = in.readInt();
        Class<?> c = (Class<?>) in.readObject();
        // setBaseClass adds one array level itself, so one fewer is built here; e.g. dimension 2
        // with int gives int[] here and int[][] after setBaseClass, restoring both transient
        // fields.
        setBaseClass(createClass(c, dimension - 1));
    }

    /**
     * Generic element-by-element layout: a 4-byte length, a null bitmap, an optional arrays
     * bitmap, then each non-null element. Subclasses override writeObj and readObj for scalar
     * values and may override format and parse for flat primitive arrays.
     */
    protected static class TypeFormater {

        /**
         * For length 0 only the length is written. A null element costs only its bitmap bit, a
         * nested array goes through a recursive call that dispatches to the subclass's format, and
         * any other value goes through writeObj; e.g. with IntegerFormater, Integer[]{7, null}
         * writes length 2, one bitmap byte 0x02, then 7.
         */
        public void format(Object obj, DataOutputStream out) throws IOException {
            int len = ArrayUtil.getLenght(obj);
            out.writeInt(len);
            if (len > 0) {
                // Both bitmaps are filled before any element is written because they are emitted
                // ahead of the values.
                BitSet nulls = new BitSet(len + 1);
                BitSet arrays = new BitSet(len + 1);
                for (int i = 0; i < len; ++i) {
                    Object o = ArrayUtil.get(obj, i);
                    if (o == null) {
                        nulls.set(i);
                    } else if (ArrayUtil.isArray(o)) {
                        arrays.set(i);
                    }
                }
                writeBitSet(len, nulls, out);
                writeArraysSet(len, arrays, out);
                for (int i = 0; i < len; ++i) {
                    Object o = ArrayUtil.get(obj, i);
                    if (arrays.get(i)) {
                        format(o, out);
                    } else if (o != null) {
                        writeObj(o, out);
                    }
                }
            }
        }

        /**
         * Mirrors format: reads the length, creates an array of clazz's component type, reads the
         * bitmaps, then fills each slot, giving null to slots marked in the null bitmap.
         */
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval = null;
            Class<?> ctClazz = clazz.getComponentType();
            int len = in.readInt();
            rval = Array.newInstance(ctClazz, len);
            if (len > 0) {
                BitSet nulls = readBitSet(in, len);
                BitSet arrays = readArraysSet(in, len);
                for (int i = 0; i < len; ++i) {
                    Object val = null;
                    if (!nulls.get(i)) {
                        // For most formaters a component array type alone decides recursion; only
                        // ObjectFormater writes the arrays bitmap, which lets an Object[] slot
                        // hold a nested array.
                        if (ctClazz.isArray() || arrays.get(i)) {
                            val = parse(in, ctClazz);
                        } else {
                            val = readObj(in, ctClazz);
                        }
                    }
                    Array.set(rval, i, val);
                }
            }
            return rval;
        }

        /**
         * Empty here, so the arrays bitmap costs no bytes; readArraysSet must stay in step with it
         * in every subclass.
         */
        protected void writeArraysSet(int len, BitSet bs, DataOutputStream out) throws IOException {
        }

        protected BitSet readArraysSet(DataInputStream in, int len) throws IOException {
            // Not written: parse takes every element of a component array type as an array.
            return new BitSet(len + 1);
        }

        // Packs the first len bits into bytes, lowest bit first.
        protected void writeBitSet(int len, BitSet bs, DataOutputStream out) throws IOException {
            // Writes ceil(len / 8) bytes and nothing for len 0; e.g. len 10 with bits 0 and 9 set
            // writes 0x01 after index 7, then 0x02 when the last index is reached.
            int b = 0;
            int p = 1;
            for (int i = 0; i < len; ++i) {
                if (bs.get(i)) {
                    b |= p;
                }
                p <<= 1;
                if (i % 8 == 7 || i + 1 == len) {
                    out.write(b);
                    b = 0;
                    p = 1;
                }
            }
        }

        /**
         * Reads one byte at each multiple of 8, so it consumes exactly the bytes writeBitSet
         * produced for the same len; running out of input gives EOFException.
         */
        protected BitSet readBitSet(DataInputStream in, int len) throws IOException {
            BitSet rval = new BitSet(len + 1);
            int b = 0;
            int p = 1;
            for (int i = 0; i < len; ++i) {
                if (i % 8 == 0) {
                    b = in.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    p = 1;
                }
                if ((b & p) != 0) {
                    rval.set(i);
                }
                p <<= 1;
            }
            return rval;
        }

        /**
         * Stores the value's toString as modified UTF-8 with a 2-byte length prefix;
         * DataOutputStream rejects strings whose encoding exceeds 65535 bytes.
         */
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeUTF(o.toString());
        }

        // Rebuilds the value through the class's String constructor.
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            String s = in.readUTF();
            // clazz must have a public constructor taking one String, as the numeric wrapper
            // classes do; otherwise getConstructor throws NoSuchMethodException, which parseObject
            // logs.
            Constructor<?> c = clazz.getConstructor(ARGS);
            return c.newInstance(new Object[]{s});
        }
    }

    /**
     * Boxed Byte values take one byte each instead of the generic UTF text.
     */
    protected static class ByteFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            // Only the low eight bits are written; readObj turns them back into a signed byte,
            // e.g. -1 is written as 0xFF and read back as -1.
            out.write((byte) o & 0xFF);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            int value = in.read();
            if (value == -1) {
                throw new EOFException();
            }
            return (byte) (value & 0xFF);
        }
    }

    /**
     * A flat byte[] is written as its length and the raw bytes, with no null bitmap since
     * primitives cannot be null; deeper byte arrays use the generic layout, whose recursive calls
     * come back here for each inner byte[].
     */
    protected static class ByteTypeFormater extends ByteFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                byte[] b = (byte[]) obj;
                if (b.length > 0) {
                    out.write(b);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                byte[] b = new byte[len];
                while (len > 0) {
                    // read may return fewer bytes than asked, so the loop continues at offset
                    // b.length - len; e.g. len 10 with a first read of 6 continues at offset 6 for
                    // the remaining 4.
                    int count = in.read(b, b.length - len, len);
                    if (count == -1) {
                        throw new EOFException();
                    }
                    len -= count;
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * Boxed Integer values as 4-byte big-endian ints.
     */
    protected static class IntegerFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeInt((Integer) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readInt();
        }
    }

    /**
     * A flat int[] is its length plus 4 bytes per element, e.g. {1, 2} takes 12 bytes; deeper
     * arrays fall back to the generic layout.
     */
    protected static class IntTypeFormater extends IntegerFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                int[] b = (int[]) obj;
                for (int i = 0; i < len; ++i) {
                    out.writeInt(b[i]);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                int[] b = new int[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = in.readInt();
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * String elements go straight through writeUTF and readUTF, so reading needs no constructor
     * lookup.
     */
    protected static class StringTypeFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeUTF((String) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readUTF();
        }
    }

    /**
     * A flat Boolean[] is two bitmaps of ceil(len / 8) bytes each, nulls first and then values;
     * e.g. {true, null, false} writes length 3, then 0x02, then 0x01.
     */
    protected static class BooleanFormater extends TypeFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                BitSet nulls = new BitSet(len + 1);
                BitSet bs = new BitSet(len + 1);
                Boolean[] b = (Boolean[]) obj;
                for (int i = 0; i < len; ++i) {
                    if (b[i] == null) {
                        nulls.set(i);
                    } else if (b[i]) {
                        bs.set(i);
                    }
                }
                writeBitSet(len, nulls, out);
                writeBitSet(len, bs, out);
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                BitSet nulls = readBitSet(in, len);
                BitSet bs = readBitSet(in, len);
                Boolean[] b = new Boolean[len];
                for (int i = 0; i < len; ++i) {
                    // Slots marked null stay null; only the others take their value bit.
                    if (!nulls.get(i)) {
                        b[i] = bs.get(i);
                    }
                }
                rval = b;
            }
            return rval;
        }

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeBoolean((Boolean) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readBoolean();
        }
    }

    /**
     * A flat boolean[] is packed eight values per byte after the length; e.g. {true, false, true}
     * writes length 3 and the single byte 0x05.
     */
    protected static class BooleanTypeFormater extends TypeFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                BitSet bs = new BitSet(len + 1);
                boolean[] b = (boolean[]) obj;
                for (int i = 0; i < len; ++i) {
                    bs.set(i, b[i]);
                }
                writeBitSet(len, bs, out);
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                BitSet bs = readBitSet(in, len);
                boolean[] b = new boolean[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = bs.get(i);
                }
                rval = b;
            }
            return rval;
        }

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeBoolean((Boolean) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readBoolean();
        }
    }

    /**
     * Boxed Short values as two bytes each; readShort sign-extends them, so negative values come
     * back unchanged.
     */
    protected static class ShortFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeShort((short) o & 0xFFFF);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readShort();
        }
    }

    /**
     * A flat short[] is its length plus two bytes per element.
     */
    protected static class ShortTypeFormater extends ShortFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                short[] b = (short[]) obj;
                for (int i = 0; i < len; ++i) {
                    out.writeShort(b[i] & 0xFFFF);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                short[] b = new short[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = in.readShort();
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * Boxed Long values as 8-byte big-endian longs.
     */
    protected static class LongFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeLong((Long) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readLong();
        }
    }

    /**
     * A flat long[] is its length plus eight bytes per element; deeper arrays use the generic
     * layout.
     */
    protected static class LongTypeFormater extends LongFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                long[] b = (long[]) obj;
                for (int i = 0; i < len; ++i) {
                    out.writeLong(b[i]);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                long[] b = new long[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = in.readLong();
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * Boxed Float values as their 4-byte IEEE bit pattern.
     */
    protected static class FloatFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeFloat((Float) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readFloat();
        }
    }

    /**
     * A flat float[] is its length plus four bytes per element.
     */
    protected static class FloatTypeFormater extends FloatFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                float[] b = (float[]) obj;
                for (int i = 0; i < len; ++i) {
                    out.writeFloat(b[i]);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                float[] b = new float[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = in.readFloat();
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * Boxed Double values as their 8-byte IEEE bit pattern.
     */
    protected static class DoubleFormater extends TypeFormater {

        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            out.writeDouble((Double) o);
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException {
            return in.readDouble();
        }
    }

    /**
     * A flat double[] is its length plus eight bytes per element.
     */
    protected static class DoubleTypeFormater extends DoubleFormater {

        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            if (obj.getClass().getComponentType().isArray()) {
                super.format(obj, out);
            } else {
                int len = ArrayUtil.getLenght(obj);
                out.writeInt(len);
                double[] b = (double[]) obj;
                for (int i = 0; i < len; ++i) {
                    out.writeDouble(b[i]);
                }
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            Object rval;
            if (clazz.getComponentType().isArray()) {
                rval = super.parse(in, clazz);
            } else {
                int len = in.readInt();
                double[] b = new double[len];
                for (int i = 0; i < len; ++i) {
                    b[i] = in.readDouble();
                }
                rval = b;
            }
            return rval;
        }
    }

    /**
     * Handles arrays whose base class is Object, where the runtime contents decide the layout:
     * every array, including each nested one, starts with a type byte and a depth, and each scalar
     * element carries its class name.
     */
    protected static class ObjectFormater extends TypeFormater {

        // The text names only the value classes of document data; no other class is loaded.
        private static final List<Class<?>> VALUE_CLASSES = Arrays.asList(String.class, Byte.class, Short.class, Integer.class,
                Long.class, Float.class, Double.class, Boolean.class, BigInteger.class, BigDecimal.class, Date.class);

        /**
         * Maps a written class name back to a Class only through VALUE_CLASSES; any other name
         * ends the parse with ClassNotFoundException.
         */
        private static Class<?> valueClass(String name) throws ClassNotFoundException {
            for (Class<?> c : VALUE_CLASSES) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
            throw new ClassNotFoundException(name);
        }

        // Writes the type index (0xFF for unsupported types) and the dimension before the data.
        @Override
        public void format(Object obj, DataOutputStream out) throws IOException {
            // The type comes from the runtime array, not the configured class; e.g. an int[]
            // element of an Object[] gets index 1 and is then written by IntTypeFormater.
            Class<?> clazz = obj.getClass();
            int index = SUPPORTED_CLASSES.indexOf(ArrayUtil.getComponentType(clazz));
            // index & 0xFF turns -1 into 0xFF, the marker parse checks for.
            out.write(index & 0xFF);
            out.writeInt(ArrayUtil.getDimension(obj) + 1);
            // For an unsupported base class the class name follows, and the generic layout writes
            // the elements through this class's writeObj, so each element also carries its own
            // class name.
            if (index == -1) {
                out.writeUTF(ArrayUtil.getComponentType(clazz).getName());
                super.format(obj, out);
            } else if (index == OBJECT) {
                super.format(obj, out);
            } else {
                TypeFormater formater = TYPE_FORMATERS.get(index);
                formater.format(obj, out);
            }
        }

        @Override
        public Object parse(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            // Header order is type byte, depth, then the class name only for 0xFF, matching
            // format.
            int index = in.read();
            if (index == -1) {
                throw new EOFException();
            }
            // Written one above the dimension of the array.
            int dimenstion = in.readInt() - 1;
            Object rval;
            if (index == 0xFF) {
                String clName = in.readUTF();
                Class<?> baseClass = valueClass(clName);
                Class<?> c = createClass(baseClass, dimenstion);
                rval = super.parse(in, c);
            } else if (index == OBJECT) {
                // For Object the innermost class of the requested type is kept and rewrapped to
                // the written depth.
                Class<?> c = clazz;
                while (c.isArray()) {
                    c = c.getComponentType();
                }
                c = createClass(c, dimenstion);
                rval = super.parse(in, c);
            } else {
                // A known index picks the same formater and class that format used, so primitive
                // contents come back as primitive arrays.
                TypeFormater formater = TYPE_FORMATERS.get(index);
                Class<?> c = SUPPORTED_CLASSES.get(index);
                c = createClass(c, dimenstion);
                rval = formater.parse(in, c);
            }
            return rval;
        }

        /**
         * Unlike the base class, this formater writes the arrays bitmap, because an Object[] slot
         * can hold an array even though its component type is not an array type.
         */
        @Override
        protected void writeArraysSet(int len, BitSet bs, DataOutputStream out) throws IOException {
            writeBitSet(len, bs, out);
        }

        @Override
        protected BitSet readArraysSet(DataInputStream in, int len) throws IOException {
            return readBitSet(in, len);
        }

        /**
         * Writing the runtime class name lets one Object[] hold mixed values; e.g. 5 is written as
         * "java.lang.Integer" followed by "5".
         */
        @Override
        protected void writeObj(Object o, DataOutputStream out) throws IOException {
            Class<?> c = o.getClass();
            out.writeUTF(c.getName());
            out.writeUTF(o.toString());
        }

        @Override
        protected Object readObj(DataInputStream in, Class<?> clazz) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException,
                ClassNotFoundException {
            // The class name is checked against VALUE_CLASSES before the base readObj calls that
            // class's String constructor, e.g. Integer("5").
            String s = in.readUTF();
            Class<?> c = valueClass(s);
            return super.readObj(in, c);
        }
    }
}
