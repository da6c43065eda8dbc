package so.aref;

/**
 * Row of values bound to the definition of the table it is written to.
 */
public interface TableRow {
	Object get(int column);
	/**
	 * get is indexed by the columns of this definition.
	 */
	TableDef getTableDef();
}
