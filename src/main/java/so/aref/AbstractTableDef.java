/*
 * Holds a table definition as parallel arrays indexed by column, writes it to bytes, reads it back
 * in the same field order, and compares definitions by value. For example, one column named ID
 * encodes to 22 bytes: count 4, UTF length 2 plus 2 characters, type 4, flag 1, then keys count 4,
 * historized 1 and date-interval type 4.
 */
package so.aref;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Table definition with value equality, stored as: int column count, then per column its name
 * (UTF), type (int) and sortable flag (boolean), then int keys count, boolean historized and int
 * date-interval type.
 */
public abstract class AbstractTableDef implements TableDef {
	private final String[] names;
	private final int[] types;
	private final boolean[] sortable;
	private final int keysCount;
	private final boolean historized;
	private final int diType;

	protected AbstractTableDef(String[] names, int[] types, boolean[] sortable, int keysCount, boolean historized, int diType) {
		// Copied so that later changes to the caller's arrays do not alter this definition.
		this.names = names.clone();
		this.types = types.clone();
		this.sortable = sortable.clone();
		this.keysCount = keysCount;
		this.historized = historized;
		this.diType = diType;
	}

	/**
	 * Reads a definition written by writeObject.
	 */
	public static AbstractTableDef getInstance(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		int n = in.readInt();
		String[] names = new String[n];
		int[] types = new int[n];
		boolean[] sortable = new boolean[n];
		for (int i = 0; i < n; i++) {
			names[i] = in.readUTF();
			types[i] = in.readInt();
			sortable[i] = in.readBoolean();
		}
		// Java evaluates the arguments left to right, so keys count, historized and date-interval
		// type are read in the order writeObject wrote them. The empty body makes an instance of
		// the abstract class.
		return new AbstractTableDef(names, types, sortable, in.readInt(), in.readBoolean(), in.readInt()) {
		};
	}

	public byte[] writeObject() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			out.writeInt(types[i]);
			out.writeBoolean(sortable[i]);
		}
		out.writeInt(keysCount);
		out.writeBoolean(historized);
		out.writeInt(diType);
		// Flushed so that the DataOutputStream has passed every byte on before the buffer is
		// copied out.
		out.flush();
		return b.toByteArray();
	}

	public int getColumnCount() {
		return names.length;
	}

	public String getColumnName(int column) {
		return names[column];
	}

	public int getColumnType(int column) {
		return types[column];
	}

	public boolean isSortable(int column) {
		return sortable[column];
	}

	public int getKeysCount() {
		return keysCount;
	}

	public boolean isHistorized() {
		return historized;
	}

	public int getDIType() {
		return diType;
	}

	@Override
	public boolean equals(Object o) {
		// Any subclass, including the anonymous one from getInstance, is compared by content.
		if (!(o instanceof AbstractTableDef)) {
			return false;
		}
		AbstractTableDef d = (AbstractTableDef) o;
		return Arrays.equals(names, d.names) && Arrays.equals(types, d.types) && Arrays.equals(sortable, d.sortable)
				&& keysCount == d.keysCount && historized == d.historized && diType == d.diType;
	}

	@Override
	public int hashCode() {
		// Uses only names and types, which equal definitions always share, so it stays consistent
		// with equals; definitions that differ only in flags or counts share a hash.
		return 31 * Arrays.hashCode(names) + Arrays.hashCode(types);
	}
}
