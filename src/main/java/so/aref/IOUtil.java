package so.aref;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.Date;

/**
 * Binary codec of column values by the type codes of TableDef, big-endian as DataOutput writes.
 * Fixed size: 0 byte, 1 short, 2 int, 3 long, 4 float, 5 double, 8 boolean, 9 char and 10-12 the
 * date's milliseconds as a long. Variable size: 13 byte[] and 15 BitSet (its toByteArray) as an int
 * length and the bytes, 6 BigInteger as byte[], 7 BigDecimal as an int scale and the unscaled
 * BigInteger, 14 String as writeUTF. Values are never null here.
 */
public final class IOUtil {

	private IOUtil() {
	}

	public static Object readObject(DataInput in, int type) throws IOException {
		switch (type) {
			case 0: return in.readByte();
			case 1: return in.readShort();
			case 2: return in.readInt();
			case 3: return in.readLong();
			case 4: return in.readFloat();
			case 5: return in.readDouble();
			case 6: return new BigInteger(readBytes(in));
			// The scale is read before the unscaled bytes, the order in which writeObject writes
			// them. Example: 12.50 is scale 2 and unscaled 1250.
			case 7: int scale = in.readInt(); return new BigDecimal(new BigInteger(readBytes(in)), scale);
			case 8: return in.readBoolean();
			case 9: return in.readChar();
			case 10:
			case 11:
			// Types 10, 11 and 12 are all stored as milliseconds; which of them it was is not kept
			// in the stream.
			case 12: return new Date(in.readLong());
			case 13: return readBytes(in);
			case 14: return in.readUTF();
			case 15: return BitSet.valueOf(readBytes(in));
			default: throw new IOException("Unsupported type " + type);
		}
	}

	public static void writeObject(DataOutput out, int type, Object value) throws IOException {
		switch (type) {
			// Any Number is accepted and narrowed by Java's primitive conversion; for example, 300
			// written as a byte becomes 44.
			case 0: out.writeByte(((Number) value).byteValue()); break;
			case 1: out.writeShort(((Number) value).shortValue()); break;
			case 2: out.writeInt(((Number) value).intValue()); break;
			case 3: out.writeLong(((Number) value).longValue()); break;
			case 4: out.writeFloat(((Number) value).floatValue()); break;
			case 5: out.writeDouble(((Number) value).doubleValue()); break;
			case 6: writeBytes(out, ((BigInteger) value).toByteArray()); break;
			case 7: out.writeInt(((BigDecimal) value).scale()); writeBytes(out, ((BigDecimal) value).unscaledValue().toByteArray()); break;
			case 8: out.writeBoolean((Boolean) value); break;
			case 9: out.writeChar((Character) value); break;
			case 10:
			case 11:
			case 12: out.writeLong(((Date) value).getTime()); break;
			case 13: writeBytes(out, (byte[]) value); break;
			// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
			case 14: out.writeUTF((String) value); break;
			case 15: writeBytes(out, ((BitSet) value).toByteArray()); break;
			default: throw new IOException("Unsupported type " + type);
		}
	}

	private static byte[] readBytes(DataInput in) throws IOException {
		// A negative length read from the stream throws NegativeArraySizeException.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static void writeBytes(DataOutput out, byte[] b) throws IOException {
		// The bytes carry an int length prefix, so a 3-byte array takes 7 bytes.
		out.writeInt(b.length);
		out.write(b);
	}
}
