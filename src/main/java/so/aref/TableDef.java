package so.aref;

/**
 * Definition of an aref table. The first getKeysCount columns are the key. Column type codes
 * (see IOUtil): 0 Byte, 1 Short, 2 Integer, 3 Long, 4 Float, 5 Double, 6 BigInteger,
 * 7 BigDecimal, 8 Boolean, 9 Character, 10 time, 11 date, 12 date-time (all java.util.Date),
 * 13 byte[], 14 String, 15 BitSet. getDIType is the type of the snapshot bounds (10, 11 or 12).
 */
public interface TableDef {
	int getColumnCount();
	String getColumnName(int column);
	/**
	 * One of the codes above; IOUtil throws IOException for any other code.
	 */
	int getColumnType(int column);
	boolean isSortable(int column);
	int getKeysCount();
	boolean isHistorized();
	int getDIType();
}
