package so.kernel.core.db;

import java.io.IOException;

/**
 * Obtained from Table.getConnection(int). Writes go only through the ModifiableTableConnection
 * returned by lockTable(); this interface has no mutators.
 */
public interface TableConnection {

    public Table getTable();

    public int getColumnCount();

    public int getIndexField();

    public int getSize();

    //////////////////////////////////////////////////////////////////////////
    // Metody na pracu s datami v tabulke
    //////////////////////////////////////////////////////////////////////////
    public Object getValue(int rIndex, int columnIndex) throws IOException;

    public int indexOf(Object oval) throws IOException;

    public int indexOf(Object oval, int start, int end) throws IOException;

    public int firstIndexOf(Object oval) throws IOException;

    public int firstIndexOf(Object oval, int start, int end) throws IOException;

    public int lastIndexOf(Object oval) throws IOException;

    public int lastIndexOf(Object oval, int start, int end) throws IOException;

    public int indexOf(Object oval, int column) throws IOException;

    public int smaller(Object oval) throws IOException;

    public int bigger(Object oval) throws IOException;

    /**
     * This is a one way to gain a table write access.
     *
     * @return the ModifiableTableConnection for save a changes
     * @throws IOException
     */
    public ModifiableTableConnection lockTable() throws IOException;

    public void close() throws IOException;

    /**
     * Can be all client execute the addTask() metod?
     * 
     * @return true when the server are prepared fo all client service, false otherway.
     */
    public boolean isReady();

    /**
     * Per the isReady() contract, call this only once isReady() returns true.
     */
    public void addTask(Runnable task);
}
