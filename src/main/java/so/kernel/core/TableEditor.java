/*
 * Keeps an in-memory table of rows plus four change logs: inserted rows, deleted rows, and paired
 * before and after lists for updates. Each edit changes the table and appends to the logs. On the
 * client side (server false), each edit also folds matching log entries together so only the net
 * change remains. Java serialization sends the full table from the server side and only the change
 * logs from the client side. The reader flips the flag and then lets a reflectively loaded
 * Proxy.inProxy result override it.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;


public class TableEditor extends DataField {

	private static final long serialVersionUID = 3096412795587083854L;

	private List<Object[]> tableRows = new ArrayList<Object[]>();

	/**
	 * Parallel lists: entry i of updatedRowsFrom is the old row that entry i of updatedRowsTo
	 * replaced.
	 */
	public List<Object[]> updatedRowsFrom = new ArrayList<Object[]>();
	public List<Object[]> updatedRowsTo = new ArrayList<Object[]>();
	public List<Object[]> insertedRows = new ArrayList<Object[]>();
	public List<Object[]> deletedRows = new ArrayList<Object[]>();

	public Object[] columnNames;

	private int rowsNumber = 0;
	private int columnsNumber = 0;

	boolean server = true;


	public TableEditor() {
		super();
	}

	/**
	 * Rows match by length and by cell-wise Objects.equals, so nulls compare equal and distinct
	 * arrays with equal cells match.
	 */
	public boolean equalRows(Object[] row1, Object[] row2) {
		if (row1.length != row2.length)
			return false;

		for (int i = 0; i < row2.length; i++) {
			if (!Objects.equals(row1[i], row2[i]))
				return false;
		}

		return true;
	}

	public int indexOfRow(List<Object[]> rows, Object[] row) {
		int i = 0;

		for (Object[] r : rows) {
			if (equalRows(row, r))
				return i;
			i++;
		}

		return -1;
	}

	/**
	 * Finds the row in all four logs and cancels or merges one pair. Example: inserting A and then
	 * updating A to B leaves inserted [A], from [A], to [B]. Here insertO and updateFromO are both
	 * 0, so inserted becomes [B] and both update lists are emptied. Inserting and then deleting
	 * the same row removes both entries.
	 */
	public void rowOptimizations(Object[] row) {
		int updateFromO = indexOfRow(updatedRowsFrom, row);
		int updateToO = indexOfRow(updatedRowsTo, row);
		int insertO = indexOfRow(insertedRows, row);
		int deleteO = indexOfRow(deletedRows, row);


		if (deleteO != -1 && insertO != -1) {
			insertedRows.remove(insertO);
			deletedRows.remove(deleteO);
		} else if (updateFromO != -1 && updateToO != -1) {
			if (updateFromO != updateToO)
				updatedRowsFrom.set(updateFromO, updatedRowsFrom.get(updateToO));
			updatedRowsTo.remove(updateToO);
			updatedRowsFrom.remove(updateToO);
		} else if (insertO != -1 && updateFromO != -1) {
			insertedRows.set(insertO, updatedRowsTo.get(updateFromO));
			updatedRowsTo.remove(updateFromO);
			updatedRowsFrom.remove(updateFromO);
		} else if (deleteO != -1 && updateToO != -1) {
			deletedRows.set(deleteO, updatedRowsFrom.get(updateToO));
			updatedRowsTo.remove(updateToO);
			updatedRowsFrom.remove(updateToO);
		}
	}

	public void insertRow(Object[] row) {
		// Rows whose length differs from the column count are ignored silently. With the
		// no-argument constructor that count is 0, so only empty rows are accepted.
		if (row.length == columnsNumber) {
			tableRows.add(row);
			insertedRows.add(row);
			rowsNumber++;

			if (!server)
				rowOptimizations(row);
		}
	}

	/**
	 * An out-of-range index throws from List.get before any state changes.
	 */
	public void deleteRowClient(int index) {
		Object[] row = tableRows.get(index);
		deletedRows.add(row);
		tableRows.remove(index);
		rowsNumber--;

		if (!server)
			rowOptimizations(row);
	}

	public void updateRow(Object[] row, int index) {
		Object[] old = tableRows.get(index);

		updatedRowsFrom.add(old);
		updatedRowsTo.add(row);
		tableRows.set(index, row);

		// Optimised on the old row, because earlier log entries would have recorded that row as an
		// insert or an update target.
		if (!server)
			rowOptimizations(old);
	}

	public Object getRowColumn(int row, int column) {
		return getRow(row)[column];
	}

	public void setRowColumnClient(int row, int column, Object value) {
		Object[] current = getRow(row);
		int length = current.length;
		// A copy is edited so that the original array stays intact as the old row recorded in
		// updatedRowsFrom.
		Object[] copy = new Object[length];

		for (int i = 0; i < length; i++)
			copy[i] = current[i];

		copy[column] = value;
		updateRow(copy, row);
	}

	public int rows() {
		return rowsNumber;
	}

	public int columns() {
		return columnsNumber;
	}

	public TableEditor(Object name, Object[] columnNames) {
		super(name);

		server = true;
		columnsNumber = columnNames.length;
		this.columnNames = columnNames;
	}

	/**
	 * loadDesktop reads these fields in the same order, so the two methods must change together.
	 */
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.writeInt(rowsNumber);
		sos.writeInt(columnsNumber);
		sos.writeBoolean(server);
		sos.writeObject(tableRows);
		sos.writeObject(columnNames);
		sos.writeObject(updatedRowsFrom);
		sos.writeObject(updatedRowsTo);
		sos.writeObject(deletedRows);
		sos.writeObject(insertedRows);
	}

	@SuppressWarnings("unchecked")
	public void loadDesktop(DesktopInputStream sis) throws IOException,
			ClassNotFoundException {
		rowsNumber = sis.readInt();
		columnsNumber = sis.readInt();
		server = sis.readBoolean();
		tableRows = (List<Object[]>) sis.readObject();
		columnNames = (Object[]) sis.readObject();
		updatedRowsFrom = (List<Object[]>) sis.readObject();
		updatedRowsTo = (List<Object[]>) sis.readObject();
		deletedRows = (List<Object[]>) sis.readObject();
		insertedRows = (List<Object[]>) sis.readObject();
	}


	private void writeObject(ObjectOutputStream in) throws IOException,
			ClassNotFoundException {
		in.writeInt(rowsNumber);
		in.writeInt(columnsNumber);
		in.writeBoolean(server);

		// The server side sends the table itself; the client side sends only its change logs.
		if (server) {
			in.writeObject(tableRows);
			in.writeObject(columnNames);
		} else {
			in.writeObject(updatedRowsFrom);
			in.writeObject(updatedRowsTo);
			in.writeObject(deletedRows);
			in.writeObject(insertedRows);
		}
	}



	// The flag is inverted on read: data written by the server is read on the client side and vice versa.
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {


		rowsNumber = in.readInt();
		columnsNumber = in.readInt();
		server = !in.readBoolean();

		if (!server) {
			tableRows = (List<Object[]>) in.readObject();
			columnNames = (Object[]) in.readObject();

			// Data arriving from the server side brings a full table, so the receiver starts with
			// empty logs.
			updatedRowsFrom = new ArrayList<Object[]>();
			updatedRowsTo = new ArrayList<Object[]>();
			deletedRows = new ArrayList<Object[]>();
			insertedRows = new ArrayList<Object[]>();
			try {
				// If Proxy.inProxy loads and returns a Boolean, it replaces the inverted flag. Any
				// failure is swallowed and the inverted value stays.
				Class<?> proxyClass = Class.forName("so.util.proxy.Proxy");
				Method method = proxyClass.getDeclaredMethod("inProxy");
				Object proxy = proxyClass.newInstance();
				Object result = method.invoke(proxy);

				if (result instanceof Boolean) {
					Boolean flag = (Boolean) result;
					server = flag;
				}
			} catch (Throwable e) {
			}

		} else {
			updatedRowsFrom = (List<Object[]>) in.readObject();
			updatedRowsTo = (List<Object[]>) in.readObject();
			deletedRows = (List<Object[]>) in.readObject();
			insertedRows = (List<Object[]>) in.readObject();

			try {
				Class<?> proxyClass = Class.forName("so.util.proxy.Proxy");
				Method method = proxyClass.getDeclaredMethod("inProxy");
				Object proxy = proxyClass.newInstance();
				Object result = method.invoke(proxy);

				if (result instanceof Boolean) {
					Boolean flag = (Boolean) result;
					// Here the Proxy result is negated, the reverse of the other branch.
					server = !flag;
				}
			} catch (Throwable e) {
			}
		}
	}

	public void debug(List<Object[]> rows) {
	}


	public Object[] getRow(int index) {
		return tableRows.get(index);
	}

	public Object[] getColumn(int column) {
		// Sized by rows(), the tracked count, which must agree with tableRows or getRow throws.
		Object[] values = new Object[rows()];

		for (int i = 0; i < rows(); i++) {
			values[i] = getRowColumn(i, column);
		}

		return values;
	}


	public static String[] toStringArray(Object[] objects) {
		String[] strings = new String[objects.length];

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				// Null entries stay null rather than becoming the text null.
				strings[i] = objects[i].toString();
			} else {
				strings[i] = null;
			}
		}

		return strings;
	}

	public static String[] toStringArray(List<Object> list) {
		return toStringArray(toArray(list));
	}


	public static Object[] toArray(List<Object> list) {
		return list.toArray(new Object[list.size()]);
	}
}
