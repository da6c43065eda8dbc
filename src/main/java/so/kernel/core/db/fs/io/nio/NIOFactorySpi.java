package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.IOFactorySpi;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;
import so.util.HashMapInt;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

/**
 * <p>
 * Implementation of the {@link IOFactorySpi} using the NIO framework.
 * </p>
 */
public class NIOFactorySpi extends IOFactorySpi {
	/** Default base directory property. */
	private static final String SP_BASE_DIR = "so.kernel.core.db.fs.spi.basedir";
	/** Tables names. */
	private static final String TABLES = "tables";

	/** The base directory used by the factory. */
	private File baseDir;

	/** The list of opened tables. */
	private final Map<String, TableItem> tables = new HashMap<String, TableItem>();

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	public NIOFactorySpi() {
		super();

		// reinitImpl throws a RuntimeException, so a missing or unusable base directory makes
		// construction fail.
		reinitImpl();
	}

	/** {@inheritDoc} */
	protected final void reinitImpl() {
		// The list of owned tables.
		tables.clear();
		// Creates the base directory.
		String name = SysPropUtil.getProperty(SP_BASE_DIR, "");
		if (StringUtil.isEmptyString(name)) {
			throw new RuntimeException("Missing property " + SP_BASE_DIR);
		}
		baseDir = new File(name);
		// An existing path that is not a directory fails too, with the same message.
		if (!baseDir.exists() && !baseDir.mkdirs()) {
			throw new RuntimeException("Cannot create directory " + baseDir);
		} else if (!baseDir.isDirectory()) {
			throw new RuntimeException("Cannot create directory " + baseDir);
		}
	}

	/**
	 * <p>
	 * Hook for checking the file name; currently every name is accepted.
	 * </p>
	 * 
	 * @param fname
	 *            the file name to check.
	 */
	private void checkFName(String fname) throws IOException {
	}

	/**
	 * <p>
	 * Returns the table items for the specified table.
	 * </p>
	 * <p>
	 * If the table cannot be found then a new <code>TableItem</code> is allocate
	 * and returned, the caller is reponsible to set opportunately it's
	 * attributes.
	 * </p>
	 * 
	 * @param table
	 *            the requested <code>FSTable</code>.
	 * @return the <code>TableItem</code> for <code>table</code>.
	 */
	private TableItem getTableItem(FSTable table) {
		final String name = table.getRealName();
		TableItem itm;
		// The lookup and insert share one lock, so each table name gets a single TableItem that
		// all accessors are cached on.
		synchronized (tables) {
			itm = tables.get(name);
			if (itm == null) {
				itm = new TableItem();
				tables.put(name, itm);
			}
		}
		return itm;
	}

	/** {@inheritDoc} */
	protected File engineTablesFile() throws IOException {
		return new File(baseDir, TABLES);
	}

	/** {@inheritDoc} */
	protected InputStream engineTableDefInput(FSTable table) throws IOException {
		String fname = table.getTableDefName();
		checkFName(fname);
		return new FileInputStream(new File(baseDir, fname));
	}

	/** {@inheritDoc} */
	protected OutputStream engineTableDefOutput(FSTable table)
			throws IOException {
		String fname = table.getTableDefName();
		checkFName(fname);
		return new FileOutputStream(new File(baseDir, fname));
	}

	/** {@inheritDoc} */
	protected TableInfoAccessor engineTableInfoAccessor(FSTable table)
			throws IOException {
		TableItem itm = getTableItem(table);
		// Each accessor is created at most once per table while holding the item lock, so callers
		// get the same shared instance.
		synchronized (itm) {
			if (itm.info == null) {
				itm.info = new TableInfoNIOAccessor(baseDir, table);
			}
		}
		return itm.info;
	}

	/** {@inheritDoc} */
	protected SIndexAccessor engineSIndexAccessor(FSTable table, int scolumn)
			throws IOException {
		TableItem itm = getTableItem(table);
		SIndexAccessor retval;
		synchronized (itm) {
			// Secondary index accessors are cached per column number inside the table's item.
			retval = itm.sindex.get(scolumn);
			if (retval == null) {
				retval = new SIndexAccessorNIO(baseDir, table, scolumn);
				itm.sindex.put(scolumn, retval);
			}
		}
		return retval;
	}

	/** {@inheritDoc} */
	protected RowsIndexAccessor engineRowsIndexAccessor(FSTable table)
			throws IOException {
		TableItem itm = getTableItem(table);
		synchronized (itm) {
			if (itm.rindex == null) {
				itm.rindex = new RowsIndexNIOAccessor(baseDir, table);
			}
		}
		return itm.rindex;
	}

	/** {@inheritDoc} */
	protected RowsDataAccessor engineRowsDataAccessor(FSTable table)
			throws IOException {
		TableItem itm = getTableItem(table);
		synchronized (itm) {
			if (itm.data == null) {
				FSTable parent = table.getParent();
				// A table with a parent shares its parent's data accessor, recursively up to the
				// top table that owns the file.
				if (parent == null) {
					itm.data = new RowsDataNIOAccessor(baseDir, table);
				} else {
					// The recursion locks the parent's item while this item stays locked, so locks
					// are always taken from child to parent.
					itm.data = engineRowsDataAccessor(parent);
				}
			}
		}
		return itm.data;
	}

	/** {@inheritDoc} */
	protected void removeTable(FSTable table) throws IOException {
		// Removes table definition, which a child shares with its parent.
		if (table.getParent() == null) {
			removeTableDef(table);
		}
		final String name = table.getRealName();
		synchronized (tables) {
			// Only the cache entry is dropped here; the accessors are not closed or removed.
			tables.remove(name);
		}
	}

	/**
	 * <p>
	 * Removes the table definition file.
	 * </p>
	 * 
	 * @param table
	 *            the table to remove.
	 * @throws IOException
	 *             if the file is not allowed.
	 */
	private void removeTableDef(FSTable table) throws IOException {
		String fname = table.getTableDefName();
		checkFName(fname);
		File f = new File(baseDir, fname);
		// A failed delete is only logged and does not throw.
		if (!f.delete()) {
			System.out.println("Cannot delete file " + f);
		}
	}

	/** Holds references to the opened data structures. */
	private static class TableItem {
		/** Holds the table informations. */
		TableInfoAccessor info;
		/** Holds secondary indexes. */
		HashMapInt<SIndexAccessor> sindex = new HashMapInt<SIndexAccessor>();
		/** Holds table rows index. */
		RowsIndexAccessor rindex;
		/** Holds table data buffer. */
		RowsDataAccessor data;
	}
}
