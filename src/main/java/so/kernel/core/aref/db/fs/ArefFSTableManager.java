/*
 * Keeps a process-wide registry of tables by name and stores the name list in a file. The file
 * holds a short header, then each name as a true flag followed by UTF text, then a closing false
 * flag. init reloads the list and opens each table through its loading constructor. The public
 * methods all go through the static instance's synchronized methods, and each create or remove
 * rewrites the whole file.
 */
package so.kernel.core.aref.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.aref.db.spi.FSTableManagerSpi;
import so.aref.db.spi.FSTableSpi;

public class ArefFSTableManager implements FSTableManagerSpi {
	/**
	 * The interface methods always act on this instance, whichever object receives the call.
	 */
	private static final ArefFSTableManager instance = new ArefFSTableManager();

	private final Map<String, ArefFSTableItem> tables = new HashMap<String, ArefFSTableItem>();

	public static void init() {
		instance.initImpl();
	}

	private void initImpl() {
		ArefIOFactory.getInstance().reinit();
		
		tables.clear();
		if(tables.isEmpty()) load();
	}

	/**
	 * A missing file leaves the registry empty. If an IOException stops reading, the tables read
	 * before it stay registered and the error is logged. The header short is read and discarded.
	 */
	private void load() {
		RandomAccessFile in = null;
		try {

			File file = ArefIOFactory.getInstance().getTablesFile();
			if(file.exists()) {
				in = new RandomAccessFile(file, "r");
				in.readShort();

				while(in.readBoolean()) {
					String name = in.readUTF();

					tables.put(name, new ArefFSTableItem(new ArefFSTable(name)));
				}

				in.close();
			}
		} catch (IOException ex) {
			Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Truncates the file first, then writes names in the map's iteration order. It rethrows after
	 * logging so that callers can roll back.
	 */
	private void save() throws IOException {
		RandomAccessFile out = null;
		try {
			File file = ArefIOFactory.getInstance().getTablesFile();
			out = new RandomAccessFile(file, "rw");
			out.setLength(0);
			out.writeShort(0);

			for(Map.Entry<String, ArefFSTableItem> entry : tables.entrySet()) {
				ArefFSTable table = entry.getValue().fsTable;
				out.writeBoolean(true);
				out.writeUTF(table.getId());
			}
			out.writeBoolean(false);
		} catch (IOException ex) {
			Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
			throw ex;
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * An existing table with the same name is returned and the given definition is ignored. A new
	 * table writes its definition file when constructed; if saving the list fails, the map entry
	 * is removed so the map matches the file.
	 */
	private synchronized ArefFSTable createTableImpl(String name, TableDef def) throws IOException {
		if(def == null) {
			throw new NullPointerException("FSTableManager.createTable: TableDef must not be null.");
		}

		ArefFSTableItem item = tables.get(name);
		ArefFSTable retval = item != null ? item.fsTable : null;
		if(retval == null) {

			retval = new ArefFSTable(name, def);
			tables.put(name, new ArefFSTableItem(retval));
			try {
				save();
			} catch (IOException ex) {
				tables.remove(name);
				throw ex;
			}
		}

		return retval;
	}

	private synchronized ArefFSTable getTableAsRealnameImpl(String rname) {
		ArefFSTableItem item = tables.get(rname);
		return item != null ? item.fsTable : null;
	}

	/**
	 * Removes only when the registered object is this same instance; a different table with the
	 * same name gives false. The map entry is dropped before the table's files are removed and the
	 * list is saved.
	 */
	private synchronized boolean removeTableImpl(ArefFSTable fsTable) throws IOException {
		boolean rval = false;

		final String name = fsTable.getId();
		ArefFSTableItem item = tables.get(name);
		if(item != null && item.fsTable == fsTable) {
			tables.remove(name);
			fsTable.remove();

			save();
			rval = true;
		}


		return rval;
	}


	private static ArefFSTable getTableAsRealname(String rname) {
		return instance.getTableAsRealnameImpl(rname);
	}

	/**
	 * Returns null when creation fails with an IOException; a null definition still throws
	 * NullPointerException.
	 */
	public FSTableSpi create(String tableName, TableDef dableDef) {
		try {
			return instance.createTableImpl(tableName, dableDef);
		} catch (IOException ex) {
			Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	public FSTableSpi get(String tableName) {
		return getTableAsRealname(tableName);
	}

	/**
	 * The argument must be an ArefFSTable, or the cast throws ClassCastException; whether anything
	 * was removed is not reported.
	 */
	public void remove(FSTableSpi table) {
		try {
			instance.removeTableImpl((ArefFSTable) table);
		} catch (IOException ex) {
			Logger.getLogger(ArefFSTableManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Built from a table, name stays null; built from a name, fsTable stays null.
	 */
	private static class ArefFSTableItem {
		private ArefFSTable fsTable;
		private final String name;
			ArefFSTableItem(ArefFSTable fsTable) {
			this.fsTable = fsTable;
			this.name = null;
		}

			ArefFSTableItem(String parentname) {
				this.name = parentname;
			}
	}
}
